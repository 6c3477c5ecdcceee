/*
 * Stand-in for the version server, which cannot be had here. Start it as
 *     java stubs/VersionServer.java <latest version>
 * It listens on 127.0.0.1 port 80 and serves /chia/versionCheck.php?version=<n>: one text where
 * n is the latest version or newer, another naming the latest where n is older. stubs/hosts
 * points the server's name at this machine.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class VersionServer {

    public static void main(String[] args) throws IOException {
        int latest = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/chia/versionCheck.php", exchange -> answer(exchange, latest));
        server.start();
        System.out.println("version server on port 80, latest version " + latest);
    }

    private static void answer(HttpExchange exchange, int latest) throws IOException {
        int asked = -1;
        String query = exchange.getRequestURI().getQuery();
        for (String parameter : (query == null ? "" : query).split("&"))
            if (parameter.startsWith("version="))
                asked = Integer.parseInt(parameter.substring(8));
        String text = asked >= latest ? "You have the latest version."
                : "A newer version is out: " + latest + ".";
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
