/*
 * Wraps Azure Table storage as adapter operations: creating, listing and deleting tables, and
 * inserting, batch-inserting, reading, querying, modifying and deleting entities, each taking and
 * returning X4Document XML. Every operation reads its account, table, key and filter settings from
 * the shared ConfigurationBean. It builds a CloudTable from a connection string made from those
 * settings and stores it in the cloudTable field before making the SDK call. The output writers
 * read that same field, so it has to be set first. init has to run before any operation, because
 * the error and no-output paths call methods on the Status it stores. Every public operation
 * catches key, URI and storage exceptions and turns them into an error status plus a document that
 * holds the message.
 */
package de.lanritro.integration.adapter.microsoft.azure.table;

import com.google.common.base.Strings;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.StorageException;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableBatchOperation;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableQuery;
import com.microsoft.azure.storage.table.TableResult;
import com.microsoft.azure.storage.table.TableServiceException;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterIcon;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.AllowedPropertiesValue;
import de.lanritro.integration.adapter.annotations.AllowedPropertyValue;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Successful write operations hand their input document back as output. Read operations build a
 * new document. Some not-found cases return null with status 0, while a missing single entity
 * returns an error document.
 */
@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(
        displayName = "Microsoft Azure Table Storage Connector",
        category = "Cloud",
        description = "Microsoft managed service providing CosmosDB Table storage",
        configurationBeanClass = MicrosoftAzureTableStorageAdapter.ConfigurationBean.class,
        version = "1.0.0")
@AdapterIcon(icon16 = "/azureIcons/tableStorage/tableStorage-16.png",
        icon24 = "/azureIcons/tableStorage/tableStorage-24.png",
        icon32 = "/azureIcons/tableStorage/tableStorage-32.png",
        icon48 = "/azureIcons/tableStorage/tableStorage-48.png")
