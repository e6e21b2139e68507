package radar.perform.log;

import java.io.File;

/**
 * 日志上传接口
 */
public interface LogUploader {

    /**
     * Uploads the log directory; the callback receives the moved log file.
     */
    void upload(File file, LogManager.UploadCallback callback);

}
