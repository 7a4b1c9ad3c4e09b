package musicplayer.musicapps.music.mp3player.models;

/**
 * A genre of the media store, with how many songs and albums it holds (-1 / 0 when unknown).
 */
public class Genre {
    public final long id;
    public final String name;
    public final int songCount;
    public final int albumCount;

    public Genre(long id, String name, int songCount, int albumCount) {
        this.id = id;
        this.name = name;
        this.songCount = songCount;
        this.albumCount = albumCount;
    }
}
