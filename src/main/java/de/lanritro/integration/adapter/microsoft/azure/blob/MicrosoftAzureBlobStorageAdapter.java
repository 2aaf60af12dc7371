/*
 * Exposes cloud blob storage work as adapter operations. These cover listing, uploading,
 * appending, downloading and deleting blobs and containers, plus renaming, moving and deleting
 * virtual directories. Most public operations first check the ConfigurationBean fields, then build
 * a fresh blob client from the account name and key and hand off to a private worker. Results come
 * back as dom4j documents wrapped in X4Document. Failures log the message, mark the shared Status
 * as error and return the input unchanged. Directory operations walk the listing under a source
 * prefix recursively. They copy each blob to its new name as an append blob, delete the original,
 * and record every blob they handle in the output. init must run before any operation that updates
 * status, because status is only assigned there.
 */
package de.lanritro.integration.adapter.microsoft.azure.blob;

import static com.google.common.base.Strings.isNullOrEmpty;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.blob.BlobContainerPublicAccessType;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudAppendBlob;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps two pieces of state across calls: config, which is filled through the setters of the bean
 * returned by getConfigurationBean and read by the operations, and status, which is assigned in
 * init and updated by the operations.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "Microsoft Azure Blob Storage Connector", category = "Cloud",
        description = "Microsoft managed service providing cloud blob storage", configurationBeanClass =
        MicrosoftAzureBlobStorageAdapter.ConfigurationBean.class, version = "1.0.0")
@AdapterIcon(
        icon16 = "/azureIcons/blogStorage/blobStorage-16.png",
        icon24 = "/azureIcons/blogStorage/blobStorage-24.png",
        icon32 = "/azureIcons/blogStorage/blobStorage-32.png",
        icon48 = "/azureIcons/blogStorage/blobStorage-48.png")
public class MicrosoftAzureBlobStorageAdapter implements Adapter {
  private static final Logger LOGGER = LoggerFactory.getLogger(MicrosoftAzureBlobStorageAdapter.class);

  /**
   * Assigned only by init. If an operation calls setError or setStatus on it before init has run,
   * a NullPointerException is thrown.
   */
  private Status status;

  /**
   * Created once for the adapter's lifetime. getConfigurationBean returns this same object, so any
   * setter called on it changes what every later operation reads.
   */
  private final ConfigurationBean config = new ConfigurationBean();

  /**
   * Element and attribute names used in the XML documents returned by Search, Upload and the
   * directory operations.
   */
  private static final String UPLOAD_BLOB_ELEMENT = "UploadBlob";
  private static final String LIST_BLOBS_ELEMENT = "ListBlobs";
  private static final String CONTAINER_ELEMENT = "Container";
  private static final String NAME_ATTRIBUTE_ELEMENT = "name";
  private static final String NEW_NAME_ATTRIBUTE_ELEMENT = "newName";
  private static final String DIRECTORY_ATTRIBUTE_ELEMENT = "sourceDirectory";
  private static final String TARGET_DIRECTORY_ATTRIBUTE_ELEMENT = "targetDirectory";
  private static final String BLOB_ELEMENT = "Blob";
  /**
   * These action names serve as switch keys in treatBlobDirectoryOperations and also as the root
   * element name of the directory output document.
   */
  private static final String DELETE_DIRECTORY_ACTION = "DeleteDirectory";
  private static final String MOVE_DIRECTORY_ACTION = "MoveDirectory";
  private static final String UPDATE_DIRECTORY_ACTION = "UpdateDirectory";
  private static final String MOVE_BLOB_DIRECTORY_ACTION = "MoveBlobDirectory";
  /**
   * File locations starting with either prefix are opened as URL streams instead of being read as
   * local file paths.
   */
  private static final String XSTORE_PATH = "xstore:/";
  private static final String X4DB_PATH = "x4db:/";

  /**
   * Error texts passed to setErrorStatusAndDocumentError. They only reach the log and never appear
   * in a returned document.
   */
  private static final String INVALID_DIRECTORY_NAME = "Source Directory name and Target Directory name " +
                                                       "must not start with '/' and must end with '/'";
  private static final String VALIDATION_DIRECTORY = "Container name, Source Directory name and Target Directory name " +
                                                     "(not needed for Delete) are required for directory operations";
  private static final String VALIDATION_MOVE_BLOB_DIRECTORY = "Container name, Source Directory name, " +
                                                               "Target Directory name and Blob name are required " +
                                                               "for Move Blob operation";
  private static final String VALIDATION_DIRECTORY_DELETE = "Container name and Source Directory are required for " +
                                                            "Delete operation. Source Directory name must not start " +
                                                            "with '/' and must end with '/'";
  private static final String RULES_BLOB_NAME = "The Blob name must follow the names of the rules. It must not end " +
                                                "with '/' or '.' and must not start with '/'";
  private static final String BLOB_EXISTS_NEW_DIRECTORY = "The blob already exists in the target directory: ";
  private static final String SAME_SOURCE_TARGET_DIRECTORY_NAME = "Source and Target Directory names must be different";

