package musicplayer.musicapps.music.mp3player.playback;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly and hands each message to the owner's
 * {@link Callback#handleMessage(Message)}; messages arriving after the owner is gone are dropped.
 */
public class ScheduledHandler<T extends ScheduledHandler.Callback> extends Handler {
    public interface Callback {
        void handleMessage(Message msg);
    }

    private final WeakReference<T> owner;

    public ScheduledHandler(T owner) {
        this(owner, Looper.myLooper());
    }

    public ScheduledHandler(T owner, Looper looper) {
        super(looper);
        this.owner = new WeakReference<>(owner);
    }

    @Override
    public void handleMessage(Message msg) {
        T target = owner.get();
        if (target != null) {
            target.handleMessage(msg);
        }
    }
}
