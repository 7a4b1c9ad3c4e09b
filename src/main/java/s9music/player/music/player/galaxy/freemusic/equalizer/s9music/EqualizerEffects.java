package s9music.player.music.player.galaxy.freemusic.equalizer.s9music;

import android.content.Context;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;
import android.util.Log;
import android.util.SparseArray;

/**
 * Audio effects of the player's audio sessions. For a session the app's own equalizer
 * (internal = true) is attached to it, or the system's effect panel (internal = false) is told
 * that the session opened or closed.
 */
public class EqualizerEffects {
    private static final String TAG = "EqualizerEffects";
    private static final SparseArray<Equalizer> sessions = new SparseArray<>();

    public EqualizerEffects(Context context) {
    }

    public static void openSession(Context context, boolean internal, int sessionId) {
        if (!internal) {
            sendControlSession(context, AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, sessionId);
            return;
        }
        synchronized (sessions) {
            if (sessions.get(sessionId) != null) {
                return;
            }
            try {
                Equalizer equalizer = new Equalizer(0, sessionId);
                equalizer.setEnabled(true);
                sessions.put(sessionId, equalizer);
            } catch (RuntimeException e) {
                // The device has no equalizer for this session.
                Log.w(TAG, "No equalizer for session " + sessionId, e);
            }
        }
    }

    public static void closeSession(Context context, boolean internal, int sessionId) {
        if (!internal) {
            sendControlSession(context, AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, sessionId);
            return;
        }
        synchronized (sessions) {
            Equalizer equalizer = sessions.get(sessionId);
            if (equalizer != null) {
                equalizer.release();
                sessions.remove(sessionId);
            }
        }
    }

    private static void sendControlSession(Context context, String action, int sessionId) {
        Intent intent = new Intent(action);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, context.getPackageName());
        intent.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);
        context.sendBroadcast(intent);
    }

    /**
     * Releases the app's equalizers on every session.
     */
    public void releaseEffects() {
        synchronized (sessions) {
            for (int i = 0; i < sessions.size(); i++) {
                sessions.valueAt(i).release();
            }
            sessions.clear();
        }
    }

    public void destroy() {
        releaseEffects();
    }
}
