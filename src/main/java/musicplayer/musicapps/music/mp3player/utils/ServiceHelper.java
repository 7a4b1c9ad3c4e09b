package musicplayer.musicapps.music.mp3player.utils;

import android.app.Service;

/**
 * Stops the app's helper services once their work is done.
 */
public class ServiceHelper {
    private static final ServiceHelper INSTANCE = new ServiceHelper();

    private ServiceHelper() {
    }

    public static ServiceHelper getInstance() {
        return INSTANCE;
    }

    public void stop(Service service) {
        service.stopSelf();
    }
}
