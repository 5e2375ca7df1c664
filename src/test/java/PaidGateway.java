import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

/**
 * Test code only: a gateway that answers every order paid (hRet=0), so that a test, or a try by
 * hand in the phone window (java src/test/java/PaidGateway.java 8080), reaches what lies behind
 * the activation screen.
 */
public class PaidGateway {
    static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", exchange -> {
            byte[] body = "hRet=0\r\nstatus=0\r\n".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    }
}
