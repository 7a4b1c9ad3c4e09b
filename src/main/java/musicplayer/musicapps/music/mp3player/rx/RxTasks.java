package musicplayer.musicapps.music.mp3player.rx;

import android.util.Log;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.schedulers.Schedulers;

public final class RxTasks {
    private static final String TAG = "RxTasks";

    private RxTasks() {
    }

    /**
     * Runs the action once on the io scheduler; a failure is logged.
     */
    public static Disposable runInBackground(Action action) {
        return Completable.fromAction(action)
                .subscribeOn(Schedulers.io())
                .subscribe(() -> { }, e -> Log.e(TAG, "runInBackground failed", e));
    }
}
