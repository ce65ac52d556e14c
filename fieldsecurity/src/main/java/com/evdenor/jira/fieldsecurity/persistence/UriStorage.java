package com.evdenor.jira.fieldsecurity.persistence;

import java.util.Collection;

/**
 * Keeps a set of stored URIs.
 */
public interface UriStorage {

	public void addUri(String uri);
	public void deleteUri(String uri);
	public Collection<String> getStoredUris();
	/**
	 * Removes every stored URI. The admin action checks ADMINISTER first.
	 */
	public void deleteAllUris();
	public void validateUris();
}
