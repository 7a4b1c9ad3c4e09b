/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer (not served by any Maven
 * registry): the player interface the service drives, with the members it calls.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

/**
 * Declares the player operations plus the prepared, completion and error callbacks, each of which
 * is handed the IMediaPlayer that raised it.
 */
public interface IMediaPlayer {
    void setDataSource(String path) throws IOException;

    void setDataSource(Context context, Uri uri) throws IOException;

    void prepare() throws IOException;

    void start();

    void pause();

    void reset();

    void release();

    void seekTo(long msec);

    long getCurrentPosition();

    long getDuration();


    void setVolume(float left, float right);

    int getAudioSessionId();

    void setAudioSessionId(int sessionId);

    void setAudioStreamType(int streamType);

    void setWakeMode(Context context, int mode);

    void setNextMediaPlayer(IMediaPlayer next);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    interface OnPreparedListener {
        void onPrepared(IMediaPlayer mp);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }
}
