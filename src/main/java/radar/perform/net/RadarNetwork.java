/*
 * Talks to the collection server over HttpURLConnection, joining each path to the configured base
 * address in open, with a 10-second connect and a 30-second read timeout. fetchConfig GETs the
 * config and parses the body as one JSON object, and uploadLogFile POSTs a file's raw bytes with a
 * gzip content type. Each call opens its own connection and disconnects it in finally, and every
 * failure is logged and returned as null or false rather than thrown. Before Radar.init the config
 * is null, so open fails inside the try and the caller gets null or false.
 */
package radar.perform.net;

import com.cosmos.radar.core.Radar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

import radar.perform.util.FileUtils;
import radar.perform.util.RadarLog;

/**
 * 与收集服务端的通信，地址来自 RadarConfig.getServerUrl()
 */
public class RadarNetwork {

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(Radar.getConfig().getServerUrl() + path).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(30000);
        return connection;
    }

    /**
     * The remote config; null on any failure.
     */
    public static JSONObject fetchConfig() {
        HttpURLConnection connection = null;
        try {
            connection = open("/config");
            // Any status other than 200 returns null before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                RadarLog.error("拉取配置失败 code=" + connection.getResponseCode());
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                FileUtils.copy(in, body);
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Throwable t) {
            RadarLog.warn(t);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Posts the file's bytes; true when the server accepts them.
     */
    public static boolean uploadLogFile(File file) {
        HttpURLConnection connection = null;
        try {
            connection = open("/upload");
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/gzip");
            // Fixed-length mode sends the file length up front and streams the body without
            // buffering it. A file that grows before the copy makes the write fail, which returns
            // false.
            connection.setFixedLengthStreamingMode(file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = connection.getOutputStream()) {
                FileUtils.copy(in, out);
            }
            // The status is read only after the body stream has closed, so the whole request has
            // been sent.
            return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (Throwable t) {
            RadarLog.warn(t);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
