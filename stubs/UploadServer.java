/*
 * Stand-in for the clinical image server, which can't be had here. It takes the uploads that
 * InterfaceML.UploadData sends and stores them on disk; nothing more of the real server is rebuilt.
 *
 *   java stubs/UploadServer.java [port] [folder]      (defaults: 8080, ./uploads)
 *
 * POST /upload/<a>/<b>?viewer=<true|false>&name=<relative path>, the body being a DICOM file:
 * 415 when the body lacks the "DICM" preamble, else the body is stored as <folder>/<a>/<b>/<name>,
 * one line is printed with the viewer flag, and the answer is 200.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class UploadServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("UploadServer on http://localhost:" + port + "/upload/, storing in " + folder.toAbsolutePath());
    }

    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/upload/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String[] path = exchange.getRequestURI().getPath().split("/");
            Map<String, String> query = query(exchange);
            if (body.length < 132 || !new String(body, 128, 4, StandardCharsets.US_ASCII).equals("DICM")) {
                answer(exchange, 415);
            } else {
                Path stored = folder.resolve(path[2]).resolve(path[3]).resolve(query.get("name"));
                Files.createDirectories(stored.getParent());
                Files.write(stored, body);
                System.out.println("Stored " + stored + " (" + body.length + " bytes, viewer=" + query.get("viewer") + ")");
                answer(exchange, 200);
            }
        });
        server.start();
        return server;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static void answer(HttpExchange exchange, int status) throws IOException {
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }
}