public class MicrosoftAzureTableStorageAdapter implements Adapter {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrosoftAzureTableStorageAdapter.class);
    /**
     * Table reference for the current operation. Each operation replaces it before use, and
     * writeRetrieveAllOutpoutXML reads it, so the caller has to set it first.
     */
    private CloudTable cloudTable;
    /**
     * Set only by init. setErrorStatus and setStatusAndNoOutput call methods on it, so an
     * operation that reaches an error path before init throws a NullPointerException.
     */
    private Status status;

    /**
     * One mutable bean per adapter instance. Values written through its setters are what every
     * later operation reads.
     */
    private final ConfigurationBean config = new ConfigurationBean();

    /**
     * XML names used here. PARTITIONKEY and ROWKEY are lower-camel attribute names in the
     * documents, while PARTITION_KEY and ROW_KEY are the table's system column names, used in
     * filters and in the projection output.
     */
    private static final String PROPERTY = "Property";
    private static final String ENTITY = "Entity";
    private static final String LISTENTITIES = "ListEntities";
    private static final String PARTITIONKEY = "partitionKey";
    private static final String ROWKEY = "rowKey";
    private static final String PROPERTIES = "Properties";
    private static final String NAME = "name";
    private static final String VALUE = "value";
    private static final String PARTITION_KEY = "PartitionKey";
    private static final String ROW_KEY = "RowKey";
    private static final String REQUIREDPARAMS = "Table name, PartitionKey and RowKey are required Params";
    private static final String PROJECTION_REQUIRED_PARAMS = "Table name, PartitionKey, RowKey and ListOfProperties are required Params";

    /**
     * DoCreateTable Oepration Execute the Create Table Method.
     */
    @AdapterOperation(name = "CreateTable")
    public X4Document doCreateTable(X4Document input) {
        // Only the table name is checked here. Account settings are checked later by
        // CloudStorageAccount.parse, and any failure there surfaces through the catch below.
        try {
            if (notInformedTableNameParam()) {
                return setErrorStatusAndDocumentError("Table name is required Param");
            }
            // On success the input document is returned unchanged as the output.
            return createTable(input);
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doListTable Operation Execute the Methond to List all the tables in the
     * account.
     */
    @AdapterOperation(name = "ListTable")
    public X4Document doListTable(X4Document input) {
        try {
            // No table name is needed, because listTable works at account level.
            return listTable(input);
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doDeleteTable Operation Execute the Method to Delete a Table.
     */
    @AdapterOperation(name = "DeleteTable")
    public X4Document doDeleteTable(X4Document input) {
        try {
            if (notInformedTableNameParam()) {
                return setErrorStatusAndDocumentError("Table name is required Param");
            }
            return deleteTable(input);
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doInsertEntity Operation Execute the Insert Entity Method.
     */
    @AdapterOperation(name = "InsertEntity")
    public X4Document doInsertEntity(X4Document input) {
        try {
            // The entity is addressed by table, partition key and row key together, so all three
            // must be non-empty.
            if (requiredParams()) {
                return setErrorStatusAndDocumentError(REQUIREDPARAMS);
            }
            return insertEntity(input);
        } catch (TableServiceException tableException) {
            // TableServiceException is a subclass of StorageException, so this clause must stay
            // before the multi-catch, because Java rejects a subclass catch placed after its
            // superclass. The service's extended error message is used, with a hint about a
            // missing table.
            return setErrorStatusAndDocumentError(
                    tableException.getExtendedErrorInformation().getErrorMessage() + " check that the table exists.");
        } catch (InvalidKeyException | URISyntaxException | StorageException | DocumentException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * Operation doInsert BatchOperation to insert and batch of entities in the
     * same partition.
     */
    @AdapterOperation(name = "InsertBatchEntities")
    public X4Document doInsertBatchEntities(X4Document input) {
        try {
            // Only the table name is checked, because each entity element in the input carries its
            // own partition and row keys and the configured keys are not used.
            if (notInformedTableNameParam()) {
                return setErrorStatusAndDocumentError("Table name is required Param");
            }
            return insertBatchEntities(input);
        } catch (InvalidKeyException | URISyntaxException | StorageException | DocumentException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doRetrieve Operation Execute the Method to Retrieve a single entity from
     * an azure table.
     */
    @AdapterOperation(name = "RetrieveEntity")
    public X4Document doRetrieveEntity(X4Document input) {
        try {
            if (requiredParams()) {
                return setErrorStatusAndDocumentError(REQUIREDPARAMS);
            }
            // Even when nothing matches, writeOutputDocument still returns a document, but by then
            // it has set the error status.
            return X4DocumentFactory.createX4Document(writeOutputDocument(retrieveSingleEntity()));
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doRetrieveAllEntities Operation Retrieve from the azure table all the
     * entites belonging to the partitionKey provided.
     */
    @AdapterOperation(name = "RetrieveAllEntities")
    public X4Document doRetrieveAllEntities(X4Document input) {
        try {
            // The partition key is required as well, because retrieveAllEntities filters on the
            // configured partition key.
            if (notInformedTableNameParam() || notInformedPartitionKey()) {
                return setErrorStatusAndDocumentError("Table name is required Param");
            }
            return X4DocumentFactory.createX4Document(retrieveAllEntities(input));
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doMofidyEnritty Operation Execute the Method to mofify a single entity.
     */
    @AdapterOperation(name = "ModifyEntity")
    public X4Document doModifyEntity(X4Document input) {
        try {
            if (requiredParams()) {
                return setErrorStatusAndDocumentError(REQUIREDPARAMS);
            }
            // ModifyEntity first reads the current entity to get its ETag, then writes, so it
            // makes two calls to the service.
            return modifyEntity(input);
        } catch (TableServiceException tableException) {
            return setErrorStatusAndDocumentError(
                    tableException.getExtendedErrorInformation().getErrorMessage() + " check that the table exists.");
        } catch (InvalidKeyException | URISyntaxException | StorageException | DocumentException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * Operation to retrieve entities in a range based on the PartitionKey and
     * RowKey Conditions
     */
    @AdapterOperation(name = "RetrieveRangeEntities")
    public X4Document doRetrieveRangeEntities(X4Document input) {
        try {
            // The partition key and the filter condition form the query filter, and the configured
            // row key is the value compared against in retrieveRangeEntities.
            if (notInformedTableNameParam() || notInformedPartitionKey() || notInformedFilterCondition()) {
                return setErrorStatusAndDocumentError(
                        "Table name, Partition key and FilterCondition are required Param for this operation");
            }
            return X4DocumentFactory.createX4Document(retrieveRangeEntities());
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doDeleteEntity Operation Execute the Method to delete a single entity
     * from an Azure table.
     */
    @AdapterOperation(name = "DeleteEntity")
    public X4Document doDeleteEntity(X4Document input) {
        try {
            // The entity is read and then deleted by its full key, so table, partition key and row
            // key are all required.
            if (requiredParams()) {
                return setErrorStatusAndDocumentError(REQUIREDPARAMS);
            }
            return deleteEntity(input);
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }
    }

    /**
     * doQuerySubSetOfEntityProperties Operation we only query a set of
     * properties in the table. The properties to query are set trough a
     * X4Document.
     */
    @AdapterOperation(name = "QuerySubsetOfEntityProperties")
    public X4Document doQuerySubsetOfEntityProperties(X4Document input) throws DocumentException {
        try {
            // Only the table name is checked. When either key is unset, getTableQuery projects
            // over every entity in the table.
            if (notInformedTableNameParam()) {
                return setErrorStatusAndDocumentError(PROJECTION_REQUIRED_PARAMS);
            }
            // Each child of the input root names one column to project. For example, children with
            // name="Color" and name="Size" give select({"Color","Size"}). getAsDocument may throw
            // DocumentException, which this method declares rather than catches.
            List<Element> mainElements = input.getAsDocument().getRootElement().elements();
            // A root with no child elements is rejected before any call to the service.
            if (!validDocumentInput(mainElements)) {
                return setErrorStatusAndDocumentError("Wrong input XML document content");
            }
            List<String> propertiesToQuery = new ArrayList<>();
            // A child without a name attribute adds null to the projection list.
            mainElements.forEach(element -> propertiesToQuery.add(element.attributeValue(NAME)));
            return X4DocumentFactory
                    .createX4Document(includePropertyValuesIntoInputFile(propertiesToQuery.stream().toArray(String[]::new)));
        } catch (TableServiceException tableException) {
            return setErrorStatusAndDocumentError(
                    tableException.getExtendedErrorInformation().getErrorMessage() + " check that the table exists.");
        } catch (InvalidKeyException | URISyntaxException | StorageException e) {
            return setErrorStatusAndDocumentError(e.getMessage());
        }

    }

    /**
     * True only when the list is non-null and has at least one element.
     */
    private boolean validDocumentInput(List<Element> elements) {
        if (elements != null && !elements.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Executes QUery to retrieve only the properties included in the
     * propertiesToRetrieve array of strings
     */
    private Document includePropertyValuesIntoInputFile(String[] propertiesToRetrieve)
            throws InvalidKeyException, URISyntaxException, StorageException {
        // Writes ListEntities with one Entity per result. Each Entity holds a Property carrying a
        // PartitionKey attribute, a Property carrying RowKey, then one Property per returned
        // column. The iterable from execute fetches further result segments as it is walked.
        cloudTable = createTableCLient();
        Document outputDocument = DocumentFactory.getInstance().createDocument();
        Element rootElement = DocumentFactory.getInstance().createElement(LISTENTITIES);
        cloudTable.execute(getTableQuery(propertiesToRetrieve)).forEach((entity) -> {
            Element entityElement = DocumentFactory.getInstance().createElement(ENTITY);
            entityElement.addElement(PROPERTY).addAttribute(PARTITION_KEY, entity.getPartitionKey());
            entityElement.addElement(PROPERTY).addAttribute(ROW_KEY, entity.getRowKey());
            getXMLPropertyElement(entity, entityElement);
            rootElement.add(entityElement);
        });
        outputDocument.add(rootElement);
        return outputDocument;
    }

    /**
     * select limits the columns the service returns to the given names. The keys are still
     * available on each entity and are written separately by the caller.
     */
    private TableQuery<DynamicTableEntity> getTableQuery(String[] propertiesToRetrieve) {
        TableQuery<DynamicTableEntity> entityPropertiesQuery;
        // If either key is empty or unset, no filter is added and the projection runs over every
        // entity in the table. With both keys set, a key like O'Brien is sent as O''Brien.
        if (Strings.isNullOrEmpty(config.getRowKey()) || Strings.isNullOrEmpty(config.getPartitionKey())) {
            entityPropertiesQuery = TableQuery.from(DynamicTableEntity.class).select(propertiesToRetrieve);

        } else {
            // single quotes are doubled so the keys stay literals inside the filter
            String whereStr = String.format("RowKey eq '%s' and PartitionKey eq '%s'",
                    config.getRowKey().replace("'", "''"), config.getPartitionKey().replace("'", "''"));
            entityPropertiesQuery = TableQuery.from(DynamicTableEntity.class).select(propertiesToRetrieve)
                    .where(whereStr);
        }
        return entityPropertiesQuery;
    }

    /**
     * Properties are added in HashMap key order, which is unspecified. Values go through
     * getValueAsString, so typed values are written as strings.
     */
    private void getXMLPropertyElement(DynamicTableEntity entity, Element entityElement) {
        entity.getProperties().keySet().forEach((key) -> {
            Element propertyElement = DocumentFactory.getInstance().createElement(PROPERTY);
            propertyElement.addAttribute(VALUE, entity.getProperties().get(key).getValueAsString());
            propertyElement.addAttribute(NAME, key);
            entityElement.add(propertyElement);
        });
    }

    /**
     * createIfNotExists returns false when the table already exists. A second CreateTable for the
     * same name therefore takes the status-0, null-result path rather than the error path.
     */
    private X4Document createTable(X4Document input)
            throws URISyntaxException, InvalidKeyException, StorageException {
        setLoggerInfo("Creating table ....");
        cloudTable = createTableCLient();
        if (!cloudTable.createIfNotExists()) {
            return setStatusAndNoOutput("Table (" + config.getTableName() + ")can not be created");
        }
        setLoggerInfo("Table (" + config.getTableName() + ") created successfully");
        return input;
    }

    /**
     * Enumerates every table in the account, whatever tableName is set to, and ignores the input.
     * Each name becomes an empty child of Tables, e.g. tables orders and users give
     * <Tables><orders/><users/></Tables>.
     */
    private X4Document listTable(X4Document input) throws InvalidKeyException, URISyntaxException, StorageException {
        setLoggerInfo("Listing table ....");
        CloudTableClient tableCLient = setStorageAccount().createCloudTableClient();
        Document document = DocumentFactory.getInstance().createDocument();
        Element listTableElement = DocumentFactory.getInstance().createElement("Tables");
        tableCLient.listTables().forEach(tableName -> listTableElement.addElement(tableName));
        document.add(listTableElement);
        return X4DocumentFactory.createX4Document(document);
    }

    /**
     * deleteIfExists returns false when there was no such table, which leads to the status-0,
     * null-result path.
     */
    private X4Document deleteTable(X4Document input) throws URISyntaxException, InvalidKeyException, StorageException {
        cloudTable = createTableCLient();
        setLoggerInfo("Deleting Table if exists...");
        if (cloudTable.deleteIfExists()) {
            setLoggerInfo("Table deleted successfully");
            return input;
        }
        return setStatusAndNoOutput("Table (" + config.getTableName() + ") do not found.");
    }

    /**
     * insertOrReplace is an upsert. An existing entity with the same keys is overwritten
     * wholesale, so its stored properties that are absent from the input are dropped.
     */
    private X4Document insertEntity(X4Document input)
            throws URISyntaxException, InvalidKeyException, StorageException, DocumentException {
        setLoggerInfo("Inserting Entity ...");
        cloudTable = createTableCLient();
        DynamicTableEntity dynamicTableEntity = new DynamicTableEntity(config.getPartitionKey(), config.getRowKey());
        dynamicTableEntity.setProperties(addPropertiesFromXML(input));
        TableOperation insertEntity = TableOperation.insertOrReplace(dynamicTableEntity);
        cloudTable.execute(insertEntity);
        setLoggerInfo("Entity inserted successfully");
        return input;
    }

    /**
     * The current entity is read first so its ETag can be sent with the write. The service then
     * applies the replace or merge only if the entity is unchanged since that read.
     */
    private X4Document modifyEntity(X4Document input)
            throws URISyntaxException, InvalidKeyException, StorageException, DocumentException {
        setLoggerInfo("Modifying Entity ...");
        cloudTable = createTableCLient();
        TableResult existingValues = retrieveSingleEntity();
        DynamicTableEntity dynamicTableEntity = new DynamicTableEntity(config.getPartitionKey(), config.getRowKey(),
                existingValues.getEtag(), addPropertiesFromXML(input));
        TableOperation modifyEntity;
        // Example: stored {A=1, B=2} and input {A=9}. Replace leaves {A=9}, while merge leaves
        // {A=9, B=2}.
        if (config.isReplaceExistingItems()) {
            modifyEntity = TableOperation.replace(dynamicTableEntity);
        } else {
            modifyEntity = TableOperation.merge(dynamicTableEntity);
        }
        cloudTable.execute(modifyEntity);
        setLoggerInfo("Entity modified successfully");
        return input;
    }

    /**
     * Each child of the input root becomes one string property keyed by its name attribute. For
     * example, <Item name="Color" value="red"/> gives Color="red". When a name repeats, the last
     * value wins.
     */
    private HashMap<String, EntityProperty> addPropertiesFromXML(X4Document input) throws DocumentException {
        HashMap<String, EntityProperty> map = new HashMap<>();
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        mainElements.forEach((Element element) -> {
            map.put(element.attributeValue(NAME), new EntityProperty(element.attributeValue(VALUE)));
        });
        return map;
    }

    /**
     * Every entity goes into one TableBatchOperation sent as a single request. Azure Table batches
     * must share one partition key, and the whole batch succeeds or fails together.
     */
    private X4Document insertBatchEntities(X4Document input)
            throws InvalidKeyException, URISyntaxException, StorageException, DocumentException {
        setLoggerInfo("Inserting Batch of Entities ...");
        cloudTable = createTableCLient();
        TableBatchOperation batchOperation = new TableBatchOperation();
        addEntitiestoBatchOperation(input, batchOperation);
        cloudTable.execute(batchOperation);
        return input;
    }

    /**
     * Expects root children like <E partitionKey="p" rowKey="r"><Item name="n" value="v"/></E>. If
     * partitionKey is missing, attribute(...) returns null and the call on it throws
     * NullPointerException. A missing rowKey only passes null.
     */
    private void addEntitiestoBatchOperation(X4Document input, TableBatchOperation batchOperation)
            throws DocumentException {
        List<Element> mainElements = input.getAsDocument().getRootElement().elements();
        mainElements.forEach(element -> {
            DynamicTableEntity dynamicTableEntity = new DynamicTableEntity(element.attribute(PARTITIONKEY).getStringValue(),
                    element.attributeValue(ROWKEY));
            dynamicTableEntity.setProperties(fillMapWithEntities(element));
            batchOperation.insertOrReplace(dynamicTableEntity);
        });
    }

    /**
     * Same name/value mapping as addPropertiesFromXML, but applied to the children of one entity
     * element.
     */
    private HashMap<String, EntityProperty> fillMapWithEntities(Element element) {
        HashMap<String, EntityProperty> map = new HashMap<>();
        List<Element> itemElements = element.elements();
        itemElements.forEach((Element subElement) -> {
            map.put(subElement.attributeValue(NAME), new EntityProperty(subElement.attributeValue(VALUE)));
        });

        return map;
    }

    /**
     * Point read by partition and row key. The entity arrives in TableResult.getResult, and
     * writeOutputDocument treats null there as not found.
     */
    private TableResult retrieveSingleEntity()
            throws URISyntaxException, InvalidKeyException, StorageException {
        cloudTable = createTableCLient();
        TableOperation tableOperation = TableOperation.retrieve(config.getPartitionKey(), config.getRowKey(),
                DynamicTableEntity.class);
        return cloudTable.execute(tableOperation);
    }

    /**
     * The keys written on the output come from the configuration, not from the result. For
     * example, a found entity with Color=red gives <Entity rowKey="r" partitionKey="p"><Properties
     * value="red" name="Color"/></Entity>.
     */
    private Document writeOutputDocument(TableResult retrieveResult) {
        Document document = DocumentFactory.getInstance().createDocument();
        Element entityElement = DocumentFactory.getInstance().createElement(ENTITY);
        entityElement.addAttribute(ROWKEY, config.getRowKey());
        entityElement.addAttribute(PARTITIONKEY, config.getPartitionKey());
        if (retrieveResult.getResult() != null) {
            for (Map.Entry<String, EntityProperty> result : retrieveResult.getProperties().entrySet()) {
                entityElement.addElement(PROPERTIES).addAttribute(VALUE, result.getValue().getValueAsString())
                        .addAttribute(NAME, result.getKey());
            }
            document.add(entityElement);
        } else {
            // When nothing is found, the output still contains an Entity element with the message
            // as its text, and the status is marked as an error.
            document.add(errorRetrieveEntity(entityElement, "Entity in Table(" + config.getTableName() + ") not found"));
        }
        return document;
    }

    private Element errorRetrieveEntity(Element entityElement, String message) {
        setErrorStatus(message);
        entityElement.setText(message);
        return entityElement;
    }

    /**
     * generateFilterCondition quotes the value and doubles any single quotes inside it. For
     * example, partition key p1 gives PartitionKey eq 'p1'.
     */
    private Document retrieveAllEntities(X4Document input) throws InvalidKeyException, URISyntaxException, StorageException {
        cloudTable = createTableCLient();
        String partitionFilter = TableQuery.generateFilterCondition(PARTITION_KEY, "eq", config.getPartitionKey());
        TableQuery<DynamicTableEntity> partitionQuery = TableQuery.from(DynamicTableEntity.class)
                .where(partitionFilter);
        return writeRetrieveAllOutpoutXML(partitionQuery);
    }

    /**
     * For example, partition key p1, condition ge and row key 100 give (PartitionKey eq 'p1') and
     * (RowKey ge '100'). RowKey is a string, so the comparison is lexicographic: 2 and 9 match,
     * but 099 does not.
     */
    private Document retrieveRangeEntities() throws InvalidKeyException, URISyntaxException, StorageException {
        cloudTable = createTableCLient();
        String partitionFilter = TableQuery.generateFilterCondition(PARTITION_KEY, "eq", config.getPartitionKey());
        String rowFilter = TableQuery.generateFilterCondition(ROW_KEY, setQueryComparison(), config.getRowKey());
        String combinedFilter = TableQuery.combineFilters(partitionFilter, "and", rowFilter);
        TableQuery<DynamicTableEntity> rangeQuery = TableQuery.from(DynamicTableEntity.class)
                .where(combinedFilter);
        return writeRetrieveAllOutpoutXML(rangeQuery);
    }

    /**
     * Maps the configured condition onto the operator text used in the row filter. The six allowed
     * values pass through unchanged, and any other value gives an empty operator.
     */
    private String setQueryComparison() {
        switch (config.getFilterCondition()) {
            case "eq":
                return "eq";
            case "gt":
                return "gt";
            case "ge":
                return "ge";
            case "lt":
                return "lt";
            case "le":
                return "le";
            case "ne":
                return "ne";
            default:
                return "";
        }
    }

    /**
     * Runs the query on cloudTable, which the caller must already have set. Each result becomes an
     * Entity carrying its own keys as attributes. Partition queries and range queries both use
     * this method.
     */
    private Document writeRetrieveAllOutpoutXML(TableQuery<DynamicTableEntity> partitionQuery) {
        Document document = DocumentFactory.getInstance().createDocument();
        Element listEntityElement = DocumentFactory.getInstance().createElement(LISTENTITIES);
        for (DynamicTableEntity dynEntity : cloudTable.execute(partitionQuery)) {
            Element entityElement = DocumentFactory.getInstance().createElement(ENTITY);
            entityElement.addAttribute(ROWKEY, dynEntity.getRowKey());
            entityElement.addAttribute(PARTITIONKEY, dynEntity.getPartitionKey());
            addPropertiestoEntity(entityElement, dynEntity);
            listEntityElement.add(entityElement);
        }
        document.add(listEntityElement);
        return document;
    }

    /**
     * Each property is written as a Properties element, with its value in string form whatever its
     * stored type.
     */
    private void addPropertiestoEntity(Element entityElement, DynamicTableEntity dynEntity) {
        HashMap<String, EntityProperty> map = dynEntity.getProperties();
        map.entrySet().stream().forEach(property -> {
            entityElement.addElement(PROPERTIES).addAttribute(VALUE, property.getValue().getValueAsString()).addAttribute(NAME, property.getKey());
        });
    }

    /**
     * TableOperation.delete needs an entity that carries an ETag, so the entity is read first and
     * that copy is deleted. A missing entity leads to the status-0, null-result path.
     */
    private X4Document deleteEntity(X4Document input)
            throws URISyntaxException, InvalidKeyException, StorageException {
        cloudTable = createTableCLient();
        TableOperation tableOperation = TableOperation.retrieve(config.getPartitionKey(), config.getRowKey(),
                DynamicTableEntity.class);
        DynamicTableEntity tableEntity = cloudTable.execute(tableOperation).getResultAsType();
        if (tableEntity != null) {
            TableOperation deleteEntity = TableOperation.delete(tableEntity);
            cloudTable.execute(deleteEntity);
            return input;
        }
        return setStatusAndNoOutput("Entity partitionKey:(" + config.getPartitionKey() + "), rowKey(" + config.getRowKey() + ") do not found.");
    }

    /**
     * A new account and client are built on every call, and only the resulting table reference is
     * kept, in cloudTable.
     */
    private CloudTable createTableCLient() throws URISyntaxException, InvalidKeyException, StorageException {
        CloudTableClient tableCLient = setStorageAccount().createCloudTableClient();
        return tableCLient.getTableReference(config.getTableName());
    }

    private CloudStorageAccount setStorageAccount() throws URISyntaxException, InvalidKeyException {
        return CloudStorageAccount.parse(generateStorageConnectionString());
    }

    /**
     * Reads the raw bean fields. TableEndpoint points the client at the configured endpoint rather
     * than one derived from the account name. The resulting string contains the account key.
     */
    private String generateStorageConnectionString() {
        return "DefaultEndpointsProtocol=https;AccountName=" + config.accountName + ";AccountKey=" + config.accountKey + ";TableEndpoint=" + config.endPoint + ";";
    }

    private boolean notInformedTableNameParam() {
        return Strings.isNullOrEmpty(config.getTableName());
    }

    /**
     * True when any of table name, partition key or row key is null or empty.
     */
    private boolean requiredParams() {
        return Strings.isNullOrEmpty(config.getTableName()) || notInformedPartitionKey()
                || Strings.isNullOrEmpty(config.getRowKey());
    }

    private boolean notInformedPartitionKey() {
        return Strings.isNullOrEmpty(config.getPartitionKey());
    }

    private boolean notInformedFilterCondition() {
        return Strings.isNullOrEmpty(config.getFilterCondition());
    }

    /**
     * Logs the message, sets the error status, and returns a document made from the message text
     * with UTF-8 as its charset name. Callers return that document as the operation output.
     */
    private X4Document setErrorStatusAndDocumentError(String aMessageError) {
        setErrorStatus(aMessageError);
        return X4DocumentFactory.createX4Document(aMessageError, StandardCharsets.UTF_8.name(), null);
    }

    private void setErrorStatus(String message) {
        LOGGER.error(message);
        status.setError();
    }

    /**
     * Logs a warning, sets status code 0 and returns null, so the operation produces no output
     * document.
     */
    private X4Document setStatusAndNoOutput(String message) {
        LOGGER.warn(message);
        status.setStatus(0);
        return null;
    }

    private void setLoggerInfo(String message) {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info(message);
        }
    }

    /**
     * Keeps the Status that every error and no-output path updates. actionId is not used.
     */
    @Override
    public void init(Status status, long actionId) throws AdapterException {
        this.status = status;
    }

    /**
     * Table clients and references are rebuilt by each operation, so nothing is released here.
     */
    @Override
    public void cleanup() throws AdapterException {
        // No specific cleanup needed
    }

    /**
     * Returns the live bean, so changes made through it are seen by the next operation.
     */
    @Override
    public Object getConfigurationBean() {
        return config;
    }

    /**
     * The three account fields are mandatory here. Table name, keys, replace flag and filter
     * condition are optional here and are checked by each operation that needs them.
     */
    public static class ConfigurationBean {

        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "accountName",
                description = "Name of the microsoft azure cosmos DB account",
                optional = false)
        private String accountName;

        /**
         * Declared as PASSWORD type. Its value is embedded as-is in the connection string.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.PASSWORD,
                displayName = "accountKey",
                description = "Key of the microsoft azure cosmos DB account",
                optional = false)
        private String accountKey;

        /**
         * Used as the TableEndpoint part of the connection string.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "endPoint",
                description = "Azure Cosmos DB Endpoint",
                optional = false)
        private String endPoint;

        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "tableName",
                description = "Name of the Table",
                optional = true)
        private String tableName;

        /**
         * The single key used by point, partition, range and projection operations. Batch insert
         * ignores it and reads keys from each entity element.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "partitionKey",
                description = "Partition Key",
                optional = true)
        private String partitionKey;

        /**
         * Exact key for point operations, and the comparison value in RetrieveRangeEntities.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.STRING,
                displayName = "rowKey",
                description = "Row Key",
                optional = true)
        private String rowKey;

        /**
         * Read only by ModifyEntity: true sends a replace, false sends a merge.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.BOOLEAN,
                displayName = "replaceExistingItems",
                description = "Sets flag to define if the operation will replace the existing data with the new one or will merge both contents.",
                optional = true,
                defaultValue = "false")
        private boolean replaceExistingItems;

        /**
         * Operator for the RowKey comparison in RetrieveRangeEntities. setQueryComparison passes
         * through only the six values listed below.
         */
        @AdapterParameter(
                dataType = AdapterParameterDataType.ARRAY,
                displayName = "filterCondition",
                description = "Use Filter Condition to compare using PartitionKey and RowKey.",
                optional = true)
        @AllowedPropertiesValue({
                    @AllowedPropertyValue(displayName = "EQUAL", value = "eq"),
                    @AllowedPropertyValue(displayName = "GREATER_THAN", value = "gt"),
                    @AllowedPropertyValue(displayName = "GREATER_THAN_OR_EQUAL", value = "ge"),
                    @AllowedPropertyValue(displayName = "LESS_THAN", value = "lt"),
                    @AllowedPropertyValue(displayName = "LESS_THAN_OR_EQUAL", value = "le"),
                    @AllowedPropertyValue(displayName = "NOT_EQUAL", value = "ne")})
        private String filterCondition;

        public String getAccountName() {
            return accountName;
        }

        public void setAccountName(String accountName) {
            this.accountName = accountName;
        }

        public String getAccountKey() {
            return accountKey;
        }

        public void setAccountKey(String accountKey) {
            this.accountKey = accountKey;
        }

        public String getEndPoint() {
            return endPoint;
        }

        public void setEndPoint(String endPoint) {
            this.endPoint = endPoint;
        }

        public String getTableName() {
            return tableName;
        }

        public void setTableName(String tableName) {
            this.tableName = tableName;
        }

        public String getPartitionKey() {
            return partitionKey;
        }

        public void setPartitionKey(String partitionKey) {
            this.partitionKey = partitionKey;
        }

        public String getRowKey() {
            return rowKey;
        }

        public void setRowKey(String rowKey) {
            this.rowKey = rowKey;
        }

        public boolean isReplaceExistingItems() {
            return replaceExistingItems;
        }

        public void setReplaceExistingItems(boolean replaceExistingItems) {
            this.replaceExistingItems = replaceExistingItems;
        }

        public String getFilterCondition() {
            return filterCondition;
        }

        public void setFilterCondition(String filterCondition) {
            this.filterCondition = filterCondition;
        }
    }
}
