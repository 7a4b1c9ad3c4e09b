/*
 * Runs a blocking action on the io scheduler without waiting for it, and only logs a failure.
 */
package musicplayer.musicapps.music.mp3player.rx;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public final class RxUtils {
    private static final String TAG = "RxUtils";

    private RxUtils() {
    }

    /**
     * Runs the action on the io scheduler; a failure is logged.
     */
    public static Disposable runAsync(Action action) {
        // The error consumer keeps failures here in the log instead of sending them to RxJava's
        // global error handler. Disposing the result cancels a run not yet finished.
        return Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Log.e(TAG, "runAsync failed", e));
    }
}
