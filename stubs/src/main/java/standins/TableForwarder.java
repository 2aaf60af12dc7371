/*
 * Stand-in fix of a known Azurite gap, in front of Azurite's table port: every request and answer
 * passes through unchanged (the signed path stays the same), except that a successful
 * GET /<account>/Tables('<name>') is answered in the table service's single-table form, which the
 * storage client reads to learn that a table exists. Azurite answers it as an entity query.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Differs from Azurite only on a successful single-table GET: the body is replaced while Azurite's
 * status and headers are kept, and the metadata link names this forwarder's port; also, hop-by-hop
 * and length headers are not copied, so the JDK server frames each answer itself, with no body for
 * HEAD.
 */
final class TableForwarder {
  private static final Pattern ONE_TABLE = Pattern.compile("/[^/]+/Tables\\('([^']+)'\\)");
  private static final Set<String> NOT_FORWARDED =
      Set.of("host", "connection", "content-length", "expect", "upgrade", "transfer-encoding");

  private final HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
  private final int azuritePort;

  private TableForwarder(int azuritePort) {
    this.azuritePort = azuritePort;
  }

  static void start(int port, int azuritePort) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", new TableForwarder(azuritePort)::forward);
    server.setExecutor(Executors.newCachedThreadPool(LocalServices::daemon));
    server.start();
  }

  private void forward(HttpExchange exchange) throws IOException {
    try (exchange) {
      URI uri = exchange.getRequestURI();
      HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + azuritePort +
          uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())))
          .method(exchange.getRequestMethod(),
                  HttpRequest.BodyPublishers.ofByteArray(exchange.getRequestBody().readAllBytes()));
      copyHeaders(exchange.getRequestHeaders(), request::header);
      HttpResponse<byte[]> answer = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      byte[] body = answer.body();
      Matcher table = ONE_TABLE.matcher(uri.getRawPath());
      if ("GET".equals(exchange.getRequestMethod()) && answer.statusCode() == 200 && table.matches()) {
        body = ("{\"odata.metadata\":\"http://127.0.0.1:" + exchange.getLocalAddress().getPort() +
            uri.getRawPath().substring(0, uri.getRawPath().indexOf("/Tables(")) +
            "/$metadata#Tables/@Element\",\"TableName\":\"" + table.group(1) + "\"}").getBytes(StandardCharsets.UTF_8);
      }
      copyHeaders(answer.headers().map(), exchange.getResponseHeaders()::add);
      boolean empty = body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
      exchange.sendResponseHeaders(answer.statusCode(), empty ? -1 : body.length);
      if (!empty) {
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(body);
        }
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static void copyHeaders(Map<String, List<String>> headers, HeaderSink sink) {
    headers.forEach((name, values) -> {
      if (!NOT_FORWARDED.contains(name.toLowerCase()) && !name.startsWith(":")) {
        values.forEach(value -> sink.add(name, value));
      }
    });
  }

  private interface HeaderSink {
    void add(String name, String value);
  }
}
