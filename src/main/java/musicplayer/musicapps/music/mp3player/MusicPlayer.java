package musicplayer.musicapps.music.mp3player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.IMusicService;
import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.MusicService;

/**
 * The client of MusicService: starts and binds it, and wraps the IMusicService calls the screens
 * make. Every wrapper does nothing (or returns a neutral value) while no service is bound.
 */
public final class MusicPlayer {
    private static final String TAG = "MusicPlayer";

    private static volatile IMusicService service;
    private static int bindings;

    private MusicPlayer() {
    }

    /** What bindToService hands back; pass it to unbindFromService. */
    public static final class ServiceToken {
        private final Context context;
        private final ServiceConnection connection;

        private ServiceToken(Context context, ServiceConnection connection) {
            this.context = context;
            this.connection = connection;
        }
    }

    /**
     * Starts MusicService (so it keeps playing after the screens unbind) and binds to it;
     * callback hears of the connection once the service's interface is set. Returns null when
     * the service cannot be bound.
     */
    public static ServiceToken bindToService(Context context, ServiceConnection callback) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent(app, MusicService.class);
        app.startService(intent);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IMusicService.Stub.asInterface(binder);
                if (callback != null) {
                    callback.onServiceConnected(name, binder);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
                if (callback != null) {
                    callback.onServiceDisconnected(name);
                }
            }
        };
        if (!app.bindService(intent, connection, 0)) {
            return null;
        }
        synchronized (MusicPlayer.class) {
            bindings++;
        }
        return new ServiceToken(app, connection);
    }

    /** Drops the binding; the interface is forgotten when the last binding goes. */
    public static void unbindFromService(ServiceToken token) {
        if (token == null) {
            return;
        }
        token.context.unbindService(token.connection);
        synchronized (MusicPlayer.class) {
            if (--bindings <= 0) {
                bindings = 0;
                service = null;
            }
        }
    }

    /** Asks the service to send its refresh broadcast with the current track. */
    public static void refresh() {
        IMusicService s = service;
        if (s != null) {
            try {
                s.refresh();
            } catch (RemoteException e) {
                Log.e(TAG, "refresh", e);
            }
        }
    }

    public static boolean isPlaying() {
        IMusicService s = service;
        if (s != null) {
            try {
                return s.isPlaying();
            } catch (RemoteException e) {
                Log.e(TAG, "isPlaying", e);
            }
        }
        return false;
    }

    /** Pauses when playing, plays otherwise. */
    public static void playOrPause() {
        IMusicService s = service;
        if (s != null) {
            try {
                if (s.isPlaying()) {
                    s.pause();
                } else {
                    s.play();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "playOrPause", e);
            }
        }
    }

    public static void next() {
        IMusicService s = service;
        if (s != null) {
            try {
                s.next();
            } catch (RemoteException e) {
                Log.e(TAG, "next", e);
            }
        }
    }

    public static void previous(boolean force) {
        IMusicService s = service;
        if (s != null) {
            try {
                s.prev(force);
            } catch (RemoteException e) {
                Log.e(TAG, "previous", e);
            }
        }
    }

    /** The playing track's position in ms, 0 without a service. */
    public static long position() {
        IMusicService s = service;
        if (s != null) {
            try {
                return s.position();
            } catch (RemoteException e) {
                Log.e(TAG, "position", e);
            }
        }
        return 0;
    }

    public static void seek(long position) {
        IMusicService s = service;
        if (s != null) {
            try {
                s.seek(position);
            } catch (RemoteException e) {
                Log.e(TAG, "seek", e);
            }
        }
    }

    /** The service sends PLAYBACK_STOPPED and its other messages to the messenger. */
    public static void registerMessenger(Messenger messenger) {
        IMusicService s = service;
        if (s != null) {
            try {
                s.registerMessenger(messenger);
            } catch (RemoteException e) {
                Log.e(TAG, "registerMessenger", e);
            }
        }
    }

    public static void unregisterMessenger(Messenger messenger) {
        IMusicService s = service;
        if (s != null) {
            try {
                s.unregisterMessenger(messenger);
            } catch (RemoteException e) {
                Log.e(TAG, "unregisterMessenger", e);
            }
        }
    }
}
