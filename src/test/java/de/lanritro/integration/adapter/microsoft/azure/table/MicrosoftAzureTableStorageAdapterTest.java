/*
 * Exercises the table storage adapter against a local table endpoint from LocalServices, with a
 * fresh table named from a counter for every test. run() always sets account, key, endpoint,
 * table, partition "p" and row "r", and a test can unset any of these by passing the bare name.
 * Tests create entities with put() and read them back through the SDK with stored(). Failures do
 * not throw: the adapter returns either null or a text document holding the message, and sets an
 * error status.
 */
package de.lanritro.integration.adapter.microsoft.azure.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.CloudTableClient;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.EntityProperty;
import com.microsoft.azure.storage.table.TableOperation;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.AdapterRunner;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standins.LocalServices;

class MicrosoftAzureTableStorageAdapterTest {
    private static final AtomicInteger COUNT = new AtomicInteger();
    private static LocalServices services;
    /**
     * Built once and shared, while each test gets its own table reference.
     */
    private static CloudTableClient client;

    private CloudTable table;
    private X4Document input;
    private Status status;

    @BeforeAll
    static void startAzurite() throws Exception {
        services = LocalServices.start();
        // The endpoint is given explicitly, so the client reaches the same local service that the
        // adapter's endPoint setting names.
        client = CloudStorageAccount.parse("AccountName=" + LocalServices.ACCOUNT + ";AccountKey=" + LocalServices.KEY
                + ";TableEndpoint=" + services.tableEndPoint()).createCloudTableClient();
    }

    @BeforeEach
    void newTable() throws Exception {
        // Only a reference, so the table exists once put(), create() or an adapter call has made
        // it.
        table = client.getTableReference("table" + COUNT.incrementAndGet());
    }

    private Object run(String operation, String input, String... settings) throws Exception {
        List<String> all = new ArrayList<>(List.of("accountName=" + LocalServices.ACCOUNT,
                "accountKey=" + LocalServices.KEY, "endPoint=" + services.tableEndPoint(), "tableName=" + table.getName(),
                "partitionKey=p", "rowKey=r"));
        all.addAll(List.of(settings));
        // a bare name leaves that parameter unset
        all.removeIf(setting -> !setting.contains("=") || List.of(settings).contains(setting.split("=")[0]));
        this.input = X4DocumentFactory.createX4Document(input, "UTF-8", null);
        status = new Status();
        return AdapterRunner.run(new MicrosoftAzureTableStorageAdapter(), operation, this.input, status,
                all.toArray(new String[0]));
    }

