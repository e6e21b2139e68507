/*
 * Collects entries under the writer's own lock. Once batchSize are held, it swaps in a fresh list
 * and writes and announces the full one outside the lock, so a slow write never holds up other add
 * callers.
 */
package radar.perform.batch;

import java.util.ArrayList;
import java.util.List;

/**
 * 批量写入：攒够 batchSize 条数据后一次写入，再通知监听者
 */
public abstract class BatchLogWriter<T> {

    public interface BatchListener<T> {
        void onBatch(List<T> entries);
    }

    public final int batchSize;
    public List<T> pending = new ArrayList<>();
    public volatile BatchListener<T> batchListener;

    public BatchLogWriter(int batchSize) {
        this.batchSize = batchSize;
    }

    public void setBatchListener(BatchListener<T> batchListener) {
        this.batchListener = batchListener;
    }

    /**
     * Holds the entry until batchSize entries are held, then writes them and hands them to the
     * listener.
     */
    public void add(T t) {
        List<T> batch = null;
        synchronized (this) {
            pending.add(t);
            // Uses >=, so with 50 the 50th add takes all 50. A batchSize of 0 or 1 makes every add
            // its own batch of one.
            if (pending.size() >= batchSize) {
                batch = pending;
                pending = new ArrayList<>();
            }
        }
        if (batch == null) {
            return;
        }
        writeBatch(batch);
        // Read once into a local, so a listener changed meanwhile can't turn null between the
        // check and the call.
        BatchListener<T> listener = batchListener;
        if (listener != null) {
            listener.onBatch(batch);
        }
    }

    public abstract void writeBatch(List<T> list);
}
