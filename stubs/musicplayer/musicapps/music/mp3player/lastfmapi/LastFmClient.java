/*
 * Stand-in for the app's Last.fm API client (musicplayer.musicapps.music.mp3player.lastfmapi.
 * LastFmClient). The Last.fm service is not reachable here: scrobbles are logged and kept in
 * memory, in the order sent.
 */
package musicplayer.musicapps.music.mp3player.lastfmapi;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import musicplayer.musicapps.music.mp3player.lastfmapi.models.ScrobbleQuery;

public class LastFmClient {
    private static LastFmClient instance;

    private final List<ScrobbleQuery> sent = new ArrayList<>();

    public static synchronized LastFmClient getInstance(Context context) {
        if (instance == null) {
            instance = new LastFmClient();
        }
        return instance;
    }

    public synchronized void scrobble(ScrobbleQuery query) {
        Log.i("LastFmClient", "scrobble " + query.artist + " - " + query.track + " @" + query.timestamp);
        sent.add(query);
    }

    public synchronized List<ScrobbleQuery> getSentScrobbles() {
        return new ArrayList<>(sent);
    }
}