  /**
   * Lists every container whose name starts with containerName and, inside each one, the blobs
   * whose names start with blobName. No fields are validated here, because both values act only as
   * listing prefixes.
   */
  @AdapterOperation(name = "Search")
  public X4Document doSearch(X4Document input) {
    CloudBlobClient blobClient = null;

    try {
      blobClient = getBlobClient();

      Document doc = createOutputListBlobsDocument(blobClient);

      return X4DocumentFactory.createX4Document(doc);
    } catch (InvalidKeyException | URISyntaxException | StorageException e) {
      // On failure the caller gets its own input back, so success and failure can only be told
      // apart through status.
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  /**
   * Checks run in a fixed order: both names are present, then some content is available, then the
   * blob name rules hold. validateNameRules must come after the presence check because it
   * dereferences blobName.
   */
  @AdapterOperation(name = "Append")
  public X4Document doAppend(X4Document input) {
    if (validateParams()) {
      return setErrorStatusAndDocumentError("Container name and blob name are required for Append operation", input);
    }

    // A configured fileLocation takes priority over the input document, so an empty input is
    // accepted when a location is set.
    if (!isInformedfileLocation() && isEmptyInput(input)) {
      return setErrorStatusAndDocumentError("Input must not be empty", input);
    }

    if (validateNameRules()) {
      return setErrorStatusAndDocumentError(RULES_BLOB_NAME, input);
    }

    return appendBlob(input);
  }

  /**
   * Runs the same checks as Append. An existing blob is only replaced when overwrite is true.
   */
  @AdapterOperation(name = "Upload")
  public X4Document doUpload(X4Document input) {
    if (validateParams()) {
      return setErrorStatusAndDocumentError("Container name and blob name are required for Upload operation", input);
    }

    if (!isInformedfileLocation() && isEmptyInput(input)) {
      return setErrorStatusAndDocumentError("Input must not be empty.", input);
    }

    if (validateNameRules()) {
      return setErrorStatusAndDocumentError(RULES_BLOB_NAME, input);
    }

    return uploadBlob(input);
  }

  /**
   * Only a blob name ending in '/' is rejected here; the other name rules are not applied to
   * downloads.
   */
  @AdapterOperation(name = "Download")
  public X4Document doDownload(X4Document input) {
    if (validateParams()) {
      return setErrorStatusAndDocumentError("Container name and blob name are required for Download operation", input);
    }

    if (config.blobName.endsWith("/")) {
      return setErrorStatusAndDocumentError("Blob name must not be a virtual directory", input);
    }

    return downloadBlob(input);
  }

  /**
   * An empty blobName deletes the whole container. Otherwise only the named blob inside it is
   * deleted.
   */
  @AdapterOperation(name = "Delete")
  public X4Document doDelete(X4Document input) {
    if (isNullOrEmpty(config.containerName)) {
      return setErrorStatusAndDocumentError("Container name is required for Delete operation", input);
    }

    // blobName is optional here, so it is checked for null before endsWith is called.
    if (!isNullOrEmpty(config.blobName) && config.blobName.endsWith("/")) {
      return setErrorStatusAndDocumentError("Blob name must not be a virtual directory", input);
    }

    return deleteElement(input);
  }

  /**
   * Renames a virtual directory by replacing the source prefix of each blob with the target
   * prefix. Unlike MoveDirectory, '/' is rejected here, because invalidDirectoryName fails any
   * name that starts with '/'.
   */
  @AdapterOperation(name = "UpdateDirectory")
  public X4Document doUpdateDirectory(X4Document input) throws IOException {
    if (validateParamsForMoveAndUpdateDirectoryOperations()) {
      return setErrorStatusAndDocumentError(VALIDATION_DIRECTORY, input);
    }

    if (invalidDirectoryName()) {
      return setErrorStatusAndDocumentError(INVALID_DIRECTORY_NAME, input);
    }

    if (sameSourceAndTargetDirectory()) {
      return setErrorStatusAndDocumentError(SAME_SOURCE_TARGET_DIRECTORY_NAME, input);
    }

    return directoriesOperation(input, UPDATE_DIRECTORY_ACTION);
  }

  /**
   * Works like UpdateDirectory but accepts '/' on either side to stand for the container root. The
   * target directory must also already exist, which directoryOperationAndCreateDocument checks.
   */
  @AdapterOperation(name = "MoveDirectory")
  public X4Document doMoveDirectory(X4Document input) throws IOException {
    if (validateParamsForMoveAndUpdateDirectoryOperations()) {
      return setErrorStatusAndDocumentError(VALIDATION_DIRECTORY, input);
    }

    if (invalidDirectoryNameForMoveDirectoryOperations()) {
      return setErrorStatusAndDocumentError(INVALID_DIRECTORY_NAME, input);
    }

    if (sameSourceAndTargetDirectory()) {
      return setErrorStatusAndDocumentError(SAME_SOURCE_TARGET_DIRECTORY_NAME, input);
    }

    return directoriesOperation(input, MOVE_DIRECTORY_ACTION);
  }

  /**
   * Moves the single blob named blobName from the source directory to the target directory and
   * keeps its name. Example: source 'a/', target 'b/' and blob 'x.txt' move 'a/x.txt' to
   * 'b/x.txt'.
   */
  @AdapterOperation(name = "MoveBlobDirectory")
  public X4Document doMoveBlobDirectory(X4Document input) throws IOException {
    if (validateParamsForMoveBlobDirectoryOperation()) {
      return setErrorStatusAndDocumentError(VALIDATION_MOVE_BLOB_DIRECTORY, input);
    }

    if (invalidDirectoryNameForMoveDirectoryOperations()) {
      return setErrorStatusAndDocumentError(INVALID_DIRECTORY_NAME, input);
    }

    if (sameSourceAndTargetDirectory()) {
      return setErrorStatusAndDocumentError(SAME_SOURCE_TARGET_DIRECTORY_NAME, input);
    }

    if (validateNameRules()) {
      return setErrorStatusAndDocumentError(RULES_BLOB_NAME, input);
    }

    return directoriesOperation(input, MOVE_BLOB_DIRECTORY_ACTION);
  }

  /**
   * Deletes every blob under sourceDirectoryName. targetDirectoryName is ignored, and the single
   * validation call also applies the slash rules.
   */
  @AdapterOperation(name = "DeleteDirectory")
  public X4Document doDeleteDirectory(X4Document input) throws IOException {
    if (validateParamsForDeleteDirectoryOperation()) {
      return setErrorStatusAndDocumentError(VALIDATION_DIRECTORY_DELETE, input);
    }

    return directoriesOperation(input, DELETE_DIRECTORY_ACTION);
  }

  /**
   * Builds a container reference without checking that the container exists. The choice between
   * deleting the container and deleting a blob depends only on whether blobName is empty.
   */
  private X4Document deleteElement(X4Document input) {
    CloudBlobClient blobClient = null;

    try {
      blobClient = getBlobClient();

      CloudBlobContainer container = blobClient.getContainerReference(config.containerName);

      if (isNullOrEmpty(config.blobName)) {
        return deleteContainer(container, input);
      }

      return deleteBlob(container, input);
    } catch (InvalidKeyException | URISyntaxException | StorageException e) {
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  /**
   * Creates the container when needed, then writes through an append blob reference. If the blob
   * exists and overwrite is false, nothing is written and the input is returned without touching
   * status. On success the method returns null.
   */
  private X4Document appendBlob(X4Document input) {
    CloudBlobClient blobClient = null;
    CloudBlobContainer container = null;
    CloudAppendBlob blob = null;

    try {
      blobClient = getBlobClient();
      container = getOrCreateContainer(blobClient);
      blob = container.getAppendBlobReference(config.blobName);

      if (blob.exists() && !config.overwrite) {
        writeInfoLog("Blob not append because there is already other blog with the same name: " + config.blobName);

        return input;
      }

      appendFileOrInput(input, blob);

      writeInfoLog("Append operation successful" + config.blobName);

      return null;
    } catch (InvalidKeyException | URISyntaxException | StorageException | IOException e) {
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  private void writeInfoLog(String message) {
    if (LOGGER.isInfoEnabled()) {
      LOGGER.info(message);
    }
  }

  /**
   * Creates the container when needed and uploads the whole stream as the blob's content. The
   * result has the form UploadBlob with one Blob child whose text is the blob URI.
   */
  private X4Document uploadBlob(X4Document input) {
    CloudBlobClient blobClient = null;
    CloudBlobContainer container = null;
    CloudAppendBlob blob = null;

    try {
      blobClient = getBlobClient();
      container = getOrCreateContainer(blobClient);
      blob = container.getAppendBlobReference(config.blobName);

      if (blob.exists() && !config.overwrite) {
        writeInfoLog("Blob not uploaded because there is already other blog with the same name: " + config.blobName);

        return input;
      }

      uploadFileOrInput(input, blob);

      return X4DocumentFactory.createX4Document(createOutputUploadDocument(BLOB_ELEMENT, blob.getUri().toString()));
    } catch (InvalidKeyException | URISyntaxException | StorageException | IOException e) {
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  /**
   * Reads the blob only when both the container and the blob exist. If either is missing, status
   * is set to 0 and the input is returned without an error.
   */
  private X4Document downloadBlob(X4Document input) {
    CloudBlobClient blobClient = null;

    try {
      blobClient = getBlobClient();

      CloudBlobContainer container = blobClient.getContainerReference(config.containerName);
      if (container.exists()) {
        CloudAppendBlob appendBlob = container.getAppendBlobReference(config.blobName);

        if (appendBlob.exists()) {
          return downloadBlob(appendBlob);
        }
      }

      writeInfoLog("No blobs found for container: " + config.containerName + " and blob: " + config.blobName);
      status.setStatus(0);

      return input;
    } catch (InvalidKeyException | URISyntaxException | StorageException | IOException e) {
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  /**
   * A missing blob is not treated as an error: status is set to 0, an info line is logged, and
   * null is returned whether or not anything was deleted.
   */
  private X4Document deleteBlob(CloudBlobContainer container, X4Document input) throws URISyntaxException,
                                                                                       StorageException {
    CloudAppendBlob blob = container.getAppendBlobReference(config.blobName);

    if (!blob.deleteIfExists()) {
      status.setStatus(0);
      writeInfoLog("Blob not found: " + config.blobName);
    }

    return null;
  }

  /**
   * Mirrors deleteBlob for the whole container, except that the input document is returned.
   */
  private X4Document deleteContainer(CloudBlobContainer container, X4Document input) throws StorageException {
    if (!container.deleteIfExists()) {
      status.setStatus(0);
      writeInfoLog("Container not found: " + config.containerName);
    }

    return input;
  }

  /**
   * Parses a new account from the current config on every call, so changes to the name or key take
   * effect on the next operation. Parse failures surface as the declared checked exceptions, which
   * callers turn into error status.
   */
  private CloudBlobClient getBlobClient() throws URISyntaxException, InvalidKeyException {
    CloudStorageAccount storageAccount = CloudStorageAccount.parse(generateStorageConnectionString());

    return storageAccount.createCloudBlobClient();
  }

  /**
   * Creates the container with public access switched off only when it is missing. An existing
   * container keeps its current settings.
   */
  private CloudBlobContainer getOrCreateContainer(CloudBlobClient blobClient) throws URISyntaxException,
                                                                                    StorageException {
    CloudBlobContainer container = blobClient.getContainerReference(config.containerName);
    container.createIfNotExists(BlobContainerPublicAccessType.OFF, new BlobRequestOptions(),
        new OperationContext());

    return container;
  }

  /**
   * Locations carrying one of the two prefixes are read as URL streams; any other non-empty
   * location is passed on as a local file path. A length of -1 tells the storage library that the
   * stream length is unknown.
   */
  private void uploadFileOrInput(X4Document input, CloudAppendBlob blob) throws StorageException, IOException {
    if (isInformedfileLocation()) {
      if (!config.fileLocation.startsWith(X4DB_PATH) && !config.fileLocation.startsWith(XSTORE_PATH)) {
        blob.uploadFromFile(config.fileLocation);
      } else {
        try(InputStream inputStream = new URL(config.fileLocation).openStream()) {
          blob.upload(inputStream, -1);
        }
      }
    } else {
      try (InputStream inputStream = input.getAsInputStream()) {
        blob.upload(inputStream, -1);
      }
    }
  }

  /**
   * Uses the same source choice as uploadFileOrInput, but adds the content to the end of the blob
   * instead of replacing it.
   */
  private void appendFileOrInput(X4Document input, CloudAppendBlob blob) throws StorageException, IOException {
    if (isInformedfileLocation()) {
      if (!config.fileLocation.startsWith(X4DB_PATH) && !config.fileLocation.startsWith(XSTORE_PATH)) {
        blob.appendFromFile(config.fileLocation);
      } else {
        try(InputStream inputStream = new URL(config.fileLocation).openStream()) {
          blob.append(inputStream, -1);
        }
      }
    } else {
      try (InputStream inputStream = input.getAsInputStream()) {
        blob.append(inputStream, -1);
      }
    }
  }

  private boolean isInformedfileLocation() {
    return !isNullOrEmpty(config.fileLocation);
  }

  /**
   * Result shape: a root UploadBlob element with one child named by element, holding text.
   */
  private Document createOutputUploadDocument(String element, String text) {
    Document doc = DocumentFactory.getInstance().createDocument();
    Element returnElement = DocumentFactory.getInstance().createElement(UPLOAD_BLOB_ELEMENT);
    returnElement.addElement(element).setText(text);
    doc.add(returnElement);

    return doc;
  }

  /**
   * Produces a ListBlobs root with one Container element per listed container. Each holds a flat
   * list of Blob elements, because treatBlobDirectory flattens virtual directories. Example:
   * container 'c' holding 'a.txt' and 'd/b.txt' yields two Blob children under its Container
   * element.
   */
  private Document createOutputListBlobsDocument(CloudBlobClient blobClient) throws StorageException,
                                                                                    URISyntaxException {
    Document doc = DocumentFactory.getInstance().createDocument();
    Element rootElement = DocumentFactory.getInstance().createElement(LIST_BLOBS_ELEMENT);

    for (CloudBlobContainer container : blobClient.listContainers(config.containerName)) {
      Element containerElement = rootElement.addElement(CONTAINER_ELEMENT)
                            .addAttribute(NAME_ATTRIBUTE_ELEMENT, container.getName());

      for (ListBlobItem blob : container.listBlobs(config.blobName)) {
        treatBlobDirectory(blob, containerElement);
      }
    }

    doc.add(rootElement);

    return doc;
  }

  /**
   * Recurses into every virtual directory. Any item whose class is not exactly CloudBlobDirectory
   * is cast to CloudBlob and written out.
   */
  private void treatBlobDirectory(ListBlobItem blob, Element containerElement) throws StorageException,
                                                                                      URISyntaxException {
    if (!CloudBlobDirectory.class.equals(blob.getClass())) {
      createElementBlob((CloudBlob) blob, containerElement);
    } else {
      for (ListBlobItem itemBlob : ((CloudBlobDirectory) blob).listBlobs()) {
        treatBlobDirectory(itemBlob, containerElement);
      }
    }
  }


  /**
   * Like every validate method in this class, it returns true when the check fails.
   */
  private boolean validateParams() {
    return isNullOrEmpty(config.containerName) || isNullOrEmpty(config.blobName);
  }

  private boolean validateParamsForMoveAndUpdateDirectoryOperations() {
    return isNullOrEmpty(config.containerName) || isNullOrEmpty(config.sourceDirectoryName) ||
           isNullOrEmpty(config.targetDirectoryName);
  }

  /**
   * Also applies the slash rules to the source, because DeleteDirectory skips
   * invalidDirectoryName. The null check comes first, so endsWith and startsWith never see null.
   */
  private boolean validateParamsForDeleteDirectoryOperation() {
    return isNullOrEmpty(config.containerName) || isNullOrEmpty(config.sourceDirectoryName) ||
           !config.sourceDirectoryName.endsWith("/") || config.sourceDirectoryName.startsWith("/");
  }

  /**
   * Example: 'a/' and 'b/' pass, while 'a' or '/a/' on either side fails. Callers check presence
   * first, so both names are non-null here.
   */
  private boolean invalidDirectoryName() {
    return !config.sourceDirectoryName.endsWith("/") || !config.targetDirectoryName.endsWith("/") ||
           config.sourceDirectoryName.startsWith("/") || config.targetDirectoryName.startsWith("/");
  }

  /**
   * Reports a failure only when the names break the rules and neither name is exactly '/'.
   * Example: source '/' with target 'b/' passes, standing for a move out of the container root.
   */
  private boolean invalidDirectoryNameForMoveDirectoryOperations() {
    return invalidDirectoryName() && !"/".equals(config.sourceDirectoryName) && !"/".equals(config.targetDirectoryName);
  }

  /**
   * Uses an exact, case-sensitive string comparison, so 'a/' and 'A/' count as different
   * directories.
   */
  private boolean sameSourceAndTargetDirectory() {
    return config.sourceDirectoryName.equals(config.targetDirectoryName);
  }

  private boolean validateParamsForMoveBlobDirectoryOperation() {
    return isNullOrEmpty(config.containerName) || isNullOrEmpty(config.sourceDirectoryName) ||
           isNullOrEmpty(config.targetDirectoryName) ||isNullOrEmpty(config.blobName);
  }

  /**
   * Example: 'x.txt' passes, while 'x.', 'x/' and '/x' fail. Callers check that blobName is
   * present first, so it is non-null here.
   */
  private boolean validateNameRules() {
    return config.blobName.endsWith("/") || config.blobName.endsWith(".") || config.blobName.startsWith("/");
  }

  /**
   * Loads the whole blob into memory and wraps it together with the blob's stored content type,
   * labelled as UTF-8.
   */
  private X4Document downloadBlob(CloudAppendBlob appendBlob) throws StorageException, IOException {
    try (InputStream inputStream = appendBlob.openInputStream()){
      byte[] buffer = IOUtils.toByteArray(inputStream);
      String mimeType = appendBlob.getProperties().getContentType();

      appendBlob.downloadToByteArray(buffer,0);

      return X4DocumentFactory.createX4Document(buffer, StandardCharsets.UTF_8.name(), mimeType);
    }
  }

  /**
   * The Blob element carries the full URI as its text and the blob name, including any directory
   * prefix, as its name attribute.
   */
  private void createElementBlob(CloudBlob blob, Element containerElement) {
    Element elementBlob = containerElement.addElement(BLOB_ELEMENT);
    elementBlob.setText(blob.getUri().toString());
    elementBlob.addAttribute(NAME_ATTRIBUTE_ELEMENT, blob.getName());
  }

  /**
   * Fails with error status when the container is missing, because directory operations never
   * create containers. IOException from copying is not caught here and reaches the caller.
   */
  private X4Document directoriesOperation(X4Document input, String operation) throws IOException {
    try {
      CloudBlobClient blobClient = getBlobClient();
      CloudBlobContainer container = blobClient.getContainerReference(config.containerName);

      if (!container.exists()) {
        return setErrorStatusAndDocumentError("Container not found", input);
      }

      return directoryOperationAndCreateDocument(container, operation);
    } catch (InvalidKeyException | URISyntaxException | StorageException e) {
      return setErrorStatusAndDocumentError(e.getMessage(), input);
    }
  }

  /**
   * The root element is named after the action and carries sourceDirectory and targetDirectory
   * attributes; targetDirectory stays empty for deletes. Each blob that is processed adds a Blob
   * child with name and newName attributes.
   */
  private X4Document directoryOperationAndCreateDocument(CloudBlobContainer container, String operation) throws StorageException,
      URISyntaxException, IOException {
    String targetDirectoryName = "";

    if (!DELETE_DIRECTORY_ACTION.equals(operation)) {
      targetDirectoryName = config.targetDirectoryName;
    }

    Document doc = DocumentFactory.getInstance().createDocument();
    Element rootElement = createRootElementDirectories(operation, targetDirectoryName);

    // A failed precondition is reported as text on the root element rather than as an error
    // status.
    if (notExistsTargetDirectoryForMoveOperation(container, operation)) {
      rootElement.addText("Target Directory not found for Move operation");
    } else if (MOVE_BLOB_DIRECTORY_ACTION.equals(operation)) {
      moveBlobBetweenDirectories(container, rootElement);
    } else {
      // A source of '/' becomes an empty prefix, so the listing starts at the container root.
      for (ListBlobItem blob : container.listBlobs(treatEmptySourceDirectory())) {
        treatBlobDirectoryOperations(blob, container, rootElement, operation);
      }
    }

    // isTextOnly is also true for a root with no content. Status is therefore set to 0 both when a
    // message was added and when no blob was processed, for example when every copy was skipped
    // because overwrite was false.
    if (rootElement.isTextOnly()) {
      status.setStatus(0);
    }

    doc.add(rootElement);

    return X4DocumentFactory.createX4Document(doc);
  }

  /**
   * Only the two move actions require an existing target. '/' always counts as existing; any other
   * target exists when at least one blob is listed under that prefix.
   */
  private boolean notExistsTargetDirectoryForMoveOperation(CloudBlobContainer container, String operation) {
    return (MOVE_DIRECTORY_ACTION.equals(operation) || MOVE_BLOB_DIRECTORY_ACTION.equals(operation)) &&
           !config.targetDirectoryName.equals("/") &&
           !container.listBlobs(config.targetDirectoryName).iterator().hasNext();
  }

  /**
   * The default branch handles DeleteDirectory. MoveBlobDirectory never reaches this method,
   * because directoryOperationAndCreateDocument routes it elsewhere.
   */
  private void treatBlobDirectoryOperations(ListBlobItem blob, CloudBlobContainer container, Element rootElement,
                                            String operation) throws StorageException, URISyntaxException, IOException {
    // Anything whose class is not exactly CloudBlobDirectory is cast to CloudBlob. Virtual
    // directories are descended recursively, except the target when it lies under the source, so
    // every blob under the source prefix is handled once.
    if (!CloudBlobDirectory.class.equals(blob.getClass())) {
      switch (operation) {
        case UPDATE_DIRECTORY_ACTION:
          updateDirectory((CloudBlob) blob, container, rootElement);
          break;
        case MOVE_DIRECTORY_ACTION:
          moveDirectory((CloudBlob)blob, container, rootElement);
          break;
        default:
          deleteDirectory((CloudBlob)blob, rootElement);
          break;
      }
    } else if (DELETE_DIRECTORY_ACTION.equals(operation) ||
               !((CloudBlobDirectory) blob).getPrefix().equals(config.targetDirectoryName)) {
      // Example: with source 'a/' and target 'a/b/', listing 'a/' yields the directory 'a/b/',
      // which is not entered unless the action is a delete.
      for (ListBlobItem itemBlob : ((CloudBlobDirectory) blob).listBlobs()) {
        treatBlobDirectoryOperations(itemBlob, container, rootElement, operation);
      }
    }
  }

  /**
   * The source stream is opened before the copy so checkNewBlobAndMakeOperation can upload from
   * it. It is closed only after the source blob has been deleted.
   */
  private void updateDirectory(CloudBlob oldBlob, CloudBlobContainer container,
                               Element rootElement) throws IOException, URISyntaxException, StorageException {
    try (InputStream inputStream = oldBlob.openInputStream()) {
      // Only the leading source prefix is replaced. Source "a/" and target "b/" turn "a/x/a/y.txt"
      // into "b/x/a/y.txt".
      CloudAppendBlob newBlob = container.getAppendBlobReference(config.targetDirectoryName + oldBlob.getName()
                                                 .substring(config.sourceDirectoryName.length()));

      checkNewBlobAndMakeOperation(container, oldBlob, rootElement, inputStream, newBlob);
    }
  }

  /**
   * Uses the '/'-mapped forms of both names. Example: source '/' and target 'b/' turn 'x/y.txt'
   * into 'b/x/y.txt', and source 'a/' with target '/' turn 'a/y.txt' into 'y.txt'.
   */
  private void moveDirectory(CloudBlob oldBlob, CloudBlobContainer container, Element rootElement) throws IOException,
                                                                                                           URISyntaxException,
                                                                                                           StorageException {
    try (InputStream inputStream = oldBlob.openInputStream()) {
      CloudAppendBlob newBlob = container.getAppendBlobReference(treatEmptyTargetDirectory() +
                                                                 oldBlob.getName()
                                                 .substring(treatEmptySourceDirectory().length()));

      checkNewBlobAndMakeOperation(container, oldBlob, rootElement, inputStream, newBlob);
    }
  }

  /**
   * Records each deleted blob with an empty newName attribute.
   */
  private void deleteDirectory(CloudBlob blob, Element rootElement) throws StorageException {
    createElementDirectories(blob.getName(), rootElement, "");

    blob.delete();
  }

  /**
   * Existence is checked through an append blob reference. The source itself is fetched with
   * getBlobReferenceFromServer, which returns a reference matching the blob's stored type.
   */
  private void moveBlobBetweenDirectories(CloudBlobContainer container,
                                          Element rootElement) throws URISyntaxException, StorageException,
                                                                      IOException {
    if (!existsBlobToMove(container)) {
      rootElement.addText("Can not move the blob: " + config.blobName + ". Doesn't exist in the directory: " +
                          config.sourceDirectoryName);

      status.setStatus(0);
    } else {
      // Only the leading directory changes; the blob keeps the name given in blobName.
      CloudBlob oldBlob = container.getBlobReferenceFromServer(treatEmptySourceDirectory() + config.blobName);

      try (InputStream inputStream = oldBlob.openInputStream()) {
        CloudAppendBlob newBlob = container.getAppendBlobReference(treatEmptyTargetDirectory() + config.blobName);

        checkNewBlobAndMakeOperation(container, oldBlob, rootElement, inputStream, newBlob);
      }
    }
  }

  private boolean existsBlobToMove(CloudBlobContainer container) throws StorageException, URISyntaxException {
    return container.getAppendBlobReference(treatEmptySourceDirectory() + config.blobName).exists();
  }

  /**
   * '/' stands for the container root and becomes an empty prefix. Any other value is returned as
   * is.
   */
  private String treatEmptySourceDirectory() {
    String sourceDirectory = config.sourceDirectoryName;

    if ("/".equals(config.sourceDirectoryName)) {
      sourceDirectory = "";
    }

    return sourceDirectory;
  }

  /**
   * Applies the same '/'-to-empty mapping to the target directory, so a move to the root writes
   * names without a leading slash.
   */
  private String treatEmptyTargetDirectory() {
    String targetDirectory = config.targetDirectoryName;

    if ("/".equals(config.targetDirectoryName)) {
      targetDirectory = "";
    }

    return targetDirectory;
  }

  /**
   * When the target exists and overwrite is false, the blob is skipped with only an info log and
   * the source stays in place. Otherwise the steps run in order: the entry is recorded, any
   * existing target is removed, the content is uploaded as a new append blob, and only then is the
   * source deleted, so the source survives if the upload throws.
   */
  private void checkNewBlobAndMakeOperation(CloudBlobContainer container, CloudBlob oldBlob, Element rootElement,
                                            InputStream inputStream,
                                            CloudBlob newBlob) throws StorageException, IOException, URISyntaxException {
    if (newBlob.exists() && !config.overwrite) {
      writeInfoLog(BLOB_EXISTS_NEW_DIRECTORY + newBlob.getName());
    } else {
      createElementDirectories(oldBlob.getName(), rootElement, newBlob.getName());

      deleteTargetBlobIfExists(container, newBlob);

      container.getAppendBlobReference(newBlob.getName()).upload(inputStream, -1);

      oldBlob.delete();
    }
  }

  /**
   * An existing target is removed through a reference resolved from the server before the new
   * append blob is written under the same name.
   */
  private void deleteTargetBlobIfExists(CloudBlobContainer container, CloudBlob newBlob) throws StorageException,
      URISyntaxException {
    if (newBlob.exists()) {
      CloudBlob targetBlob = container.getBlobReferenceFromServer(newBlob.getName());
      targetBlob.delete();
    }
  }

  /**
   * The source attribute always holds the configured value, including '/', not the mapped prefix.
   */
  private Element createRootElementDirectories(String rootName, String targetDirectoryName) {
    Element rootElement = DocumentFactory.getInstance().createElement(rootName);
    rootElement.addAttribute(DIRECTORY_ATTRIBUTE_ELEMENT, config.sourceDirectoryName);
    rootElement.addAttribute(TARGET_DIRECTORY_ATTRIBUTE_ELEMENT ,targetDirectoryName);

    return rootElement;
  }

  private void createElementDirectories(String oldBlobName, Element rootElement, String newBlobName) {
    Element directoryElement = rootElement.addElement(BLOB_ELEMENT);
    directoryElement.addAttribute(NAME_ATTRIBUTE_ELEMENT, oldBlobName);
    directoryElement.addAttribute(NEW_NAME_ATTRIBUTE_ELEMENT, newBlobName);
  }


  /**
   * The message goes only to the log; the document returned is the caller's own input.
   */
  private X4Document setErrorStatusAndDocumentError(String aMessageError, X4Document input) {
    setErrorStatus(aMessageError);

    return input;
  }

  /**
   * Always uses HTTPS. The resulting string contains the account key.
   */
  private String generateStorageConnectionString() {
    return "DefaultEndpointsProtocol=https;" +
           "AccountName=" + config.accountName + ";" +
           "AccountKey=" + config.accountKey;
  }

  private void setErrorStatus(String message) {
    LOGGER.error(message);
    status .setError();
  }

  /**
   * A null input counts as empty. Otherwise the whole document is turned into bytes just to check
   * its length.
   */
  private boolean isEmptyInput(X4Document input) {
    return (input == null || input.getAsByteArray().length == 0);
  }

  /**
   * Additional parameters needed for
   * init, which are only available during runtime.
   * Per convention this method would be invoked before any
   * operation is called. Here it may be used to allocate
   * resources.
   */
  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
  }

  /**
   * Method is called after all operations have finished.
   * Here it may be used to cleanup allocated resources.
   */
  @Override
  public void cleanup() throws AdapterException {
    // do nothing
  }

  /**
   * Returns the live config instance, so values set on it take effect directly in this adapter.
   */
  public Object getConfigurationBean() {
    return config;
  }

  /**
   * Fields can only be filled through the setters. Until set, the strings are null and overwrite
   * is false.
   */
  public static class ConfigurationBean {
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "accountName",
        description = "Name of the microsoft azure storage account",
        optional = false)
    private String accountName;

    @AdapterParameter(dataType = AdapterParameterDataType.PASSWORD,
        displayName = "accountKey",
        description = "Key of the microsoft azure storage account",
        optional = false)
    private String accountKey;

    /**
     * Used as the exact container name by most operations and as a name prefix by Search.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "containerName",
        description = "Name of the container where are organized a set of blobs",
        optional = true)
    private String containerName;

    /**
     * Names the target of the single-blob operations and the blob to move in MoveBlobDirectory;
     * Search uses it as a name prefix.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "blobName",
        description = "Name of the blob",
        optional = true)
    private String blobName;

    /**
     * When non-empty, Upload and Append read from this location instead of the input document.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "fileLocation",
        description = "Path of the file to upload to the storage account",
        optional = true)
    private String fileLocation;

    /**
     * Read by Upload, Append and every copy made during directory renames and moves.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.BOOLEAN,
        displayName = "overwrite",
        description = "Sets flag defining whether or not blobs are overwritten",
        optional = true, defaultValue = "false")
    private boolean overwrite;

    /**
     * A value of '/' is accepted by MoveDirectory and MoveBlobDirectory as the container root.
     */
    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "sourceDirectoryName",
        description = "Source directory which will be renamed, moved or removed." +
                      " Must end with '/' and must not start with '/'." +
                      " Only for directory operations",
        optional = true)
    private String sourceDirectoryName;

    @AdapterParameter(dataType = AdapterParameterDataType.STRING,
        displayName = "targetDirectoryName",
        description = "Target directory name." +
                      " Must end with '/' and must not start with '/'." +
                      " Only for Update and Move directory operations",
        optional = true)
    private String targetDirectoryName;

    public void setAccountName(String accountName) {
      this.accountName = accountName;
    }

    public void setAccountKey(String accountKey) {
      this.accountKey = accountKey;
    }

    public void setContainerName(String containerName) {
      this.containerName = containerName;
    }

    public void setBlobName(String blobName) {
      this.blobName = blobName;
    }

    public void setFileLocation(String fileLocation) {
      this.fileLocation = fileLocation;
    }

    public void setOverwrite(boolean overwrite) {
      this.overwrite = overwrite;
    }

    public void setSourceDirectoryName(String sourceDirectoryName) {
      this.sourceDirectoryName = sourceDirectoryName;
    }

    public void setTargetDirectoryName(String targetDirectoryName) {
      this.targetDirectoryName = targetDirectoryName;
    }
  }
}
