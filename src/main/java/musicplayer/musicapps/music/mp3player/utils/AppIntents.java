package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.content.Intent;

import s9music.player.music.player.galaxy.freemusic.equalizer.s9music.activities.MainActivity;

/**
 * Intents that open the app's screens from the notification and the widgets.
 */
public final class AppIntents {
    private AppIntents() {
    }

    public static Intent getMainActivityIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * MainActivity is the screen that lists the play queue.
     */
    public static Intent playQueueIntent(Context context) {
        return getMainActivityIntent(context);
    }
}
