/*
 * Stand-in for the operator's WAP gateway and the activation (billing) server behind it;
 * not the real service. Start: java stubs/ActivationGateway.java PORT
 * It prints the path and X-Online-Host of each request, answers 400 without X-Online-Host,
 * and otherwise <result>1</result>: unpaid, as paid() answers false.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ActivationGateway implements HttpHandler {
    final HttpServer server;

    ActivationGateway(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/", this);
        this.server.start();
    }

    protected boolean paid() {
        return false;
    }

    public void handle(HttpExchange exchange) throws IOException {
        String onlineHost = exchange.getRequestHeaders().getFirst("X-Online-Host");
        System.out.println(exchange.getRequestURI() + " X-Online-Host: " + onlineHost);
        byte[] body = (onlineHost == null ? "no X-Online-Host" : this.paid() ? "<result>0</result>" : "<result>1</result>").getBytes();
        exchange.sendResponseHeaders(onlineHost == null ? 400 : 200, body.length);
        OutputStream output = exchange.getResponseBody();
        output.write(body);
        output.close();
    }

    public static void main(String[] args) throws IOException {
        new ActivationGateway(Integer.parseInt(args[0]));
    }
}
