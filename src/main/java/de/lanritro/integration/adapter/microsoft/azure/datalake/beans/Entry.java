/*
 * Mutable bean for one file or folder of the store. Every attribute, including the permission and
 * both times, is kept as a String with a plain getter and setter and no checks, so each field
 * stays null until a setter fills it.
 */
package de.lanritro.integration.adapter.microsoft.azure.datalake.beans;

/**
 * One file or folder of the store, as the connector reports it.
 */
public class Entry {

	/**
	 * The connector tests read this back as "FILE" or "DIRECTORY".
	 */
	private String type;
	/**
	 * The path from the store root, such as "/t1/a.txt", while name holds only the last part, such
	 * as "a.txt".
	 */
	private String fullName;
	private String name;
	/**
	 * An octal string as set, for example "640".
	 */
	private String permission;
	private String user;
	private String group;
	private String lastModifiedTime;
	private String lastAccessTime;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPermission() {
		return permission;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getGroup() {
		return group;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public String getLastModifiedTime() {
		return lastModifiedTime;
	}

	public void setLastModifiedTime(String lastModifiedTime) {
		this.lastModifiedTime = lastModifiedTime;
	}

	public String getLastAccessTime() {
		return lastAccessTime;
	}

	public void setLastAccessTime(String lastAccessTime) {
		this.lastAccessTime = lastAccessTime;
	}

}
