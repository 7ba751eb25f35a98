/*
 * Stand-in for nginx's upstream endpoint, which NginxAutoConfiguration posts to. It is not nginx:
 * a small HTTP server on a loopback port that holds, for each upstream name, the server list last
 * posted to /upstream/<name>, and answers a POST or a GET there with the list it holds.
 *
 * Run it with Java 11 or later: java stubs/NginxUpstream.java 8081
 */

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NginxUpstream {

    public static void main(String[] args) throws Exception {
        Map<String, String> upstreams = new ConcurrentHashMap<>();
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/upstream/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/upstream/".length());
            if ("POST".equals(exchange.getRequestMethod())) {
                upstreams.put(name, new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = upstreams.getOrDefault(name, "").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        System.out.println("nginx upstream stand-in on 127.0.0.1:" + port);
    }
}
