/*
 * Exercises the blob storage adapter end to end against local storage services that LocalServices
 * starts once for the class. Each test works in its own container, named from a shared counter,
 * and that container exists only after put() or an adapter call creates it. Tests drive the
 * adapter through run(), which keeps the input document and the Status in fields, then check the
 * store directly with the SDK client through text() and names(). The last two tests cover input
 * that the adapter refuses before it calls the service, and calls that end with nothing to do.
 */
package de.lanritro.integration.adapter.microsoft.azure.blob;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.server.LocalLocations;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standins.LocalServices;

class MicrosoftAzureBlobStorageAdapterTest {
  /**
   * Shared by all tests so each container gets a fresh name in the run, for example box1 for the
   * first test; the extra "other" containers draw from the same counter, so no two names clash.
   */
  private static final AtomicInteger COUNT = new AtomicInteger();
  private static LocalServices services;
  private static CloudBlobClient client;

  private CloudBlobContainer container;
  private X4Document input;
  private Status status;

  @BeforeAll
  static void startAzurite() throws Exception {
    services = LocalServices.start();
    // The client uses the same account and key as the adapter settings, so it reads exactly what
    // the adapter wrote.
    client = CloudStorageAccount.parse("DefaultEndpointsProtocol=http;AccountName=" + LocalServices.ACCOUNT +
                                       ";AccountKey=" + services.blobAccountKey()).createCloudBlobClient();
  }

  @BeforeEach
  void newContainer() throws Exception {
    // Only a reference: nothing is created here, which lets the checks test prove that rejected
    // calls never reach the service.
    container = client.getContainerReference("box" + COUNT.incrementAndGet());
  }

  /**
   * The adapter settings are the account, the key and this test's container, followed by the
   * test's own settings. The input document and a new Status are stored in fields so a test can
   * assert that the adapter returned that same input and then read the resulting status.
   */
  private Object run(String operation, String input, String... settings) throws Exception {
    List<String> all = new ArrayList<>(List.of("accountName=" + LocalServices.ACCOUNT,
        "accountKey=" + services.blobAccountKey(), "containerName=" + container.getName()));
    all.addAll(List.of(settings));
    this.input = X4DocumentFactory.createX4Document(input, "UTF-8", null);
    status = new Status();
    return AdapterRunner.run(new MicrosoftAzureBlobStorageAdapter(), operation, this.input, status,
                             all.toArray(new String[0]));
  }

  /**
   * Decodes an X4Document result as UTF-8; a null result or any other type fails here with an
   * exception.
   */
  private static String xml(Object result) {
    return new String(((X4Document) result).getAsByteArray(), StandardCharsets.UTF_8);
  }

  /**
   * Creates the container if needed and writes each name as an append blob holding "content of "
   * plus the name. For example, put("a/x.txt") stores "content of a/x.txt", which later tests
   * compare against after a blob has been moved or renamed.
   */
  private void put(String... names) throws Exception {
    container.createIfNotExists();
    for (String name : names) {
      byte[] content = ("content of " + name).getBytes(StandardCharsets.UTF_8);
      container.getAppendBlobReference(name).uploadFromByteArray(content, 0, content.length);
    }
  }

  /**
   * The blob is looked up on the server, so this fails if the name does not exist.
   */
  private String text(String name) throws Exception {
    return new String(container.getBlobReferenceFromServer(name).openInputStream().readAllBytes(),
                      StandardCharsets.UTF_8);
  }

  private List<String> names() {
    List<String> names = new ArrayList<>();
    // A flat listing returns every blob under every directory prefix, so each item can be cast to
    // CloudBlob. The service lists names in lexical order, which the expected lists follow, for
    // example "b/k/a/y.txt" before "b/x.txt".
    for (ListBlobItem item : container.listBlobs("", true)) {
      names.add(((CloudBlob) item).getName());
    }
    return names;
  }

  @Test
  void uploadStoresTheInputALocalFileOrAStoreLocation(@TempDir File folder) throws Exception {
    String uri = xml(run("Upload", "from input", "blobName=in.txt"));
    // The comparison starts at the UploadBlob element, so anything the document carries before it,
    // such as an XML declaration, is ignored.
    assertEquals("<UploadBlob><Blob>" + container.getUri() + "/in.txt</Blob></UploadBlob>",
                 uri.substring(uri.indexOf("<UploadBlob>")));
    assertEquals("from input", text("in.txt"));

    File local = new File(folder, "local.txt");
    Files.writeString(local.toPath(), "from a file");
    // An empty input together with fileLocation makes the adapter take the content from the file
    // instead.
    run("Upload", "", "blobName=local.txt", "fileLocation=" + local);
    assertEquals("from a file", text("local.txt"));

    // Makes the location "xstore:/in/stored.txt" resolve to folder/xstore/in/stored.txt, which is
    // written just below.
    System.setProperty(LocalLocations.FOLDER_PROPERTY, folder.getPath());
    Files.createDirectories(new File(folder, "xstore/in").toPath());
    Files.writeString(new File(folder, "xstore/in/stored.txt").toPath(), "from the store");
    run("Upload", "", "blobName=stored.txt", "fileLocation=xstore:/in/stored.txt");
    assertEquals("from the store", text("stored.txt"));
    assertFalse(status.isError());
  }

