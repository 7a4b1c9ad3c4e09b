/*
 * Keeps a debug log in two places: each message goes to logcat at once and is also queued in
 * memory with a timestamp, and flush() appends the queue to debug.log in the app's files directory
 * and then empties it. One process-wide instance is shared, and the pending list is the lock that
 * orders log and flush across threads.
 */
package musicplayer.musicapps.music.mp3player.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Debug log of the player: each line goes to logcat and is kept until flush() appends the kept
 * lines to files/debug.log.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";
    private static DebugLog instance;

    private final File file;
    private final List<String> pending = new ArrayList<>();

    private DebugLog(Context context) {
        file = new File(context.getFilesDir(), "debug.log");
    }

    public static synchronized DebugLog getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton does not hold on to whichever
            // screen asked for it first.
            instance = new DebugLog(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Goes to logcat only; nothing is queued for the file.
     */
    public static void logError(String tag, String message, Throwable error) {
        Log.e(tag, message, error);
    }

    public void log(String message) {
        Log.d(TAG, message);
        synchronized (pending) {
            // A new formatter per call, since SimpleDateFormat is not safe to share across
            // threads.
            pending.add(new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message);
        }
    }

    /**
     * Logs the stack trace; flushNow writes the kept lines out at once.
     */
    public void log(Throwable error, boolean flushNow) {
        StringWriter trace = new StringWriter();
        error.printStackTrace(new PrintWriter(trace));
        log(trace.toString());
        if (flushNow) {
            flush();
        }
    }

    public void flush() {
        synchronized (pending) {
            if (pending.isEmpty()) {
                return;
            }
            try (FileWriter writer = new FileWriter(file, true)) {
                for (String line : pending) {
                    writer.write(line);
                    writer.write('\n');
                }
                // Cleared only once every line is written, so on an IOException the lines stay
                // queued for the next flush.
                pending.clear();
            } catch (IOException e) {
                Log.e(TAG, "Cannot write " + file, e);
            }
        }
    }
}
