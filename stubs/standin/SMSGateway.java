/*
 * Stand-in SMS gateway, since the real one can't be had here. It listens on loopback and prints
 * each message it receives (number, text and the USERNAME header), answering 200.
 *
 * Run:  java -cp target/hades.jar standin.SMSGateway [port]   (9090 when no port is given)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class SMSGateway {

    public static void main(String[] args) throws Exception {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", SMSGateway::receive);
        server.start();
        System.out.println("SMS gateway stand-in on port " + port + ".");
    }

    private static void receive(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int e = pair.indexOf('=');
            if (e > 0) form.put(pair.substring(0, e), URLDecoder.decode(pair.substring(e + 1), StandardCharsets.UTF_8));
        }
        System.out.println("SMS to " + form.get("mobileNumber") + " from user " + exchange.getRequestHeaders().getFirst("USERNAME") + ": " + form.get("message"));
        byte[] reply = "OK".getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(reply);
        }
    }
}
