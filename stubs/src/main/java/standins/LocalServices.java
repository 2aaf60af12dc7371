/*
 * Starts the local stand-ins of the Azure services on 127.0.0.1: Azurite (npm package, pinned in
 * package.json, installed on first use) for Blob and Table storage, with the TableForwarder in
 * front of Azurite's table port; the Data Lake Gen 1 stand-in and its token endpoint. The tests
 * start them once per JVM; main() is the README's services command and prints the settings to give
 * the adapters.
 */
package standins;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

public final class LocalServices {
  /** The storage emulator's published development account and key. */
  public static final String ACCOUNT = "devstoreaccount1";
  public static final String KEY =
      "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==";

  /** The client credentials that the token stand-in accepts. */
  public static final String CLIENT_ID = "adapter-client";
  public static final String CLIENT_SECRET = "adapter-secret";

  private static LocalServices running;

  private final int blobPort;
  private final int azuriteTablePort;
  private final int tablePort;
  private final int dataLakePort;
  private final Path dataLakeFolder;

  private LocalServices(int blobPort, int azuriteTablePort, int tablePort, int dataLakePort, Path dataLakeFolder) {
    this.blobPort = blobPort;
    this.azuriteTablePort = azuriteTablePort;
    this.tablePort = tablePort;
    this.dataLakePort = dataLakePort;
    this.dataLakeFolder = dataLakeFolder;
  }

  /** The tests' services, on free ports, started once per JVM. */
  public static synchronized LocalServices start() throws Exception {
    if (running == null) {
      LocalServices services = new LocalServices(freePort(), freePort(), freePort(), freePort(),
                                                 Files.createTempDirectory("datalake"));
      services.startAll();
      running = services;
    }
    return running;
  }

  /** The Blob adapter's accountKey: the key, then the endpoint the storage client reads from it. */
  public String blobAccountKey() {
    return KEY + ";BlobEndpoint=http://127.0.0.1:" + blobPort + "/" + ACCOUNT;
  }

  /** The Table adapter's endPoint: the forwarder in front of Azurite's table service. */
  public String tableEndPoint() {
    return "http://127.0.0.1:" + tablePort + "/" + ACCOUNT;
  }

  /** The Data Lake connector's accountName. */
  public String dataLakeAccountName() {
    return "localhost:" + dataLakePort;
  }

  /** The Data Lake connector's authEndpoint. */
  public String dataLakeAuthEndpoint() {
    return "https://localhost:" + dataLakePort + "/oauth2/token";
  }

  /** The local folder that holds the Data Lake stand-in's files. */
  public Path dataLakeFolder() {
    return dataLakeFolder;
  }

  private void startAll() throws Exception {
    startAzurite();
    TableForwarder.start(tablePort, azuriteTablePort);
    DataLakeStandIn.start(dataLakePort, dataLakeFolder, new TokenStandIn(CLIENT_ID, CLIENT_SECRET));
  }

  static Thread daemon(Runnable task) {
    Thread thread = new Thread(task);
    thread.setDaemon(true);
    return thread;
  }

  private void startAzurite() throws IOException, InterruptedException {
    File root = new File(System.getProperty("user.dir"));
    if (!new File(root, "node_modules/.bin/azurite").canExecute()) {
      command(root, "npm", "ci", "--no-audit", "--no-fund").redirectOutput(ProcessBuilder.Redirect.DISCARD)
          .start().waitFor();
    }
    Process azurite = command(root, "node_modules/.bin/azurite", "--inMemoryPersistence", "--silent",
        "--skipApiVersionCheck", "--loose", "--disableTelemetry", "--blobHost", "127.0.0.1", "--blobPort",
        String.valueOf(blobPort), "--tableHost", "127.0.0.1", "--tablePort", String.valueOf(azuriteTablePort),
        "--queueHost", "127.0.0.1", "--queuePort", String.valueOf(freePort()))
        .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    Runtime.getRuntime().addShutdownHook(new Thread(azurite::destroy));
    awaitPort(blobPort, azurite);
    awaitPort(azuriteTablePort, azurite);
  }

  private static ProcessBuilder command(File root, String... command) {
    return new ProcessBuilder(command).directory(root).redirectError(ProcessBuilder.Redirect.INHERIT);
  }

  private static void awaitPort(int port, Process process) throws IOException, InterruptedException {
    for (int tries = 0; tries < 600; tries++) {
      try (Socket socket = new Socket("127.0.0.1", port)) {
        return;
      } catch (IOException notYet) {
        if (!process.isAlive()) {
          break;
        }
        Thread.sleep(100);
      }
    }
    throw new IOException("service on port " + port + " did not start");
  }

  static int freePort() {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static void main(String[] args) throws Exception {
    LocalServices services = new LocalServices(10000, 10012, 10002, 10100,
                                               Files.createDirectories(Path.of("datalake")));
    services.startAll();
    System.out.println("Blob adapter:  accountName=" + ACCOUNT + " 'accountKey=" + services.blobAccountKey() + "'");
    System.out.println("Table adapter: accountName=" + ACCOUNT + " accountKey=" + KEY + " endPoint=" +
                       services.tableEndPoint());
    System.out.println("Data Lake connector: accountName=" + services.dataLakeAccountName() + " authEndpoint="
                       + services.dataLakeAuthEndpoint() + " clientID=" + CLIENT_ID + " clientSecret=" + CLIENT_SECRET
                       + " (files under " + services.dataLakeFolder().toAbsolutePath() + ")");
    System.out.println("    with JAVA_OPTS='-Djavax.net.ssl.trustStore=" + DataLakeStandIn.KEYSTORE
                       + " -Djavax.net.ssl.trustStorePassword=" + DataLakeStandIn.KEYSTORE_PASSWORD + "'");
    System.out.println("Running; Ctrl-C stops them.");
    Thread.currentThread().join();
  }
}