  @Test
  void appendWithOverwriteAddsToTheBlob() throws Exception {
    put("log.txt");

    // The appended text goes after the existing "content of log.txt", and the adapter returns null
    // instead of a document.
    assertNull(run("Append", " and more", "blobName=log.txt", "overwrite=true"));
    assertEquals("content of log.txt and more", text("log.txt"));
  }

  @Test
  void downloadReturnsTheStoredBytes() throws Exception {
    put("d/x.txt");

    X4Document result = (X4Document) run("Download", "", "blobName=d/x.txt");

    assertArrayEquals("content of d/x.txt".getBytes(StandardCharsets.UTF_8), result.getAsByteArray());
  }

  @Test
  void searchListsContainersByPrefixWithDirectoriesFlattened() throws Exception {
    put("top.txt", "dir/sub/deep.txt");
    // This name starts with "other" rather than "box", so the containerName setting excludes it
    // from the search result.
    CloudBlobContainer other = client.getContainerReference("other" + COUNT.incrementAndGet());
    other.createIfNotExists();

    String result = xml(run("Search", "", "containerName=" + container.getName()));

    // The nested blob is listed under its full path inside its container's element, and it comes
    // ahead of top.txt.
    assertTrue(result.contains("<Container name=\"" + container.getName() + "\"><Blob name=\"dir/sub/deep.txt\">" +
                               container.getUri() + "/dir/sub/deep.txt</Blob><Blob name=\"top.txt\">"), result);
    assertFalse(result.contains(other.getName()), result);
  }

  @Test
  void deleteRemovesABlobOrTheWholeContainer() throws Exception {
    put("a.txt", "b.txt");

    // Deleting one blob returns null.
    assertNull(run("Delete", "x", "blobName=a.txt"));
    assertEquals(List.of("b.txt"), names());

    // An empty blobName deletes the whole container and returns the input document itself.
    Object result = run("Delete", "x", "blobName=");
    assertSame(input, result);
    assertFalse(container.exists());
  }

  @Test
  void updateDirectoryRenamesTheLeadingDirectoryOnly() throws Exception {
    // The names cover three cases: a nested directory that repeats the source name, a sibling
    // directory, and a directory name with a space and parentheses.
    put("a/x.txt", "a/k/a/y.txt", "c (1)/z.txt");

    String result = xml(run("UpdateDirectory", "", "sourceDirectoryName=a/", "targetDirectoryName=b/"));

    // Only the leading "a/" is replaced, so "a/k/a/y.txt" becomes "b/k/a/y.txt" and not
    // "b/k/b/y.txt".
    assertTrue(result.contains("<Blob name=\"a/k/a/y.txt\" newName=\"b/k/a/y.txt\"/><Blob name=\"a/x.txt\" " +
                               "newName=\"b/x.txt\"/>"), result);
    assertEquals(List.of("b/k/a/y.txt", "b/x.txt", "c (1)/z.txt"), names());
    assertEquals("content of a/x.txt", text("b/x.txt"));

    // The source name "c (1)/" is matched as written, so only the blob under it is renamed.
    run("UpdateDirectory", "", "sourceDirectoryName=c (1)/", "targetDirectoryName=c/");
    assertEquals(List.of("b/k/a/y.txt", "b/x.txt", "c/z.txt"), names());
  }

  @Test
  void moveDirectoryMovesUnderAnExistingTargetOrBetweenItAndTheRoot() throws Exception {
    // The blob b/old.txt makes the target directory b/ exist, which MoveDirectory requires.
    put("a/x.txt", "a/k/a/y.txt", "b/old.txt");

    String result = xml(run("MoveDirectory", "", "sourceDirectoryName=a/", "targetDirectoryName=b/"));

    assertTrue(result.contains("<Blob name=\"a/k/a/y.txt\" newName=\"b/k/a/y.txt\"/>"), result);
    assertEquals(List.of("b/k/a/y.txt", "b/old.txt", "b/x.txt"), names());

    // A target of "/" moves to the root: "b/k/a/y.txt" loses its "b/k/" prefix and becomes
    // "a/y.txt".
    run("MoveDirectory", "", "sourceDirectoryName=b/k/", "targetDirectoryName=/");
    assertEquals(List.of("a/y.txt", "b/old.txt", "b/x.txt"), names());
    assertEquals("content of a/k/a/y.txt", text("a/y.txt"));

    // A source of "/" moves blobs from the root under b/, and blobs already under b/ keep their
    // names.
    run("MoveDirectory", "", "sourceDirectoryName=/", "targetDirectoryName=b/");
    assertEquals(Status.SUCCESS, status.getStatus());
    assertEquals(List.of("b/a/y.txt", "b/old.txt", "b/x.txt"), names());
  }