    private static String text(Object result) {
        return new String(((X4Document) result).getAsByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Creates the table if needed and adds the name and value pairs; an odd count throws on the
     * last name. insertOrReplace overwrites any entity with the same keys, and with no pairs the
     * entity has keys only.
     */
    private void put(String partitionKey, String rowKey, String... namesAndValues) throws Exception {
        table.createIfNotExists();
        DynamicTableEntity entity = new DynamicTableEntity(partitionKey, rowKey);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            entity.getProperties().put(namesAndValues[i], new EntityProperty(namesAndValues[i + 1]));
        }
        table.execute(TableOperation.insertOrReplace(entity));
    }

    /**
     * Returns null for a missing entity, which the delete test relies on; otherwise the properties
     * as strings in a sorted map.
     */
    private Map<String, String> stored(String partitionKey, String rowKey) throws Exception {
        DynamicTableEntity entity = table.execute(TableOperation.retrieve(partitionKey, rowKey,
                DynamicTableEntity.class)).getResultAsType();
        if (entity == null) {
            return null;
        }
        Map<String, String> properties = new TreeMap<>();
        entity.getProperties().forEach((name, value) -> properties.put(name, value.getValueAsString()));
        return properties;
    }

    @Test
    void createTableCreatesANewTableOnly() throws Exception {
        // The first create returns the input document.
        Object result = run("CreateTable", "<in/>");
        assertSame(input, result);
        assertTrue(table.exists());

        // A second create finds the table already there and returns null with status 0.
        assertNull(run("CreateTable", "<in/>"));
        assertEquals(0, status.getStatus());
    }

    @Test
    void listTableNamesEveryTable() throws Exception {
        table.create();
        CloudTable other = client.getTableReference("other" + COUNT.incrementAndGet());
        other.create();

        String result = text(run("ListTable", "<in/>"));

        // Each table appears as an empty element named after it.
        assertTrue(result.contains("<" + table.getName() + "/>") && result.contains("<" + other.getName() + "/>"),
                result);
    }

    @Test
    void deleteTableRemovesAnExistingTableOnly() throws Exception {
        table.create();

        Object result = run("DeleteTable", "<in/>");
        assertSame(input, result);
        assertFalse(table.exists());

        assertNull(run("DeleteTable", "<in/>"));
        assertEquals(0, status.getStatus());
    }

    @Test
    void insertEntityStoresOrReplacesTheWholeEntity() throws Exception {
        // Creates the table with another row, since InsertEntity does not create tables (the last
        // test shows the error).
        put("p", "other");

        run("InsertEntity", "<e><a name=\"color\" value=\"red\"/><a name=\"size\" value=\"9\"/></e>");
        assertEquals(Map.of("color", "red", "size", "9"), stored("p", "r"));

        // A second insert replaces the whole entity, so color and size are gone.
        run("InsertEntity", "<e><a name=\"shape\" value=\"round\"/></e>");
        assertEquals(Map.of("shape", "round"), stored("p", "r"));
    }

    @Test
    void insertBatchEntitiesTakesTheKeysFromTheElements() throws Exception {
        table.create();

        // The empty key settings leave each element's partitionKey and rowKey attributes to supply
        // the keys.
        run("InsertBatchEntities", "<list><e partitionKey=\"q\" rowKey=\"1\"><a name=\"n\" value=\"one\"/></e>"
                + "<e partitionKey=\"q\" rowKey=\"2\"><a name=\"n\" value=\"two\"/></e></list>", "partitionKey=",
                "rowKey=");

        assertEquals(Map.of("n", "one"), stored("q", "1"));
        assertEquals(Map.of("n", "two"), stored("q", "2"));
    }

    @Test
    void retrieveEntityReturnsItsPropertiesOrAnError() throws Exception {
        put("p", "r", "color", "red");

        String found = text(run("RetrieveEntity", "<in/>"));
        // The output lists rowKey before partitionKey, and each property as its own element.
        assertTrue(found.endsWith("<Entity rowKey=\"r\" partitionKey=\"p\"><Properties value=\"red\" name=\"color\"/>"
                + "</Entity>"), found);

        // "rowKey=none" comes after the default "rowKey=r" and takes over; the missing entity
        // gives a message inside the Entity element and an error status.
        String missing = text(run("RetrieveEntity", "<in/>", "rowKey=none"));
        assertTrue(missing.endsWith("<Entity rowKey=\"none\" partitionKey=\"p\">Entity in Table(" + table.getName()
                + ") not found</Entity>"), missing);
        assertTrue(status.isError());
    }

    @Test
    void retrieveAllEntitiesReadsOnlyTheConfiguredPartition() throws Exception {
        put("p", "1", "n", "one");
        put("p", "2", "n", "two");
        put("q", "3", "n", "three");

        // Only partition p is read, so row 3 of partition q is left out.
        String result = text(run("RetrieveAllEntities", "<in/>"));

        assertTrue(result.endsWith("<ListEntities><Entity rowKey=\"1\" partitionKey=\"p\"><Properties value=\"one\" "
                + "name=\"n\"/></Entity><Entity rowKey=\"2\" partitionKey=\"p\"><Properties value=\"two\" name=\"n\"/>"
                + "</Entity></ListEntities>"), result);
    }

    @Test
    void modifyEntityMergesOrReplaces() throws Exception {
        put("p", "r", "color", "red", "size", "9");

        // The default merge keeps size and changes color, while replaceExistingItems=true drops
        // every property not in the input.
        run("ModifyEntity", "<e><a name=\"color\" value=\"blue\"/></e>");
        assertEquals(Map.of("color", "blue", "size", "9"), stored("p", "r"));

        run("ModifyEntity", "<e><a name=\"shape\" value=\"round\"/></e>", "replaceExistingItems=true");
        assertEquals(Map.of("shape", "round"), stored("p", "r"));
    }

    @Test
    void retrieveRangeEntitiesComparesRowKeysAsStrings() throws Exception {
        put("p", "10");
        put("p", "9");
        put("p", "2");
        put("q", "5");

        // Row keys compare as text, so "10" sorts before "2" and falls outside ge "2", while "9"
        // is inside. Partition q is excluded, and entities without properties come back as empty
        // elements.
        String result = text(run("RetrieveRangeEntities", "<in/>", "rowKey=2", "filterCondition=ge"));

        assertTrue(result.endsWith("<ListEntities><Entity rowKey=\"2\" partitionKey=\"p\"/><Entity rowKey=\"9\" "
                + "partitionKey=\"p\"/></ListEntities>"), result);
    }

    @Test
    void deleteEntityRemovesAnExistingEntityOnly() throws Exception {
        put("p", "r");

        // Deleting an existing entity returns the input; deleting it again returns null with
        // status 0.
        Object result = run("DeleteEntity", "<in/>");
        assertSame(input, result);
        assertNull(stored("p", "r"));

        assertNull(run("DeleteEntity", "<in/>"));
        assertEquals(0, status.getStatus());
    }

    @Test
    void querySubsetOfEntityPropertiesReturnsTheNamedProperties() throws Exception {
        put("p", "r", "color", "red", "size", "9", "shape", "round");

        String one = text(run("QuerySubsetOfEntityProperties", "<list><a name=\"color\"/></list>"));
        // The keys come back as separate Property elements, followed by only the named properties.
        assertTrue(one.endsWith("<ListEntities><Entity><Property PartitionKey=\"p\"/><Property RowKey=\"r\"/>"
                + "<Property value=\"red\" name=\"color\"/></Entity></ListEntities>"), one);

        String several = text(run("QuerySubsetOfEntityProperties", "<list><a name=\"color\"/><a name=\"size\"/></list>"));
        assertTrue(several.contains("<Property value=\"red\" name=\"color\"/>")
                && several.contains("<Property value=\"9\" name=\"size\"/>") && !several.contains("round"), several);
        assertFalse(status.isError());

        put("q", "s", "color", "blue");
        // With rowKey unset, the query returns entities from both partitions, even though
        // partitionKey=p is still set.
        String everyEntity = text(run("QuerySubsetOfEntityProperties", "<list><a name=\"color\"/></list>", "rowKey"));
        assertTrue(everyEntity.contains("red") && everyEntity.contains("blue"), everyEntity);
    }

    @Test
    void errorsComeBackAsTheMessageDocument() throws Exception {
        for (String operation : List.of("CreateTable", "DeleteTable", "InsertEntity", "InsertBatchEntities",
                "RetrieveEntity", "RetrieveAllEntities", "ModifyEntity", "RetrieveRangeEntities", "DeleteEntity",
                "QuerySubsetOfEntityProperties")) {
            // An empty table name makes every operation return a message starting with "Table
            // name" and set an error status.
            String result = text(run(operation, "<list><a name=\"x\"/></list>", "tableName="));
            assertTrue(result.startsWith("Table name"), operation + ": " + result);
            assertTrue(status.isError(), operation);
        }

        for (String operation : List.of("InsertEntity", "RetrieveEntity", "ModifyEntity", "DeleteEntity")) {
            for (String unsetKey : List.of("partitionKey", "rowKey")) {
                // The bare key name unsets that key, and each of the four single-entity operations
                // returns the same fixed message.
                String result = text(run(operation, "<e><a name=\"color\" value=\"red\"/></e>", unsetKey));
                assertEquals("Table name, PartitionKey and RowKey are required Params", result, operation);
                assertTrue(status.isError(), operation);
            }
        }

        // An input list with no named properties is rejected as wrong content.
        String result = text(run("QuerySubsetOfEntityProperties", "<list/>"));
        assertEquals("Wrong input XML document content", result);

        // Nothing in this test created the table, so the insert fails with the service error and a
        // hint.
        result = text(run("InsertEntity", "<e><a name=\"color\" value=\"red\"/></e>"));
        assertTrue(result.endsWith(" check that the table exists."), result);
        assertTrue(status.isError());
    }
}
