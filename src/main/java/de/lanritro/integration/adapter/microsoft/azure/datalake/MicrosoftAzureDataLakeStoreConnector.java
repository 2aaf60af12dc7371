/*
 * Exposes Azure Data Lake Storage Gen1 file and folder operations to the adapter framework, each
 * as an annotated public method that reads its settings from one shared configuration bean. Every
 * operation builds a fresh client through getAuthenticatedClient, which checks the credential
 * parameters and creates a client-credentials token provider; no client or token is kept between
 * calls. Paths come from folderPath and fileName through getters that throw
 * RequiredAdapterParameterException when a needed value is blank. Store IOExceptions are wrapped
 * in AdapterExecutionException, and listing and metadata results are copied from DirectoryEntry
 * into the Entry, Entries and Metadata beans.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake;

import com.microsoft.azure.datalake.store.ADLFileInputStream;
import com.microsoft.azure.datalake.store.ADLFileOutputStream;
import com.microsoft.azure.datalake.store.ADLStoreClient;
import com.microsoft.azure.datalake.store.DirectoryEntry;
import com.microsoft.azure.datalake.store.DirectoryEntryType;
import com.microsoft.azure.datalake.store.IfExists;
import com.microsoft.azure.datalake.store.oauth2.AccessTokenProvider;
import com.microsoft.azure.datalake.store.oauth2.ClientCredsTokenProvider;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.BaseAdapter;
import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Entries;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Entry;
import de.lanritro.integration.adapter.microsoft.azure.datalake.beans.Metadata;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
		displayName = "Microsoft Azure Data Lake Gen 1 Storage Connector", 
		category = "Big Data",
		description = "Allows to read and add data to an Azure Data Lake Gen 1 account.",
		version = "1.0.0", 
		configurationBeanClass = MicrosoftAzureDataLakeStoreConfiguration.class)
@AdapterIcon(
		icon16 = "/azureIcons/dataLake/dataLakeStorage-16.png",
		icon24 = "/azureIcons/dataLake/dataLakeStorage-24.png",
		icon32 = "/azureIcons/dataLake/dataLakeStorage-32.png",
		icon48 = "/azureIcons/dataLake/dataLakeStorage-48.png")
public class MicrosoftAzureDataLakeStoreConnector extends BaseAdapter {

	/**
	 * The single bean that getConfigurationBean returns; operations read it anew on each call, so
	 * setter changes apply to the next operation.
	 */
	private MicrosoftAzureDataLakeStoreConfiguration config = new MicrosoftAzureDataLakeStoreConfiguration();

	@Override
	public MicrosoftAzureDataLakeStoreConfiguration getConfigurationBean() {
		return this.config;
	}

	@AdapterOperation(name = "AppendFile")
	public void appendFile(X4Document input) {
		// The whole document is loaded as one byte array and written in a single call;
		// try-with-resources closes the append stream even when the write throws.
		try (ADLFileOutputStream stream = getAuthenticatedClient().getAppendStream(getWholePath())) {
			stream.write(input.getAsByteArray());
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "ConcatenateFiles")
	public void concatenateFiles() {
		try {
			// Example: "/in/a.csv:/in/b.csv" becomes a two-element list of sources merged into
			// folderPath plus fileName. A blank list throws before any request.
			getAuthenticatedClient().concatenateFiles(getWholePath(), Arrays.asList(getListFilesToConcatenate().split(":")));
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "CreateFolder")
	public void createFolder() {
		try {
			// The folder path is normalised first, so "reports" is created as "/reports/".
			getAuthenticatedClient().createDirectory(putSlashAtStartAndEnd(getFolderPath()));
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "DeleteFile")
	public void deleteFile() {
		try {
			getAuthenticatedClient().delete(getWholePath());
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "DeleteFolder")
	public void deleteFolder() {
		try {
			// Uses the recursive delete, so the folder is removed together with everything under
			// it.
			getAuthenticatedClient().deleteRecursive(putSlashAtStartAndEnd(getFolderPath()));
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "EnumerateDirectory")
	public Entries enumerateDirectory() {
		try {
			return getEntriesFromDirectory();
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "GetMetadata")
	public Metadata getMetadata() {
		try {
			// Uses the unnormalised path with an optional file name, so a blank fileName asks for
			// the metadata of the folder itself.
			return getMetadataObject(getAuthenticatedClient().getDirectoryEntry(getWholePathWithOptionalFileName()));
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "ReadFile")
	public X4Document readFile() {
		try (ADLFileInputStream input = getAuthenticatedClient().getReadStream(getWholePath())){
			// The document is built while the stream is still open; the stream is closed only
			// after createX4Document returns.
			return X4DocumentFactory.createX4Document(input, null, null);
		}catch(IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "RenameFile")
	public void renameFile() {
		try {
			renameObject(true);
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "RenameFolder")
	public void renameFolder() {
		try {
			renameObject(false);
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "SetPermission")
	public void setPermission() {
		try {
			// The octal string goes to the store unchanged; the path is built the same way as in
			// GetMetadata, so this can target either a file or a folder.
			getAuthenticatedClient().setPermission(getWholePathWithOptionalFileName(), config.getOctalPermissions());
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}
	
	@AdapterOperation(name = "UploadFile")
	public void uploadFile(X4Document input) {
		try {
			ADLStoreClient client = getAuthenticatedClient();
			String wholeFilePath = getWholePath();
			// The two branches differ only in the IfExists mode they pass to createFile.
			if (config.isOverwrite()) {
				writeInputFile(input, client, wholeFilePath);
			} else {
				writeInputFileAndFailIfExists(input, client, wholeFilePath);
			}
		} catch (IOException e) {
			throw new AdapterExecutionException(e);
		}
	}

	private void writeInputFile(X4Document input, ADLStoreClient client, String wholeFilePath) throws IOException {
		try (ADLFileOutputStream stream = client.createFile(wholeFilePath, IfExists.OVERWRITE)) {
			IOUtils.copy(input.getAsInputStream(), stream);
		}
	}

	private void writeInputFileAndFailIfExists(X4Document input, ADLStoreClient client, String wholeFilePath) throws IOException {
		try (ADLFileOutputStream stream = client.createFile(wholeFilePath, IfExists.FAIL)) {
			IOUtils.copy(input.getAsInputStream(), stream);
		}
	}

	/**
	 * Validates the four credential parameters before building anything, so a missing secret fails
	 * fast without a network call.
	 */
	private ADLStoreClient getAuthenticatedClient() {
		checkRequiredParameters();
		AccessTokenProvider provider = new ClientCredsTokenProvider(config.getAuthEndpoint(),
				this.config.getClientID(), this.config.getClientSecret());
		return ADLStoreClient.createClient(this.config.getAccountName(), provider);
	}

	private Entries getEntriesFromDirectory() throws IOException {
		List<DirectoryEntry> listFilesAndFolders = getListFilesAndFoldersByFolderPath();
		return generateEntryList(listFilesAndFolders);
	}

	/**
	 * Chooses how to list the folder. The recursive flag wins; otherwise the three predicates
	 * below are mutually exclusive. Example: max 100 with a blank startAfter uses the two-argument
	 * overload with the count.
	 */
	private List<DirectoryEntry> getListFilesAndFoldersByFolderPath() throws IOException {
		List<DirectoryEntry> listFilesAndFolders = new ArrayList<>();
		ADLStoreClient client = getAuthenticatedClient();
		// getFolderPath has already thrown on a blank value, so normalising here always produces a
		// path of the form "/x/".
		String folderPath = putSlashAtStartAndEnd(getFolderPath());
		if(this.config.isEntriesRecursively()) {
			getRecursiveListFilesAndFolders(client, listFilesAndFolders, folderPath);
		} else {
			if (maxEntriesAndStartAfterAreSet()) {
				listFilesAndFolders = client.enumerateDirectory(folderPath, this.config.getMaxEntriesToRetrieve(), this.config.getStartAfterPathName());
			} else if (maxEntriesIsSet()) {
				listFilesAndFolders = client.enumerateDirectory(folderPath, this.config.getMaxEntriesToRetrieve());
			} else if (startAfterIsSet()) {
				listFilesAndFolders = client.enumerateDirectory(folderPath, this.config.getStartAfterPathName());
			} else {
				listFilesAndFolders = client.enumerateDirectory(folderPath);
			}
		}
		return listFilesAndFolders;
	}

	/**
	 * Keeps the store's order and maps each entry to one Entry; an empty listing yields an Entries
	 * bean with an empty list.
	 */
	private Entries generateEntryList(List<DirectoryEntry> listFilesAndFolders) {
		List<Entry> entryList = new ArrayList<>();
		Entries entries = new Entries();
		for (DirectoryEntry entry : listFilesAndFolders) {
			entryList.add(getEntryWithMetadataInformation(entry));
		}
		entries.setEntry(entryList);
		return entries;
	}

	private void getRecursiveListFilesAndFolders(ADLStoreClient client, List<DirectoryEntry> listFilesAndFolders,
			String path) throws IOException {
		// Each subfolder is descended into before its own entry is added, so children precede
		// their folder. For /a holding folder /a/b (with file /a/b/f) and file /a/g, the result is
		// /a/b/f, /a/b, /a/g if the store returns b before g.
		for (DirectoryEntry entry : client.enumerateDirectory(path)) {
			// Skips recursing when an entry names the folder being listed, which would otherwise
			// list that folder again without end; nested calls pass fullName without normalising.
			if (entry.type == DirectoryEntryType.DIRECTORY && !path.equals(entry.fullName)) {
				getRecursiveListFilesAndFolders(client, listFilesAndFolders, entry.fullName);
			}
			listFilesAndFolders.add(entry);
		}
	}

	/**
	 * A blank startAfterPathName counts as unset here and in the two predicates below.
	 */
	private boolean maxEntriesAndStartAfterAreSet() {
		return config.getMaxEntriesToRetrieve() != null && !StringUtils.isBlank(this.config.getStartAfterPathName());
	}

	private boolean maxEntriesIsSet() {
		return this.config.getMaxEntriesToRetrieve() != null && StringUtils.isBlank(this.config.getStartAfterPathName());
	}

	private boolean startAfterIsSet() {
		return this.config.getMaxEntriesToRetrieve() == null && !StringUtils.isBlank(this.config.getStartAfterPathName());
	}

	/**
	 * The source is the normalised folder, plus fileName for a file. The destination is used as
	 * given, and the overwrite flag decides whether an existing target may be replaced.
	 */
	private void renameObject(boolean isFile) throws IOException {
		StringBuilder wholeFilePath = new StringBuilder(putSlashAtStartAndEnd(getFolderPath()));
		if(isFile)
			wholeFilePath.append(this.getFileName());
		this.getAuthenticatedClient().rename(wholeFilePath.toString(),
				this.getRenamedObject(), config.isOverwrite());
	}
	
	private Metadata getMetadataObject(DirectoryEntry entry) {
		Metadata metadata = new Metadata();
		metadata.setEntry(getEntryWithMetadataInformation(entry));
		return metadata;
	}

	/**
	 * Copies the listing fields one to one; the type enum is stored by name, and both times are
	 * turned into text with String.valueOf.
	 */
	private Entry getEntryWithMetadataInformation(DirectoryEntry entry) {
		Entry entryObject = new Entry();
		entryObject.setType(entry.type.name());
		entryObject.setFullName(entry.fullName);
		entryObject.setName(entry.name);
		entryObject.setPermission(entry.permission);
		entryObject.setUser(entry.user);
		entryObject.setGroup(entry.group);
		entryObject.setLastModifiedTime(String.valueOf(entry.lastModifiedTime));
		entryObject.setLastAccessTime(String.valueOf(entry.lastAccessTime));
		return entryObject;
	}

	/**
	 * Both parts are required. Example: "data" and "x.csv" give "/data/x.csv".
	 */
	private String getWholePath() {
		return putSlashAtStartAndEnd(getFolderPath()) + this.getFileName();
	}
	
	/**
	 * The folder is not normalised. Example: "/data/" with "x.csv" gives "/data/x.csv", and a
	 * blank fileName leaves "/data/".
	 */
	private String getWholePathWithOptionalFileName() {
		StringBuilder fullPath = new StringBuilder(getFolderPath());
		if(!StringUtils.isBlank(this.config.getFileName()))
			fullPath.append(this.config.getFileName());
		return fullPath.toString();
	}

	/**
	 * This and the three getters below return the configured value only when it is not blank;
	 * otherwise they throw a RequiredAdapterParameterException that names the parameter.
	 */
	private String getFolderPath() {
		if (StringUtils.isBlank(this.config.getFolderPath()))
			throw new RequiredAdapterParameterException("The 'folderPath' parameter must be set for this operation");
		return this.config.getFolderPath();
	}

	private String getFileName() {
		if (StringUtils.isBlank(this.config.getFileName()))
			throw new RequiredAdapterParameterException("The 'fileName' parameter must be set for this operation");
		return this.config.getFileName();
	}
	
	private String getListFilesToConcatenate() {
		if (StringUtils.isBlank(this.config.getListFilesToConcatenate()))
			throw new RequiredAdapterParameterException("The 'listFilesToConcatenate' parameter must be set for this operation");
		return this.config.getListFilesToConcatenate();
	}
	
	private String getRenamedObject() {
		if (StringUtils.isBlank(this.config.getRenamedObject()))
			throw new RequiredAdapterParameterException("The 'renamedObject' parameter must be set for this operation");
		return this.config.getRenamedObject();
	}

	/**
	 * A blank path is returned unchanged; otherwise "a/b" becomes "/a/b/", and a path that already
	 * has both slashes stays the same.
	 */
	private String putSlashAtStartAndEnd(String path) {
		if (!StringUtils.isBlank(path)) {
			path = StringUtils.appendIfMissing(path, "/");
			path = StringUtils.prependIfMissing(path, "/");
		}
		return path;
	}

	/**
	 * One combined check, so the message does not say which of the four credential values is
	 * blank.
	 */
	private void checkRequiredParameters() {
		if (StringUtils.isBlank(this.config.getAccountName()) || StringUtils.isBlank(this.config.getAuthEndpoint())
				|| StringUtils.isBlank(this.config.getClientID()) || StringUtils.isBlank(this.config.getClientSecret())) {
			throw new RequiredAdapterParameterException("The required parameters must be set");
		}
	}
	
}
