/*
 * Stand-in for the web hosts the app downloads from (reports, content lists, zips, store page),
 * which this machine lacks: a plain static file server written for the start command and the
 * tests, built on the JDK's com.sun.net.httpserver. Not part of the app.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;

/**
 * Serves the files under a folder on 127.0.0.1 over HTTP GET. A request path names a file
 * relative to the folder; empty segments ("a//b") are skipped. Anything else (a folder, a missing
 * file, a path leaving the folder) answers 404, a method other than GET answers 405.
 */
public class StaticFileServer {
    private final File mRoot;
    private final int mRequestedPort;
    private HttpServer mServer;

    /**
     * port 0 takes a free port when started.
     */
    public StaticFileServer(File root, int port) {
        mRoot = root;
        mRequestedPort = port;
    }

    /**
     * Starts listening and returns the port.
     */
    public synchronized int start() throws IOException {
        if (mServer == null) {
            mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), mRequestedPort), 0);
            mServer.createContext("/", new FileHandler());
            mServer.start();
        }
        return getPort();
    }

    public synchronized void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
    }

    public synchronized int getPort() {
        return mServer == null ? -1 : mServer.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:<port>/", the address of the folder itself.
     */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private File resolve(String path) throws IOException {
        File file = mRoot;
        for (String segment : path.split("/")) {
            if (segment.length() > 0) {
                file = new File(file, segment);
            }
        }
        String rootPath = mRoot.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(rootPath) || !file.isFile()) {
            return null;
        }
        return file;
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".htm") || lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (lower.endsWith(".csv")) return "text/csv; charset=utf-8";
        if (lower.endsWith(".txt")) return "text/plain; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".zip")) return "application/zip";
        return "application/octet-stream";
    }

    private class FileHandler implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            try {
                if (!"GET".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                File file = resolve(exchange.getRequestURI().getPath());
                if (file == null) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            } finally {
                exchange.close();
            }
        }
    }
}
