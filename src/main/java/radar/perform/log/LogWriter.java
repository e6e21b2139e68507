package radar.perform.log;

import radar.perform.LogEntry;

/**
 * 日志写入接口，并继承上传回调，注意不同写入方式的上传回调具体实现会不一样，如 JsonLogWriter 和 TextLogWriter
 */
public interface LogWriter<D extends LogEntry> extends LogManager.UploadCallback {

    /**
     * Adds one entry; when it reaches the file depends on the implementation.
     */
    void write(D data);

}
