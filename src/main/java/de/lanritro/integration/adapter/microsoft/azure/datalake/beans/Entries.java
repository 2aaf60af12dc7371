/*
 * Holds the list of file and folder entries that a directory listing returns; the list is null
 * until set.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake.beans;

import java.util.List;

/**
 * The files and folders that EnumerateDirectory returns.
 */
public class Entries {

	private List<Entry> entry;

	public List<Entry> getEntry() {
		return entry;
	}

	public void setEntry(List<Entry> entry) {
		this.entry = entry;
	}

}
