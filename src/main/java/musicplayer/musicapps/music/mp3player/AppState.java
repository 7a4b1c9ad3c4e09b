package musicplayer.musicapps.music.mp3player;

/**
 * App-wide state codes that the service reports to its clients through IMusicService; the
 * screens that own a state set it here.
 */
public final class AppState {
    public static volatile int primaryState;
    public static volatile int secondaryState;

    private AppState() {
    }

    public static int getPrimaryState() {
        return primaryState;
    }

    public static int getSecondaryState() {
        return secondaryState;
    }
}
