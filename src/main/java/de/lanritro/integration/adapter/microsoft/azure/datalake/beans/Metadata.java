/*
 * Wraps the single entry that a metadata query returns; the entry is null until set.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake.beans;

/**
 * The file or folder that GetMetadata returns.
 */
public class Metadata {

	private Entry entry;

	public Entry getEntry() {
		return entry;
	}

	public void setEntry(Entry entry) {
		this.entry = entry;
	}

}
