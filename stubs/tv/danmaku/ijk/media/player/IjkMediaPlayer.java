/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (not served by any Maven
 * registry). Its native library cannot load here, so this player never prepares: setDataSource
 * and prepare throw IOException, and the rest do nothing.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;

    public void setOption(int category, String name, long value) {
    }

    @Override
    public void setDataSource(String path) throws IOException {
        throw new IOException("ijkplayer is not available");
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        throw new IOException("ijkplayer is not available");
    }

    @Override
    public void prepare() throws IOException {
        throw new IOException("ijkplayer is not available");
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void release() {
    }

    @Override
    public void seekTo(long msec) {
    }

    @Override
    public long getCurrentPosition() {
        return 0L;
    }

    @Override
    public long getDuration() {
        return 0L;
    }


    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }

    @Override
    public void setAudioSessionId(int sessionId) {
    }

    @Override
    public void setAudioStreamType(int streamType) {
    }

    @Override
    public void setWakeMode(Context context, int mode) {
    }

    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
    }

    /**
     * The listener is dropped, so no prepared, completion or error callback ever reaches the
     * caller, unlike ijkplayer, which reports these from its native player.
     */
    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
    }

    @Override
    public void setOnErrorListener(OnErrorListener listener) {
    }
}
