package javax.wbem.client;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A loopback HTTP server for client tests: answers every POST with a fixed CIM-XML reply (GET
 * with 200) and keeps the last request's headers and body.
 */
public class FixedReplyServer implements HttpHandler {

    private final HttpServer server;
    public volatile String reply = "";
    public volatile int status = 200;
    public volatile String lastBody;
    public volatile String lastMethodHeader;
    public volatile String lastOperationHeader;
    public volatile String lastAuthorization;

    public FixedReplyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A full reply message around the given SIMPLERSP content. */
    public static String message(String response) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
                + "<MESSAGE ID=\"1001\" PROTOCOLVERSION=\"1.0\"><SIMPLERSP>" + response
                + "</SIMPLERSP></MESSAGE></CIM>";
    }

    public void handle(HttpExchange ex) throws IOException {
        byte[] in = ex.getRequestBody().readAllBytes();
        byte[] out = new byte[0];
        if (ex.getRequestMethod().equals("POST")) {
            lastBody = new String(in, StandardCharsets.UTF_8);
            lastMethodHeader = ex.getRequestHeaders().getFirst("CIMMethod");
            lastOperationHeader = ex.getRequestHeaders().getFirst("CIMOperation");
            lastAuthorization = ex.getRequestHeaders().getFirst("Authorization");
            out = reply.getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", "text/xml");
        ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }
}
