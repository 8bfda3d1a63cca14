package my.alvinex.common.download;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the update's worker threads, so that a retry or the launcher's end can stop them.
 */
public class TaskRunner {
    private static final List<Thread> tasks = new ArrayList<>();

    public static synchronized void submit(Thread task) {
        tasks.add(task);
    }

    /**
     * Interrupts every task still running and forgets them all.
     */
    public static synchronized void reset() {
        for (Thread task : tasks) {
            if (task.isAlive()) {
                task.interrupt();
            }
        }
        tasks.clear();
    }
}
