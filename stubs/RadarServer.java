/*
 * Stand-in for the collection server that the module talks to, which can't be had here: a small
 * HTTP server on 127.0.0.1. GET /config answers with the JSON file it was started with, read again
 * on each request; POST /upload stores the body as a new file in the folder it was started with.
 *
 *   java stubs/RadarServer.java PORT CONFIG_JSON UPLOAD_DIR
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class RadarServer {

    public static HttpServer start(int port, final File configFile, final File uploadDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!configFile.isFile()) {
                    reply(exchange, 404, new byte[0]);
                    return;
                }
                reply(exchange, 200, Files.readAllBytes(configFile.toPath()));
            }
        });
        server.createContext("/upload", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    reply(exchange, 405, new byte[0]);
                    return;
                }
                uploadDir.mkdirs();
                File target = File.createTempFile("upload", ".gz", uploadDir);
                Files.copy(exchange.getRequestBody(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                reply(exchange, 200, new byte[0]);
            }
        });
        server.start();
        return server;
    }

    public static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("RadarServer on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
