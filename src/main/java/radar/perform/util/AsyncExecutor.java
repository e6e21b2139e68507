/*
 * Runs fire-and-forget work on a cached pool, which reuses idle threads and adds new ones as
 * needed.
 */
package radar.perform.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 后台线程执行器
 */
public class AsyncExecutor {

    public static final ExecutorService executor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
