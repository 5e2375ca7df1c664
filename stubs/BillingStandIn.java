/*
 * Stand-in for the operator's billing gateway that the activation screen orders from
 * (GameCanvas.fetchOrder). It is not the real service and never takes a payment: it answers
 * every order "unpaid" (hRet=1, status=115: package not ordered), in the lines fetchOrder parses.
 * Start it beside the game: java stubs/BillingStandIn.java [port]   (port 8080 by default, as
 * device/game.jad's Order-Host expects).
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

public class BillingStandIn {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/bizcontrol/OrderSingleGame", exchange -> {
            byte[] body = "hRet=1\r\nstatus=115\r\n".getBytes("US-ASCII");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("billing stand-in answers unpaid on http://127.0.0.1:" + port);
    }
}
