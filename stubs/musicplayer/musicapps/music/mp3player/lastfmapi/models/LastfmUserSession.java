/*
 * Stand-in for the app's Last.fm login session (musicplayer.musicapps.music.mp3player.lastfmapi.
 * models.LastfmUserSession): the session key saved in the "lastfm" preferences under
 * "session_key"; no session without one.
 */
package musicplayer.musicapps.music.mp3player.lastfmapi.models;

import android.content.Context;

public class LastfmUserSession {
    public static final String PREFERENCES = "lastfm";
    public static final String KEY_SESSION = "session_key";

    public final String sessionKey;

    private LastfmUserSession(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public static LastfmUserSession getSession(Context context) {
        String key = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_SESSION, null);
        return key == null ? null : new LastfmUserSession(key);
    }
}
