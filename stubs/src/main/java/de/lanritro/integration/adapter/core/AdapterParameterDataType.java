/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.adapter.core;

public enum AdapterParameterDataType {
  STRING, PASSWORD, BOOLEAN, INTEGER, ARRAY
}
