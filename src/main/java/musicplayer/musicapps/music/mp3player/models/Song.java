/*
 * Holds one track's media store fields and lets them travel in two ways. As a Parcelable it goes
 * through the Parcel constructor, writeToParcel and CREATOR; as Serializable it uses default field
 * serialization. The parcel carries only the eight stored fields, in one fixed order that both
 * sides must keep.
 */
package musicplayer.musicapps.music.mp3player.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One track of the media store: passed as the "song" extra, through IMusicService and to the tag
 * editor.
 */
public class Song implements Parcelable, Serializable {
    /**
     * A fixed version id; changing it makes earlier serialized Song objects fail to read back.
     */
    private static final long serialVersionUID = 1L;

    public long id;
    public long albumId;
    public long artistId;
    public String title;
    public String artistName;
    public String albumName;
    public int duration;
    public String path;

    /**
     * trackNumber and playCount are accepted as the service passes them (it passes 0 for both);
     * nothing here reads them.
     */
    public Song(long id, long albumId, long artistId, String title, String artistName, String albumName,
                int duration, int trackNumber, int playCount, String path) {
        this.id = id;
        this.albumId = albumId;
        this.artistId = artistId;
        this.title = title;
        this.artistName = artistName;
        this.albumName = albumName;
        this.duration = duration;
        this.path = path;
    }

    /**
     * This must read the same types in the same order that writeToParcel writes them. Reordering
     * either side misreads every field that follows.
     */
    protected Song(Parcel in) {
        id = in.readLong();
        albumId = in.readLong();
        artistId = in.readLong();
        title = in.readString();
        artistName = in.readString();
        albumName = in.readString();
        duration = in.readInt();
        path = in.readString();
    }

    /**
     * Only the eight stored fields go out; trackNumber and playCount never reach the parcel.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(albumId);
        dest.writeLong(artistId);
        dest.writeString(title);
        dest.writeString(artistName);
        dest.writeString(albumName);
        dest.writeInt(duration);
        dest.writeString(path);
    }

    /**
     * Zero because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable looks this up to rebuild Song objects from a parcel, including arrays of them.
     */
    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
