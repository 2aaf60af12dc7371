/*
 * Holds the adapter parameters that the Data Lake connector reads at call time for each operation.
 * Four credential and account values are checked before any client is built; the rest are path and
 * per-operation settings. The annotations describe each field to the adapter framework by display
 * name, data type and whether it is optional. The setters store values as given, without trimming
 * or validation, so the connector does its own blank checks and path normalising whenever it reads
 * a value.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class MicrosoftAzureDataLakeStoreConfiguration {

	/**
	 * Together with clientID and clientSecret this feeds the client-credentials token provider; if
	 * any of the three or accountName is blank, every operation fails before contacting the store.
	 */
	@AdapterParameter(displayName = "authEndpoint", dataType = AdapterParameterDataType.STRING, description = "The OAuth 2.0 token endpoint associated with the user's directory (obtain from Active Directory configuration", optional = false)
	private String authEndpoint;

	@AdapterParameter(displayName = "clientID", dataType = AdapterParameterDataType.STRING, description = "The client ID (GUID) of the client web app obtained from Azure Active Directory configuration", optional = false)
	private String clientID;

	/**
	 * Declared with the PASSWORD data type rather than STRING, but the connector passes it to the
	 * token provider unchanged.
	 */
	@AdapterParameter(displayName = "clientSecret", dataType = AdapterParameterDataType.PASSWORD, description = "The secret key of the client web app", optional = false)
	private String clientSecret;
	
	/**
	 * Passed directly to ADLStoreClient.createClient as the account to connect to, so the full
	 * domain name is expected rather than the short account name.
	 */
	@AdapterParameter(displayName = "accountName", dataType = AdapterParameterDataType.STRING, description = "The Data Lake Storage account name (the fully qualified domain name (FQDN) of the account, not just the account name, e.g: youraccountname.azuredatalakestore.net)", optional = false)
	private String accountName;

	/**
	 * Optional at this level, but every file operation reads it through a getter that throws when
	 * it is blank; GetMetadata and SetPermission append it only when it is present.
	 */
	@AdapterParameter(displayName = "fileName", dataType = AdapterParameterDataType.STRING, description = "Name of the file", optional = true)
	private String fileName;
	
	/**
	 * Most operations add a missing leading and trailing slash, so "data/in" becomes "/data/in/".
	 * GetMetadata and SetPermission use the value exactly as entered, so there the slashes matter:
	 * "/data" with fileName "a.csv" gives "/dataa.csv".
	 */
	@AdapterParameter(displayName = "folderPath", dataType = AdapterParameterDataType.STRING, description = "Path of the folder. Start and end with a Slash '/'", optional = true)
	private String folderPath;

	/**
	 * A primitive, so it is false unless set. It chooses between IfExists.OVERWRITE and
	 * IfExists.FAIL for UploadFile and is passed as the overwrite flag to both rename operations.
	 */
	@AdapterParameter(displayName = "overwrite", dataType = AdapterParameterDataType.BOOLEAN, description = "Flag to overwrite existing files", optional = true)
	private boolean overwrite;
	
	/**
	 * Split on ':' without trimming, so "/in/a.csv:/in/b.csv" yields two source paths; the
	 * concatenated result goes to folderPath plus fileName.
	 */
	@AdapterParameter(displayName = "listFilesToConcatenate", dataType = AdapterParameterDataType.STRING, description = "Full pathnames of the files to concatenate (separate by colon)", optional = true)
	private String listFilesToConcatenate;
	
	/**
	 * Used as the rename destination exactly as given, with no slash normalising.
	 */
	@AdapterParameter(displayName = "renamedObject", dataType = AdapterParameterDataType.STRING, description = "New pathname of the file/directory which is going to be renamed", optional = true)
	private String renamedObject;
	
	/**
	 * Passed to the store as the same string, with no parsing or range check here.
	 */
	@AdapterParameter(displayName = "octalPermissions", dataType = AdapterParameterDataType.STRING, description = "The permissions to set, in unix octal form. For example, '770'", optional = true)
	private String octalPermissions;
	
	/**
	 * A boxed Integer, so null means unset. Together with a blank or non-blank startAfterPathName,
	 * it selects one of four enumerateDirectory overloads.
	 */
	@AdapterParameter(displayName = "maxEntriesToRetrieve", dataType = AdapterParameterDataType.INTEGER, description = "Maximum number of entries to retrieve. Note that server can limit the number of entries retrieved to a number smaller than the number specified (for EnumerateDirectory operation)", optional = true)
	private Integer maxEntriesToRetrieve;
	
	@AdapterParameter(displayName = "startAfterPathName", dataType = AdapterParameterDataType.STRING, description = "The file/directory name after which to begin enumeration (for EnumerateDirectory operation)", optional = true)
	private String startAfterPathName;
	
	/**
	 * When true, the listing walks every subfolder through unbounded enumerate calls and the two
	 * paging parameters above are not read.
	 */
	@AdapterParameter(displayName = "entriesRecursively", dataType = AdapterParameterDataType.BOOLEAN, description = "Extract all the entries recursively (for EnumerateDirectory operation)"
			+ "If it is checked, the maxEntriesToRetrieve and startAfterPathName parameters are ignored", optional = true)
	private boolean entriesRecursively;

	public String getAuthEndpoint() {
		return authEndpoint;
	}

	public void setAuthEndpoint(String authEndpoint) {
		this.authEndpoint = authEndpoint;
	}

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getAccountName() {
		return accountName;
	}

	public void setAccountName(String accountName) {
		this.accountName = accountName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public boolean isOverwrite() {
		return overwrite;
	}

	public void setOverwrite(boolean overwrite) {
		this.overwrite = overwrite;
	}

	public String getListFilesToConcatenate() {
		return listFilesToConcatenate;
	}

	public void setListFilesToConcatenate(String listFilesToConcatenate) {
		this.listFilesToConcatenate = listFilesToConcatenate;
	}

	public String getRenamedObject() {
		return renamedObject;
	}

	public void setRenamedObject(String renamedObject) {
		this.renamedObject = renamedObject;
	}

	public String getOctalPermissions() {
		return octalPermissions;
	}

	public void setOctalPermissions(String octalPermissions) {
		this.octalPermissions = octalPermissions;
	}

	public Integer getMaxEntriesToRetrieve() {
		return maxEntriesToRetrieve;
	}

	public void setMaxEntriesToRetrieve(Integer maxEntriesToRetrieve) {
		this.maxEntriesToRetrieve = maxEntriesToRetrieve;
	}

	public String getStartAfterPathName() {
		return startAfterPathName;
	}

	public void setStartAfterPathName(String startAfterPathName) {
		this.startAfterPathName = startAfterPathName;
	}

	public boolean isEntriesRecursively() {
		return entriesRecursively;
	}

	public void setEntriesRecursively(boolean entriesRecursively) {
		this.entriesRecursively = entriesRecursively;
	}
	
}
