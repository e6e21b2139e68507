package radar.perform.log;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;

import radar.perform.LogEntry;
import radar.perform.TaskRunner;
import radar.perform.batch.BatchLogWriter;
import radar.perform.util.FileUtils;
import radar.perform.util.RadarLog;

/**
 * 一个 JSON 日志数据写入器，将所有日志数据完整的写入为一个 JSON 数组
 */
public class JsonLogWriter extends BatchLogWriter<LogEntry> implements LogWriter<LogEntry> {

    /**
     * Keeps the file as one complete JSON array by reading, extending and rewriting it on every
     * batch, so finish has nothing to close.
     */
    public File logFile;
    public int writtenCount = 0;

    /**
     * Uses the default batch size of 50.
     */
    public JsonLogWriter(File logFile) {
        this(50, logFile);
    }

    public JsonLogWriter(int batchSize, File logFile) {
        super(batchSize);
        this.logFile = logFile;
    }

    @Override
    public void write(LogEntry t) {
        add(t);
    }

    @Override
    public void writeBatch(final List<LogEntry> list) {
        if (list.isEmpty()) {
            return;
        }
        TaskRunner.getInstance().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RadarLog.error("LogWriterImpl--innerWrite start, size=" + list.size() + " logFile size " + logFile.length());
                boolean exist = false;
                // A file of length 0 or 1 counts as empty and is replaced with a new array.
                if (logFile.exists() && logFile.length() > 1) {
                    exist = true;
                }
                String arrayStr = null;
                JSONArray array;
                if (exist) {
                    try {
                        arrayStr = FileUtils.readFile(logFile);
                    } catch (IOException e) {
                        // The stored entries are kept rather than replaced with a new array.
                        RadarLog.warn(e);
                        return false;
                    }
                }
                if (arrayStr == null) {
                    array = new JSONArray();
                } else {
                    try {
                        array = new JSONArray(arrayStr);
                    } catch (JSONException e) {
                        RadarLog.warn(e);
                        array = new JSONArray();
                    }
                }
                for (LogEntry data : list) {
                    if (data != null) {
                        array.put(data.toJson());
                    }
                }
                // The new array goes to a temp file first, so a failed write leaves the old file.
                File tempFile = new File(logFile.getPath() + ".tmp");
                arrayStr = array.toString();
                boolean rs = FileUtils.writeFile(tempFile, arrayStr, false) && tempFile.renameTo(logFile);
                // Counts null entries too, even though they are not written.
                writtenCount += list.size();
                if (rs) {
                    RadarLog.error("LogWriterImpl--innerWrite log success " + logFile.length() + " new-size=" + arrayStr.length() + "  " + writtenCount);
                } else {
                    RadarLog.error("LogWriterImpl--innerWrite log failed!!!");
                    tempFile.delete();
                }
                return true;
            }
        });

    }

    @Override
    public void finish(File logFile) {
        //JSON 格式写入，无需处理
    }
}
