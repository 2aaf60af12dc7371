/*
 * Stand-in for Azure Data Lake Storage Gen 1: an HTTPS server (self-signed certificate for
 * localhost and 127.0.0.1 in stubs/localhost.p12) answering the WebHDFS-style REST operations that
 * the Data Lake SDK sends, over a local folder. Requests must carry a token that TokenStandIn, served
 * on the same port at /oauth2/token, has issued.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFileAttributes;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

final class DataLakeStandIn {
  static final String KEYSTORE = "stubs/localhost.p12";
  static final String KEYSTORE_PASSWORD = "changeit";
  private static final String PREFIX = "/webhdfs/v1";
  private static final Pattern JSON_STRING = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"");

  private final Path root;
  private final TokenStandIn tokens;

  private DataLakeStandIn(Path root, TokenStandIn tokens) {
    this.root = root;
    this.tokens = tokens;
  }

  static void start(int port, Path root, TokenStandIn tokens) throws Exception {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(KEYSTORE)) {
      keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(keys.getKeyManagers(), null, null);
    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/oauth2/token", tokens);
    server.createContext(PREFIX, new DataLakeStandIn(root, tokens)::handle);
    server.setExecutor(Executors.newCachedThreadPool(LocalServices::daemon));
    server.start();
  }

  private void handle(HttpExchange exchange) throws IOException {
    try (exchange) {
      if (!tokens.isIssued(exchange.getRequestHeaders().getFirst("Authorization"))) {
        error(exchange, 401, "SecurityException", "No valid token");
        return;
      }
      Map<String, String> query = parameters(exchange.getRequestURI().getRawQuery());
      Path path = file(exchange.getRequestURI().getPath().substring(PREFIX.length()));
      byte[] body = exchange.getRequestBody().readAllBytes();
      try {
        answer(exchange, String.valueOf(query.get("op")), query, path, body);
      } catch (NoSuchFileException e) {
        error(exchange, 404, "FileNotFoundException", "File/Folder does not exist: " + e.getMessage());
      } catch (FileAlreadyExistsException e) {
        error(exchange, 403, "FileAlreadyExistsException", "File already exists: " + e.getMessage());
      } catch (DirectoryNotEmptyException e) {
        error(exchange, 403, "AccessControlException", "Directory is not empty: " + e.getMessage());
      }
    }
  }

  private void answer(HttpExchange exchange, String op, Map<String, String> query, Path path, byte[] body)
      throws IOException {
    // This switch serves only the operations listed below. SETOWNER, SETEXPIRY, CONCURRENTAPPEND
    // and the ACL operations, which Azure Data Lake Storage Gen1 also offers, fall to the default
    // branch and get a 400 here.
    switch (op) {
      case "CREATE":
        if (!Boolean.parseBoolean(query.get("overwrite")) && Files.exists(path)) {
          throw new FileAlreadyExistsException(name(path));
        }
        Files.createDirectories(path.getParent());
        // A permission given with CREATE is ignored here, so the new file gets the local folder's
        // default mode. The service applies the permission that the request asks for.
        Files.write(path, body);
        send(exchange, 201, "");
        break;
      case "APPEND":
        // Any offset that the request names is ignored here: the bytes always go to the end of the
        // file. The service checks that offset against the file's current length and refuses a
        // mismatch.
        Files.write(path, body, StandardOpenOption.APPEND);
        send(exchange, 200, "");
        break;
      case "OPEN":
        byte[] content = Files.readAllBytes(path);
        int offset = (int) Math.min(Long.parseLong(query.getOrDefault("offset", "0")), content.length);
        int length = (int) Math.min(Long.parseLong(query.getOrDefault("length", "" + content.length)),
                                    content.length - offset);
        exchange.sendResponseHeaders(200, length == 0 ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(content, offset, length);
        }
        break;
      case "GETFILESTATUS":
        send(exchange, 200, "{\"FileStatus\":" + status(path, "") + "}");
        break;
      case "LISTSTATUS":
        send(exchange, 200, list(path, query.get("listAfter"), Integer.parseInt(query.getOrDefault("listSize", "0"))));
        break;
      case "MKDIRS":
        // As with CREATE, a permission given with the request is not applied to the new folders
        // here, unlike the service.
        Files.createDirectories(path);
        send(exchange, 200, "{\"boolean\":true}");
        break;
      case "DELETE":
        send(exchange, 200, "{\"boolean\":" + delete(path, Boolean.parseBoolean(query.get("recursive"))) + "}");
        break;
      case "RENAME":
        send(exchange, 200, "{\"boolean\":" + rename(path, file(query.get("destination")),
                                                     "OVERWRITE".equals(query.get("renameoptions"))) + "}");
        break;
      case "SETPERMISSION":
        Files.setPosixFilePermissions(path, permissions(query.get("permission")));
        send(exchange, 200, "");
        break;
      case "MSCONCAT":
        concat(path, body);
        send(exchange, 200, "");
        break;
      default:
        error(exchange, 400, "IllegalArgumentException", "Unsupported operation: " + op);
    }
  }

  private Path file(String name) {
    return root.resolve(name.replaceFirst("^/+", "")).normalize();
  }

  private String name(Path path) {
    return "/" + root.relativize(path);
  }

  private String status(Path path, String suffix) throws IOException {
    PosixFileAttributes attributes = Files.readAttributes(path, PosixFileAttributes.class);
    // The owner and group come from the local account names, and aclBit is always false because no
    // ACL operation exists here. The service reports Azure AD identities and sets aclBit where an
    // entry has ACL entries.
    return "{\"length\":" + (attributes.isDirectory() ? 0 : attributes.size()) + ",\"pathSuffix\":" + quote(suffix)
        + ",\"type\":\"" + (attributes.isDirectory() ? "DIRECTORY" : "FILE") + "\",\"blockSize\":268435456"
        + ",\"accessTime\":" + attributes.lastAccessTime().toMillis() + ",\"modificationTime\":"
        + attributes.lastModifiedTime().toMillis() + ",\"replication\":1,\"permission\":\""
        + octal(attributes.permissions()) + "\",\"owner\":" + quote(attributes.owner().getName()) + ",\"group\":"
        + quote(attributes.group().getName()) + ",\"aclBit\":false}";
  }

  /** One page of a folder in name order, after listAfter; the continuation token names the last entry. */
  private String list(Path path, String listAfter, int listSize) throws IOException {
    if (!Files.isDirectory(path)) {
      return "{\"FileStatuses\":{\"continuationToken\":\"\",\"FileStatus\":[" + status(path, "") + "]}}";
    }
    List<String> names;
    try (Stream<Path> children = Files.list(path)) {
      names = children.map(child -> child.getFileName().toString())
          .filter(child -> listAfter == null || child.compareTo(listAfter) > 0).sorted().collect(Collectors.toList());
    }
    boolean more = listSize > 0 && names.size() > listSize;
    if (more) {
      names = names.subList(0, listSize);
    }
    List<String> statuses = new ArrayList<>();
    for (String child : names) {
      statuses.add(status(path.resolve(child), child));
    }
    return "{\"FileStatuses\":{\"continuationToken\":" + quote(more ? names.get(names.size() - 1) : "")
        + ",\"FileStatus\":[" + String.join(",", statuses) + "]}}";
  }

  private boolean delete(Path path, boolean recursive) throws IOException {
    if (!Files.exists(path)) {
      return false;
    }
    if (recursive) {
      try (Stream<Path> all = Files.walk(path)) {
        for (Path each : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
          Files.delete(each);
        }
      }
    } else {
      Files.delete(path);
    }
    return true;
  }

  private boolean rename(Path source, Path target, boolean overwrite) throws IOException {
    if (!Files.exists(source) || (Files.exists(target) && !overwrite)) {
      return false;
    }
    delete(target, true);
    Files.createDirectories(target.getParent());
    Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
    return true;
  }

  /** The body lists the sources in order; they are joined into the target and removed. */
  private void concat(Path target, byte[] body) throws IOException {
    if (Files.exists(target)) {
      throw new FileAlreadyExistsException(name(target));
    }
    List<Path> sources = new ArrayList<>();
    Matcher string = JSON_STRING.matcher(new String(body, StandardCharsets.UTF_8));
    while (string.find()) {
      if (!"sources".equals(string.group(1))) {
        sources.add(file(string.group(1).replaceAll("\\\\(.)", "$1")));
      }
    }
    for (Path source : sources) {
      if (!Files.isRegularFile(source)) {
        throw new NoSuchFileException(name(source));
      }
    }
    Files.createDirectories(target.getParent());
    try (OutputStream out = Files.newOutputStream(target)) {
      for (Path source : sources) {
        Files.copy(source, out);
      }
    }
    for (Path source : sources) {
      Files.delete(source);
    }
  }

  private static String octal(Set<PosixFilePermission> permissions) {
    int bits = 0;
    for (PosixFilePermission permission : permissions) {
      bits |= 0400 >> permission.ordinal();
    }
    return Integer.toOctalString(bits);
  }

  private static Set<PosixFilePermission> permissions(String octal) {
    int bits = Integer.parseInt(octal, 8);
    Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
    for (PosixFilePermission permission : PosixFilePermission.values()) {
      if ((bits & (0400 >> permission.ordinal())) != 0) {
        permissions.add(permission);
      }
    }
    return permissions;
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  static Map<String, String> parameters(String query) {
    Map<String, String> parameters = new HashMap<>();
    if (query != null) {
      for (String pair : query.split("&")) {
        int equals = pair.indexOf('=');
        if (equals > 0) {
          parameters.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                         URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
      }
    }
    return parameters;
  }

  private static void error(HttpExchange exchange, int code, String exception, String message) throws IOException {
    send(exchange, code, "{\"RemoteException\":{\"exception\":\"" + exception + "\",\"message\":" + quote(message)
        + ",\"javaClassName\":\"java.io." + exception + "\"}}");
  }

  static void send(HttpExchange exchange, int code, String json) throws IOException {
    byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
    if (bytes.length > 0) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(bytes);
      }
    }
  }
}
