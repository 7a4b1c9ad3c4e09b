/*
 * Shows the titles of the player's queue in a plain list. The service is bound only once the
 * storage read permission is held, either at once or after the user grants it; when connected, the
 * binder is kept as IMusicService and the queue is read from it. Each queuechanged, metachanged or
 * playstatechanged broadcast is passed to PlayerManager and redraws the list, and the receiver and
 * the binding last until onDestroy.
 */
package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.dataloaders.SongLoader;
import musicplayer.musicapps.music.mp3player.models.Song;
import musicplayer.musicapps.music.mp3player.utils.PlayerManager;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.IMusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.utils.PermissionUtils;

/**
 * The launcher: asks for the storage permission, starts and binds MusicService, lists the
 * titles of the queue it plays and keeps PlayerManager current with the service's broadcasts.
 */
public class MainActivity extends AppCompatActivity implements ServiceConnection {
    private static final String TAG = "MainActivity";
    private static final int REQUEST_STORAGE = 1;

    private ArrayAdapter<String> queueAdapter;
    private MusicPlayer.ServiceToken token;
    private IMusicService service;

    /**
     * A broadcast that comes while the service is not connected finds service null, so showQueue
     * does nothing for it.
     */
    private final BroadcastReceiver queueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tag editor and the lock screen read the playing song from PlayerManager.
            PlayerManager.broadcasts.onNext(intent);
            showQueue();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        queueAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView queueList = new ListView(this);
        queueList.setAdapter(queueAdapter);
        setContentView(queueList);

        IntentFilter filter = new IntentFilter("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.queuechanged");
        filter.addAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.metachanged");
        filter.addAction("s9music.player.music.player.galaxy.freemusic.equalizer.s9music.playstatechanged");
        // init() subscribes PlayerManager to broadcasts before the receiver can push any; later
        // calls do nothing.
        PlayerManager.init();
        registerReceiver(queueReceiver, filter);

        if (PermissionUtils.hasStoragePermission(this)) {
            // Binding is asynchronous; the queue is first shown from onServiceConnected.
            token = MusicPlayer.bindToService(this, this);
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // token == null keeps a second result from binding twice; the request asks for read and
        // write, but only read is checked here.
        if (requestCode == REQUEST_STORAGE && token == null && PermissionUtils.hasStoragePermission(this)) {
            token = MusicPlayer.bindToService(this, this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = IMusicService.Stub.asInterface(binder);
        showQueue();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    private void showQueue() {
        // Also reached from broadcasts that come before the connection or after the service
        // disconnected.
        if (service == null) {
            return;
        }
        queueAdapter.clear();
        try {
            // One SongLoader lookup per queue id; ids it cannot resolve are skipped, so the list
            // can be shorter than the queue.
            for (long id : service.getQueue()) {
                Song song = SongLoader.getSongForId(this, id);
                if (song != null) {
                    queueAdapter.add(song.title);
                }
            }
        } catch (RemoteException e) {
            // The adapter was cleared first, so after a failed remote call the list keeps whatever
            // titles were added before it.
            Log.e(TAG, "getQueue", e);
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(queueReceiver);
        MusicPlayer.unbindFromService(token);
        super.onDestroy();
    }
}
