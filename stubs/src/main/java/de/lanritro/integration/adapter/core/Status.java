/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.adapter.core;

/** The outcome of one action: it starts as success; the server reads it back afterwards. */
public class Status {
  public static final int SUCCESS = 1;
  public static final int ERROR = -1;

  private int status = SUCCESS;

  public void setStatus(int status) {
    this.status = status;
  }

  public void setError() {
    this.status = ERROR;
  }

  public int getStatus() {
    return status;
  }

  public boolean isError() {
    return status == ERROR;
  }

  @Override
  public String toString() {
    return "Status: " + status + (isError() ? " (error)" : status == SUCCESS ? " (success)" : "");
  }
}
