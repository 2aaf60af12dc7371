package de.lanritro.integration.adapter.microsoft.azure.datalake;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.lanritro.integration.adapter.core.RequiredAdapterParameterException;

import org.junit.jupiter.api.Test;

class MicrosoftAzureDataLakeStoreConnectorTest {

	@Test
	void createFolderWithBlankCredentialsIsRefused() {
		MicrosoftAzureDataLakeStoreConnector connector = new MicrosoftAzureDataLakeStoreConnector();
		connector.getConfigurationBean().setAccountName("localhost:1");
		connector.getConfigurationBean().setAuthEndpoint("https://localhost:1/token");
		connector.getConfigurationBean().setClientID(" ");
		connector.getConfigurationBean().setFolderPath("in");

		RequiredAdapterParameterException error = assertThrows(RequiredAdapterParameterException.class,
				connector::createFolder);
		assertEquals("The required parameters must be set", error.getMessage());
	}
}
