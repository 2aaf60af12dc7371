/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.adapter.core;

public interface Adapter {
  void init(Status status, long actionId) throws AdapterException;

  void cleanup() throws AdapterException;

  Object getConfigurationBean();
}
