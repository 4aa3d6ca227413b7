// A stand-in for the remote memorial API, which can't be had here. It takes each POST to /api.php,
// prints its JSON body on one line and answers 200 with a small JSON body.
// Run with the JDK alone: java stubs/MemorialApiStub.java 8089
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class MemorialApiStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api.php", exchange -> {
            boolean post = exchange.getRequestMethod().equals("POST");
            if (post) {
                System.out.println(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replace('\n', ' '));
            }
            byte[] answer = (post ? "{\"ok\":true}" : "{\"ok\":false}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(post ? 200 : 405, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        System.out.println("Memorial API stand-in on http://127.0.0.1:" + args[0] + "/api.php");
    }
}
