/* Stand-in for the integration server's adapter API: only the members the adapters call. */
package de.lanritro.integration.server.license;

/** What the server does when no licence covers an adapter. */
public enum Reaction {
  /** Log the violation and run the adapter all the same. */
  Log
}
