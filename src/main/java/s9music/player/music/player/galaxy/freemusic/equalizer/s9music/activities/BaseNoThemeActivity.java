package s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v7.app.AppCompatActivity;

import musicplayer.musicapps.music.mp3player.MusicPlayer;
import musicplayer.musicapps.music.mp3player.playback.ScheduledHandler;
import musicplayer.musicapps.music.mp3player.utils.PlayerManager;

/**
 * A screen bound to MusicService without the app's theme engine. It passes the service's
 * metachanged / playstatechanged / refresh / playlistchanged broadcasts on to
 * PlayerManager.broadcasts, registers a messenger for the service's messages (handleMessage), and
 * asks for a refresh once connected so the screen hears of the current track.
 */
public class BaseNoThemeActivity extends AppCompatActivity implements ServiceConnection, ScheduledHandler.Callback {
    private static final String PACKAGE = "s9music.player.music.player.galaxy.freemusic.equalizer.s9music";
    private static final String META_CHANGED = PACKAGE + ".metachanged";
    private static final String PLAYSTATE_CHANGED = PACKAGE + ".playstatechanged";
    private static final String REFRESH = PACKAGE + ".refresh";
    private static final String PLAYLIST_CHANGED = PACKAGE + ".playlistchanged";

    private MusicPlayer.ServiceToken serviceToken;
    private Messenger messenger;
    private BroadcastReceiver playbackReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messenger = new Messenger(new ScheduledHandler<>(this));
        serviceToken = MusicPlayer.bindToService(this, this);

        playbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                PlayerManager.broadcasts.onNext(intent);
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(META_CHANGED);
        filter.addAction(PLAYSTATE_CHANGED);
        filter.addAction(REFRESH);
        filter.addAction(PLAYLIST_CHANGED);
        registerReceiver(playbackReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(playbackReceiver);
        MusicPlayer.unregisterMessenger(messenger);
        MusicPlayer.unbindFromService(serviceToken);
        serviceToken = null;
        super.onDestroy();
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        MusicPlayer.registerMessenger(messenger);
        MusicPlayer.refresh();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /** A track or the play state changed. */
    public void onPlaybackStateChanged() {
    }

    /** The service was asked to refresh the screens. */
    public void onRefresh() {
    }

    public void onPlaylistChanged() {
    }

    /** A message the service sent to the registered messenger. */
    @Override
    public void handleMessage(Message msg) {
    }
}
