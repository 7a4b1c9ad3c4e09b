package musicplayer.musicapps.music.mp3player.tasks;

import io.reactivex.schedulers.Schedulers;

/**
 * Runs small player tasks off the main thread, one after another in the order given.
 */
public final class TaskRunner {
    private TaskRunner() {
    }

    public static void execute(Runnable task) {
        Schedulers.single().scheduleDirect(task);
    }
}
