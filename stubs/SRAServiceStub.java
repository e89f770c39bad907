/*
 * A stand-in for the SRA service that runs on the storage array, which can't be had here. It takes
 * the adapter's requests on 127.0.0.1 (POST /sra, JSON, HTTP Basic authentication) and computes
 * each answer from the request: a new command starts a task at 50%, a poll of it ends the task with
 * a Response that names the command and each connection's address.
 *
 * Start: java -cp target/sra.jar stubs/SRAServiceStub.java PORT USERNAME PASSWORD
 */
package stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.selsario.skywalk.sra.dto.SRARequest;
import com.selsario.skywalk.sra.dto.SRAResponse;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class SRAServiceStub {
    private static final String NS = "http://www.vmware.com/srm/sra/v2";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("SRA service stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1:port; port 0 takes a free one. */
    public static HttpServer start(int port, String username, String password) throws IOException {
        String expected = "Basic "
                + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        AtomicInteger tasks = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/sra", exchange -> {
            try (exchange) {
                if (!expected.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    exchange.sendResponseHeaders(401, -1);
                    return;
                }
                SRARequest request = MAPPER.readValue(exchange.getRequestBody(), SRARequest.class);
                byte[] body = MAPPER.writeValueAsBytes(answer(request, tasks));
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } catch (DocumentException e) {
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    private static SRAResponse answer(SRARequest request, AtomicInteger tasks) throws DocumentException {
        Element command = DocumentHelper.parseText(request.sraCmdXml).getRootElement();
        String name = command.elementText("Name");
        SRAResponse response = new SRAResponse();
        if (request.taskID == -1) {
            response.taskID = tasks.incrementAndGet();
            response.progress = 50;
            response.returnCode = -1;
            response.logs = List.of("SRA service: task " + response.taskID + " started for command '" + name
                    + "' at log level '" + request.logLevel + "'.");
            return response;
        }
        Document result = DocumentHelper.createDocument();
        Element root = result.addElement("Response", NS);
        root.addElement("Command", NS).setText(name);
        Element connections = command.element("Connections");
        if (null != connections) {
            for (Element connection : connections.elements())
                root.addElement("Address", NS).setText(connection.element("Addresses").elementText("Address"));
        }
        response.taskID = request.taskID;
        response.progress = 100;
        response.returnCode = 0;
        response.logs = List.of("SRA service: task " + request.taskID + " done.");
        response.sraResultXml = result.asXML();
        return response;
    }
}
