// Local stand-in for two servers that cannot be reached from here: the email cloud functions
// (createCodeAndEmail mails a 4-digit sign-in code, redeemCode checks it) and Airtable's
// list-records call (GET /v0/<table>), answered from stubs/airtable/<table>.json. Mail goes to the
// outbox, this program's output. Start: java stubs/server/LocalServer.java [port, default 8080]
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalServer {
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final PrintStream outbox;

    private LocalServer(PrintStream outbox) {
        this.outbox = outbox;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        start(port, System.out);
        System.out.println("Listening on 127.0.0.1:" + port);
    }

    /** Starts listening on 127.0.0.1 (port 0: any free port); mail is written to the outbox. */
    public static HttpServer start(int port, PrintStream outbox) throws IOException {
        LocalServer functions = new LocalServer(outbox);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/createCodeAndEmail", e -> answer(e, 200, "text/plain", functions.createCodeAndEmail(query(e))));
        server.createContext("/redeemCode", e -> answer(e, 200, "text/plain", functions.redeemCode(query(e))));
        server.createContext("/v0/", LocalServer::listRecords);
        server.start();
        return server;
    }

    private String createCodeAndEmail(Map<String, String> query) {
        String email = query.getOrDefault("email", "");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "Invalid email address";
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(email, code);
        outbox.println("To: " + email + "\nSubject: Your sign-in code\n\nYour code is " + code + "\n");
        return "success";
    }

    /** Only the latest code made for the address is good, and only once. */
    private String redeemCode(Map<String, String> query) {
        String email = query.getOrDefault("email", "");
        return codes.remove(email, query.get("code")) ? "success" : "Invalid code";
    }

    /**
     * Unlike Airtable, this needs no API key and ignores query parameters such as pageSize, offset
     * and filterByFormula, so every request gets the whole file.
     */
    private static void listRecords(HttpExchange exchange) throws IOException {
        String table = exchange.getRequestURI().getPath().substring("/v0/".length());
        Path data = Path.of("stubs", "airtable", table + ".json");
        if (table.matches("\\w+") && Files.exists(data))
            answer(exchange, 200, "application/json", Files.readString(data));
        else
            answer(exchange, 404, "application/json", "{\"error\":\"NOT_FOUND\"}");
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        return query;
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
