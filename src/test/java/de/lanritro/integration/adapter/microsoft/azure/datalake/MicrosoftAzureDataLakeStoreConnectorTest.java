/*
 * Exercises the data lake connector against a local service whose store is a folder on disk
 * reached through services.dataLakeFolder(). Each test gets its own store folder "/tN/" and the
 * matching local path, sets up files by writing to disk and checks results by reading from disk.
 * run() passes the credentials and the test folder as folderPath, followed by the test's own
 * settings. Unlike the blob and table tests, failures surface here as exceptions, so the Status
 * object is never inspected.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Entries;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Entry;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Metadata;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.LocalServices;

class MicrosoftAzureDataLakeStoreConnectorTest {
	private static final AtomicInteger COUNT = new AtomicInteger();
	private static LocalServices services;

	private String folder;
	private Path local;

	@BeforeAll
	static void startStandIn() throws Exception {
		services = LocalServices.start();
	}

	@BeforeEach
	void newFolder() throws Exception {
		// The substring drops the leading slash, for example "/t3/" resolves as "t3/". An absolute
		// path string would replace the base folder in Path.resolve.
		folder = "/t" + COUNT.incrementAndGet() + "/";
		local = Files.createDirectories(services.dataLakeFolder().resolve(folder.substring(1)));
	}

	private Object run(String operation, String input, String... settings) throws Exception {
		List<String> all = new ArrayList<>(List.of("accountName=" + services.dataLakeAccountName(),
				"authEndpoint=" + services.dataLakeAuthEndpoint(), "clientID=" + LocalServices.CLIENT_ID,
				"clientSecret=" + LocalServices.CLIENT_SECRET, "folderPath=" + folder));
		all.addAll(List.of(settings));
		// Operations that read no input get a null document.
		X4Document document = input == null ? null : X4DocumentFactory.createX4Document(input, "UTF-8", null);
		return AdapterRunner.run(new MicrosoftAzureDataLakeStoreConnector(), operation, document, new Status(),
				all.toArray(new String[0]));
	}

	private void write(String name, String content) throws Exception {
		Files.createDirectories(local.resolve(name).getParent());
		Files.writeString(local.resolve(name), content);
	}

	private String read(String name) throws Exception {
		return Files.readString(local.resolve(name));
	}

	/**
	 * The full names come back in the order the connector returns them.
	 */
	private static List<String> names(Object entries) {
		return ((Entries) entries).getEntry().stream().map(Entry::getFullName).collect(Collectors.toList());
	}

	@Test
	void uploadFileCreatesOrOverwrites() throws Exception {
		run("UploadFile", "first", "fileName=a.txt");
		assertEquals("first", read("a.txt"));

		// Without overwrite, writing onto an existing file throws and leaves "first" in place.
		assertThrows(AdapterExecutionException.class, () -> run("UploadFile", "second", "fileName=a.txt"));
		assertEquals("first", read("a.txt"));

		run("UploadFile", "third", "fileName=a.txt", "overwrite=true");
		assertEquals("third", read("a.txt"));
	}

	@Test
	void appendFileAddsTheInputAtTheEnd() throws Exception {
		write("log.txt", "one,");

		run("AppendFile", "two", "fileName=log.txt");

		assertEquals("one,two", read("log.txt"));
	}

	@Test
	void readFileReturnsTheBytes() throws Exception {
		write("in.txt", "stored text");

		X4Document result = (X4Document) run("ReadFile", null, "fileName=in.txt");

		assertArrayEquals("stored text".getBytes(StandardCharsets.UTF_8), result.getAsByteArray());
	}

	@Test
	void createAndDeleteFoldersAndFiles() throws Exception {
		// The folderPath setting here has no leading slash and still resolves under the same test
		// folder, creating both levels.
		run("CreateFolder", null, "folderPath=" + folder.substring(1) + "new/deep");
		assertTrue(Files.isDirectory(local.resolve("new/deep")));

		write("old/x.txt", "x");
		write("old/sub/y.txt", "y");
		write("gone.txt", "z");
		run("DeleteFile", null, "fileName=gone.txt");
		assertFalse(Files.exists(local.resolve("gone.txt")));

		// The folder is removed together with its nested files, while its sibling "new" stays.
		run("DeleteFolder", null, "folderPath=" + folder + "old");
		assertFalse(Files.exists(local.resolve("old")));
		assertTrue(Files.exists(local.resolve("new")));
	}

	@Test
	void renameFileAndFolderReplaceATargetOnlyWithOverwrite() throws Exception {
		write("a.txt", "a");
		write("b.txt", "b");

		// Without overwrite, renaming onto an existing file throws nothing and changes neither
		// file.
		run("RenameFile", null, "fileName=a.txt", "renamedObject=" + folder + "b.txt");
		assertEquals("a", read("a.txt"));
		assertEquals("b", read("b.txt"));

		run("RenameFile", null, "fileName=a.txt", "renamedObject=" + folder + "b.txt", "overwrite=true");
		assertFalse(Files.exists(local.resolve("a.txt")));
		assertEquals("a", read("b.txt"));

		write("from/x.txt", "x");
		run("RenameFolder", null, "folderPath=" + folder + "from", "renamedObject=" + folder + "to");
		assertEquals("x", read("to/x.txt"));
		assertFalse(Files.exists(local.resolve("from")));
	}

	@Test
	void concatenateFilesJoinsTheSourcesInOrder() throws Exception {
		write("a.txt", "A");
		write("b.txt", "B");
		write("c.txt", "C");

		// The sources are separated by ":" and joined in the order listed, C then A then B, not in
		// name order.
		run("ConcatenateFiles", null, "fileName=all.txt",
				"listFilesToConcatenate=" + folder + "c.txt:" + folder + "a.txt:" + folder + "b.txt");

		assertEquals("CAB", read("all.txt"));
	}

	@Test
	void enumerateDirectoryListsPlainRecursiveAndByPage() throws Exception {
		write("a.txt", "a");
		write("b/c.txt", "c");
		write("d.txt", "d");

		// A plain listing shows only the top level, with "b" as one entry; the recursive listing
		// puts "b/c.txt" ahead of "b" itself.
		assertEquals(List.of(folder + "a.txt", folder + "b", folder + "d.txt"), names(run("EnumerateDirectory", null)));
		assertEquals(List.of(folder + "a.txt", folder + "b/c.txt", folder + "b", folder + "d.txt"),
				names(run("EnumerateDirectory", null, "entriesRecursively=true")));
		assertEquals(List.of(folder + "a.txt", folder + "b"),
				names(run("EnumerateDirectory", null, "maxEntriesToRetrieve=2")));
		// startAfterPathName skips everything up to and including a.txt, and maxEntriesToRetrieve
		// then limits what remains.
		assertEquals(List.of(folder + "b", folder + "d.txt"),
				names(run("EnumerateDirectory", null, "startAfterPathName=a.txt")));
		assertEquals(List.of(folder + "b"),
				names(run("EnumerateDirectory", null, "startAfterPathName=a.txt", "maxEntriesToRetrieve=1")));
	}

	@Test
	void getMetadataShowsWhatSetPermissionSet() throws Exception {
		write("f.txt", "12345");

		// With no fileName, GetMetadata describes the configured folder itself.
		Entry folderEntry = ((Metadata) run("GetMetadata", null)).getEntry();
		assertEquals("DIRECTORY", folderEntry.getType());

		// The permission is written as octal digits and read back as the same string, "640".
		run("SetPermission", null, "fileName=f.txt", "octalPermissions=640");
		Entry file = ((Metadata) run("GetMetadata", null, "fileName=f.txt")).getEntry();
		assertEquals("FILE", file.getType());
		assertEquals("f.txt", file.getName());
		assertEquals("640", file.getPermission());
	}

	@Test
	void requiredParametersAreChecked() {
		// Each row holds the operation, the expected message, and then any extra settings. A blank
		// clientID counts as missing and gives the general message, while "folderPath=" after the
		// default empties that parameter.
		String[][] cases = {
				{"CreateFolder", "The required parameters must be set", "clientID= "},
				{"DeleteFolder", "The 'folderPath' parameter must be set for this operation", "folderPath="},
				{"ReadFile", "The 'fileName' parameter must be set for this operation"},
				{"ConcatenateFiles", "The 'listFilesToConcatenate' parameter must be set for this operation",
						"fileName=all.txt"},
				{"RenameFolder", "The 'renamedObject' parameter must be set for this operation"},
		};
		for (String[] settings : cases) {
			RequiredAdapterParameterException error = assertThrows(RequiredAdapterParameterException.class,
					() -> run(settings[0], null, List.of(settings).subList(2, settings.length).toArray(new String[0])));
			assertEquals(settings[1], error.getMessage());
		}
	}
}
