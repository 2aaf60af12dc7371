package de.lanritro.integration.adapter.microsoft.azure.table;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.junit.jupiter.api.Test;

class MicrosoftAzureTableStorageAdapterTest {

    @Test
    void createTableWithoutTableNameIsAnError() throws Exception {
        MicrosoftAzureTableStorageAdapter adapter = new MicrosoftAzureTableStorageAdapter();
        Status status = new Status();
        adapter.init(status, 1);

        byte[] result = adapter.doCreateTable(X4DocumentFactory.createX4Document("<a/>", "UTF-8", null))
                .getAsByteArray();

        assertEquals("Table name is required Param", new String(result, "UTF-8"));
        assertTrue(status.isError());
    }
}
