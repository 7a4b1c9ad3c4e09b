/*
 * Stand-in for the app's Last.fm scrobble request (musicplayer.musicapps.music.mp3player.
 * lastfmapi.models.ScrobbleQuery): artist, track and the start time in seconds.
 */
package musicplayer.musicapps.music.mp3player.lastfmapi.models;

public class ScrobbleQuery {
    public final String artist;
    public final String track;
    public final long timestamp;

    public ScrobbleQuery(String artist, String track, long timestamp) {
        this.artist = artist;
        this.track = track;
        this.timestamp = timestamp;
    }
}
