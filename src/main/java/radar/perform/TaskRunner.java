package radar.perform;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import radar.perform.util.RadarLog;

/**
 * 日志文件任务执行器：所有任务在同一个工作线程上依次执行，submit 等待任务完成
 */
public class TaskRunner {

    public static final TaskRunner instance = new TaskRunner();

    public static TaskRunner getInstance() {
        return instance;
    }

    public final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "radar-task");
            thread.setDaemon(true);
            return thread;
        }
    });

    /**
     * Runs the task on the worker thread and returns its result once it has run; false when it
     * threw. A task must not submit another one, as that would wait on itself.
     */
    public boolean submit(Callable<Boolean> task) {
        try {
            return Boolean.TRUE.equals(executor.submit(task).get());
        } catch (Throwable t) {
            RadarLog.error(t);
            return false;
        }
    }
}
