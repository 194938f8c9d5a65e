// Stand-in for the sibling module's kd.bos.ext.macc.thread.MaccThreadHelper (runs tasks on a real thread pool).
package kd.bos.ext.macc.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MaccThreadHelper {

    /** Unbounded, so tasks that wait for each other never starve; idle threads end after a second. */
    private static final ExecutorService POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 1L, TimeUnit.SECONDS,
            new SynchronousQueue<Runnable>());

    /** Starts the task on a pool thread and returns at once; callers wait for it themselves. */
    public static void execute(Runnable task, MaccTaskType type) {
        POOL.execute(task);
    }
}
