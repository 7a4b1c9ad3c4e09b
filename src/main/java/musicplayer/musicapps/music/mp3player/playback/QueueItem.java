package musicplayer.musicapps.music.mp3player.playback;

import android.os.Parcel;
import android.os.Parcelable;

import musicplayer.musicapps.music.mp3player.utils.AlbumArtUtils;

/**
 * One entry of the play queue: the song id, where it was queued from (source id and type) and its
 * position in that source. Two entries are equal when they hold the same song.
 */
public class QueueItem implements Parcelable {
    public final long id;
    public final long sourceId;
    public final AlbumArtUtils.SourceType sourceType;
    public final int position;

    public QueueItem(long id, long sourceId, AlbumArtUtils.SourceType sourceType, int position) {
        this.id = id;
        this.sourceId = sourceId;
        this.sourceType = sourceType;
        this.position = position;
    }

    protected QueueItem(Parcel in) {
        id = in.readLong();
        sourceId = in.readLong();
        sourceType = AlbumArtUtils.SourceType.fromValue(in.readInt());
        position = in.readInt();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueueItem && ((QueueItem) o).id == id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeLong(sourceId);
        dest.writeInt(sourceType.value);
        dest.writeInt(position);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QueueItem> CREATOR = new Creator<QueueItem>() {
        @Override
        public QueueItem createFromParcel(Parcel in) {
            return new QueueItem(in);
        }

        @Override
        public QueueItem[] newArray(int size) {
            return new QueueItem[size];
        }
    };
}
