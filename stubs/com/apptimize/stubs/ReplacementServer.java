package com.apptimize.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the library's server, which can't be had: a small HTTP server on 127.0.0.1 and a free port.
 * It answers each path with the status and body a test or the example handed it (404 where it was handed
 * nothing), keeps every request it receives (method, path, headers, body) for the caller to read, and refuses
 * every token: its key-check path, where the library's service setting points, answers 403 whatever it was
 * handed, and nothing can be served there. It knows nothing of the library's messages.
 */
public final class ReplacementServer implements AutoCloseable {
    /** A request as received. */
    public static final class Received {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Received(String method, String path, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    private static final class Answer {
        final int status;
        final byte[] body;

        Answer(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /** The path at which the library checks its key (its service address): every request there is refused. */
    public static final String TOKEN_PATH = "/token";
    private final Map<String, Answer> answers = new HashMap<String, Answer>();
    private final List<Received> received = new CopyOnWriteArrayList<Received>();

    private ReplacementServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server whose requests to TOKEN_PATH are always refused. */
    public static ReplacementServer start() throws IOException {
        return new ReplacementServer();
    }

    /** The address of a path on this server. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers every later request to path with this status and body. */
    public synchronized void serve(String path, int status, String body) {
        answers.put(path, new Answer(status, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8)));
    }

    /** Answers every later request to path with this status and these bytes. */
    public synchronized void serve(String path, int status, byte[] body) {
        answers.put(path, new Answer(status, body));
    }

    /** The requests received so far, in order. */
    public List<Received> received() {
        return new ArrayList<Received>(received);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        received.add(new Received(exchange.getRequestMethod(), path,
                new HashMap<String, List<String>>(exchange.getRequestHeaders()), readAll(exchange.getRequestBody())));
        Answer answer;
        synchronized (this) {
            answer = path.equals(TOKEN_PATH) ? new Answer(403, new byte[0]) : answers.get(path);
        }
        if (answer == null) {
            answer = new Answer(404, new byte[0]);
        }
        boolean empty = answer.body.length == 0 || answer.status == 304;
        exchange.sendResponseHeaders(answer.status, empty ? -1 : answer.body.length);
        if (!empty) {
            OutputStream out = exchange.getResponseBody();
            out.write(answer.body);
            out.close();
        }
        exchange.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
