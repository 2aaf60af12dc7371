package de.lanritro.integration.adapter.microsoft.azure.blob;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.junit.jupiter.api.Test;

class MicrosoftAzureBlobStorageAdapterTest {

  @Test
  void uploadWithoutContainerOrBlobNameIsAnError() throws Exception {
    for (String container : new String[] {null, "c"}) {
      MicrosoftAzureBlobStorageAdapter adapter = new MicrosoftAzureBlobStorageAdapter();
      MicrosoftAzureBlobStorageAdapter.ConfigurationBean config =
          (MicrosoftAzureBlobStorageAdapter.ConfigurationBean) adapter.getConfigurationBean();
      config.setContainerName(container);
      Status status = new Status();
      adapter.init(status, 1);
      X4Document input = X4DocumentFactory.createX4Document("data", "UTF-8", null);

      assertSame(input, adapter.doUpload(input));
      assertTrue(status.isError());
    }
  }
}
