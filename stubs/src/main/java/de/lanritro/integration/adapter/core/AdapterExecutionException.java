/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.adapter.core;

public class AdapterExecutionException extends RuntimeException {
  public AdapterExecutionException(Throwable cause) {
    super(cause);
  }
}
