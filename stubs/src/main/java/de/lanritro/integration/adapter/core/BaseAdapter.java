/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.adapter.core;

public abstract class BaseAdapter implements Adapter {
  protected Status status;

  @Override
  public void init(Status status, long actionId) throws AdapterException {
    this.status = status;
  }

  @Override
  public void cleanup() throws AdapterException {
    // nothing allocated
  }
}
