/*
 * Stand-in for ijkplayer's tv.danmaku.ijk.media.player.AndroidMediaPlayer (not served by any
 * Maven registry): an IMediaPlayer over android.media.MediaPlayer.
 */
package tv.danmaku.ijk.media.player;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;

/**
 * Forwards each IMediaPlayer call to one android.media.MediaPlayer that this object owns. Each
 * listener is wrapped so that its callback receives this wrapper rather than the inner
 * MediaPlayer. seekTo narrows its long millisecond position to int.
 */
public class AndroidMediaPlayer implements IMediaPlayer {
    private final MediaPlayer mediaPlayer = new MediaPlayer();

    @Override
    public void setDataSource(String path) throws IOException {
        mediaPlayer.setDataSource(path);
    }

    @Override
    public void setDataSource(Context context, Uri uri) throws IOException {
        mediaPlayer.setDataSource(context, uri);
    }

    @Override
    public void prepare() throws IOException {
        mediaPlayer.prepare();
    }

    @Override
    public void start() {
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public void reset() {
        mediaPlayer.reset();
    }

    @Override
    public void release() {
        mediaPlayer.release();
    }

    @Override
    public void seekTo(long msec) {
        mediaPlayer.seekTo((int) msec);
    }

    @Override
    public long getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return mediaPlayer.getDuration();
    }


    @Override
    public void setVolume(float left, float right) {
        mediaPlayer.setVolume(left, right);
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public void setAudioSessionId(int sessionId) {
        mediaPlayer.setAudioSessionId(sessionId);
    }

    @Override
    public void setAudioStreamType(int streamType) {
        mediaPlayer.setAudioStreamType(streamType);
    }

    @Override
    public void setWakeMode(Context context, int mode) {
        mediaPlayer.setWakeMode(context, mode);
    }

    /**
     * Links a following AndroidMediaPlayer for gapless playback; any other player (or null)
     * unlinks.
     */
    @Override
    public void setNextMediaPlayer(IMediaPlayer next) {
        mediaPlayer.setNextMediaPlayer(next instanceof AndroidMediaPlayer ? ((AndroidMediaPlayer) next).mediaPlayer : null);
    }

    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        mediaPlayer.setOnPreparedListener(listener == null ? null : mp -> listener.onPrepared(this));
    }

    @Override
    public void setOnCompletionListener(final OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener == null ? null : mp -> listener.onCompletion(this));
    }

    @Override
    public void setOnErrorListener(final OnErrorListener listener) {
        mediaPlayer.setOnErrorListener(listener == null ? null : (mp, what, extra) -> listener.onError(this, what, extra));
    }
}