  @Test
  void moveBlobDirectoryMovesOneBlob() throws Exception {
    put("a/x.txt", "a/y.txt", "b/old.txt");

    // blobName picks the one blob to move, so a/y.txt stays where it is.
    String result = xml(run("MoveBlobDirectory", "", "sourceDirectoryName=a/", "targetDirectoryName=b/",
                            "blobName=x.txt"));

    assertTrue(result.contains("<Blob name=\"a/x.txt\" newName=\"b/x.txt\"/>"), result);
    assertEquals(List.of("a/y.txt", "b/old.txt", "b/x.txt"), names());
  }

  @Test
  void deleteDirectoryRemovesEveryBlobUnderIt() throws Exception {
    put("a/x.txt", "a/k/y.txt", "c/z.txt");

    String result = xml(run("DeleteDirectory", "", "sourceDirectoryName=a/"));

    // A delete reports an empty target directory and an empty newName for each removed blob.
    assertTrue(result.contains("<DeleteDirectory sourceDirectory=\"a/\" targetDirectory=\"\"><Blob name=\"a/k/y.txt\"" +
                               " newName=\"\"/>"), result);
    assertEquals(List.of("c/z.txt"), names());
  }

  @Test
  void checksBeforeTheServiceGiveAnErrorAndReturnTheInput() throws Exception {
    // Each row holds the operation first and then its settings. The rows are empty container or
    // blob names; blob names ending in "/" or "." or starting with "/"; a source beginning with
    // "/"; equal source and target; "/" as both source and target; directory names without a
    // trailing "/"; and "/" as the source of UpdateDirectory.
    String[][] cases = {
        {"Upload", "containerName="},
        {"Upload", "blobName="},
        {"Download", "blobName="},
        {"Delete", "containerName="},
        {"MoveBlobDirectory", "sourceDirectoryName=a/", "targetDirectoryName=b/", "blobName="},
        {"DeleteDirectory", "sourceDirectoryName=/a/"},
        {"Upload", "blobName=dir/"},
        {"Append", "blobName=name."},
        {"MoveBlobDirectory", "sourceDirectoryName=a/", "targetDirectoryName=b/", "blobName=/x"},
        {"Download", "blobName=dir/"},
        {"UpdateDirectory", "sourceDirectoryName=a/", "targetDirectoryName=a/"},
        {"MoveDirectory", "sourceDirectoryName=/", "targetDirectoryName=/"},
        {"UpdateDirectory", "sourceDirectoryName=a", "targetDirectoryName=b/"},
        {"UpdateDirectory", "sourceDirectoryName=/", "targetDirectoryName=b/"},
        {"MoveDirectory", "sourceDirectoryName=a/", "targetDirectoryName=b"},
    };
    for (String[] settings : cases) {
      // Rows that name no blob use b.txt; a row's own blobName comes after this default in the
      // settings.
      List<String> rest = new ArrayList<>(List.of("blobName=b.txt"));
      rest.addAll(List.of(settings).subList(1, settings.length));
      String what = String.join(" ", settings);

      // Each row must return the input unchanged and set an error status.
      Object result = run(settings[0], "input", rest.toArray(new String[0]));
      assertSame(input, result, what);
      assertTrue(status.isError(), what);
    }
    // Every row was refused before the service was called, so nothing created the container.
    assertFalse(container.exists());
  }

  @Test
  void nothingToDoIsNoError() throws Exception {
    put("a.txt", "a/x.txt");

    // a.txt already exists, so the upload is skipped: the input comes back with SUCCESS and the
    // stored content stays the same.
    Object result = run("Upload", "new", "blobName=a.txt");
    assertSame(input, result);
    assertEquals(Status.SUCCESS, status.getStatus());
    assertEquals("content of a.txt", text("a.txt"));

    // A missing blob is not an error; the input comes back and the status is 0.
    result = run("Download", "", "blobName=missing.txt");
    assertSame(input, result);
    assertEquals(0, status.getStatus());

    // An empty target directory gives a message instead of a move, with status 0 and every blob
    // left in place.
    String moved = xml(run("MoveDirectory", "", "sourceDirectoryName=a/", "targetDirectoryName=empty/"));
    assertTrue(moved.contains(">Target Directory not found for Move operation</MoveDirectory>"), moved);
    assertEquals(0, status.getStatus());
    assertEquals(List.of("a.txt", "a/x.txt"), names());
  }
}
