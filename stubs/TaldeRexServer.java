// Stands in for the TaldeRex service for local runs: it takes the dependency imports that the Ant
// task posts and prints them. Start it with
//   java stubs/TaldeRexServer.java [port] [product id] [token]
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

public class TaldeRexServer {

    public static void main(String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        final String productId = args.length > 1 ? args[1] : "1";
        final String token = args.length > 2 ? args[2] : "secret";

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/products/", exchange -> {
            Matcher path = Pattern.compile("/products/([^/]+)/imports").matcher(exchange.getRequestURI().getPath());
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Matcher boundary = Pattern.compile("boundary=(\\S+)").matcher(contentType);
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            Map<String, String> parts = boundary.find() ? parts(body, boundary.group(1)) : new HashMap<>();

            int status;
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else if (!path.matches() || !path.group(1).equals(productId)) {
                status = 404;
            } else if (!token.equals(parts.get("token"))) {
                status = 403;
            } else {
                System.out.println("Import for product " + path.group(1)
                    + " (source type " + parts.get("meta_source_type")
                    + ", import type " + parts.get("import_type") + "):");
                System.out.println(parts.get("import[import]"));
                status = 201;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        System.out.println("TaldeRex stand-in listening on http://localhost:" + port);
    }

    /** Splits a multipart/form-data body into its parts' contents by their form names. */
    static Map<String, String> parts(String body, String boundary) {
        Map<String, String> parts = new HashMap<>();
        Pattern namePattern = Pattern.compile("; name=\"([^\"]*)\"");
        for (String part: body.split(Pattern.quote("--" + boundary))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            if (headersEnd < 0) {
                continue;
            }
            Matcher name = namePattern.matcher(part.substring(0, headersEnd));
            if (name.find()) {
                String content = part.substring(headersEnd + 4);
                parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
            }
        }
        return parts;
    }
}
