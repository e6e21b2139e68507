package radar.perform.log;

import java.io.File;
import java.util.concurrent.Callable;

import radar.perform.TaskRunner;
import radar.perform.net.RadarNetwork;
import radar.perform.util.FileUtils;
import radar.perform.util.LogFileProvider;
import radar.perform.util.RadarLog;

/**
 * Moves the log directory aside, then zips, gzips and uploads it. The gz file is deleted only
 * after a successful upload and outside debug mode.
 */
public class LogFileUploader implements LogUploader {
    @Override
    public void upload(final File file, final LogManager.UploadCallback callback) {
        final long startTime = System.currentTimeMillis();
        // One-element array so the callable can pass the temp directory back out.
        final File[] tempDir = new File[1];
        boolean submitSuccess = TaskRunner.getInstance().submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                //1. file 是一个文件夹存储对应的 log 文件
                if (!file.exists() || !file.isDirectory()) {
                    RadarLog.error("Error: 日志文件不存在或者不是文件夹");
                    return false;
                }

                File currLogFile = LogFileProvider.getLogFile();
                if (!currLogFile.isFile() || currLogFile.length() == 0) {
                    RadarLog.error("Error: 日志文件为空");
                    return false;
                }

                String logFileName = currLogFile.getName();
                // Renaming moves the current logs out of the live directory, so later writes start
                // fresh. The timestamp keeps temp names distinct.
                tempDir[0] = new File(file.getParentFile(), "radar_log" + System.currentTimeMillis() + "_tmp");
                boolean result = file.renameTo(tempDir[0]);
                if (!result) {
                    RadarLog.error("Error: rename to temp-file failed,source=" + file.getAbsolutePath() + " target=" + tempDir[0].getAbsolutePath());
                    return false;
                }
                File targetFile = new File(tempDir[0], logFileName);
                // Lets the writer close the file first; for example, TextLogWriter appends the
                // final "]".
                callback.finish(targetFile);
                return true;
            }
        });
        if (!submitSuccess || tempDir[0] == null) {
            return;
        }

        //2.打包为 zip 文件
        File zipFile = new File(file.getParentFile(), "radar_log.zip");
        // The zip name is fixed, so any leftover from an earlier run is removed first.
        if (zipFile.exists()) {
            zipFile.delete();
            RadarLog.error("Error: 已经存在压缩文件，删除 " + zipFile.getAbsolutePath());
        }
        // If zip or gzip fails, the uncompressed temp directory is left on disk.
        boolean result = FileUtils.zip(tempDir[0], zipFile.getAbsolutePath());
        if (!result) {
            RadarLog.error("Error: 压缩日志文件失败 temp=" + tempDir[0].getAbsolutePath() + "  zip-file=" + zipFile.getAbsolutePath());
            zipFile.delete();
            return;
        }

        //3.打包为 .gz 文件
        File gzipFile = new File(zipFile.getParentFile(), zipFile.getName() + ".gz");
        boolean gzipSuccess = FileUtils.gzip(zipFile, gzipFile);
        RadarLog.info("GZIP 压缩日志文件 zipFile=" + zipFile.getAbsolutePath() +
                " size=" + zipFile.length() +
                "  gzip-file=" + gzipFile.getAbsolutePath() +
                "  gzip-size=" + gzipFile.length());
        // The intermediate zip is removed whether or not gzip succeeded.
        zipFile.delete();
        if (!gzipSuccess) {
            RadarLog.error("Error: GZIP 压缩日志文件失败 zipFile=" + zipFile.getAbsolutePath() +
                    " size=" + zipFile.length() +
                    "  gzip-file=" + gzipFile.getAbsolutePath() +
                    "  gzip-size=" + gzipFile.length());
            return;
        }

        //4.删除临时的日志文件,该文件未压缩
        FileUtils.deleteRecursively(tempDir[0]);

        long fileSize = gzipFile.length();
        // 上限 50MB
        if (fileSize > 52428800L) {
            RadarLog.error("Error: 日志文件太大, size=" + fileSize + " path=" + gzipFile.getAbsolutePath());
            gzipFile.delete();
            return;
        }

        RadarLog.info("压缩日志文件成功 " + gzipFile.getAbsolutePath() + "  file-size=" + fileSize + " time-cost=" + (System.currentTimeMillis() - startTime));
        //5.发起文件上传
        boolean uploadSuccess = uploadFile(gzipFile);
        if (uploadSuccess) {
            RadarLog.info("finish upload log file 日志上传完毕 " + gzipFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - startTime));
            //6.上传成功，删除日志文件
            deleteFile(gzipFile);
        } else {
            RadarLog.error("finish upload log file 日志上传失败 " + gzipFile.getAbsolutePath() + "  耗时 " + (System.currentTimeMillis() - startTime));
            onUploadFailed(gzipFile);
        }

    }

    // 上传文件
    public final boolean uploadFile(File file) {
        RadarLog.info("开始上传日志文件 " + file.getAbsolutePath());
        return RadarNetwork.uploadLogFile(file);
    }

    // 非调试模式下删除指定文件
    public final void deleteFile(File file) {
        if (RadarLog.isDebug()) {
            return;
        }
        file.delete();
    }

    // 文件上传失败处理
    public final void onUploadFailed(File fileToUpload) {

    }
}
