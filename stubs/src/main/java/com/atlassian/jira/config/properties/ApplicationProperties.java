// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.config.properties;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public interface ApplicationProperties {
	boolean getOption(String key);

	String getText(String name);

	String getDefaultBackedText(String name);

	void setText(String name, String value);

	String getString(String name);

	Collection<String> getDefaultKeys();

	String getDefaultBackedString(String name);

	String getDefaultString(String name);

	void setString(String name, String value);

	boolean exists(String key);

	Collection<String> getKeys();

	void setOption(String key, boolean value);

	String getEncoding();

	String getMailEncoding();

	String getContentType();

	void refresh();

	Locale getDefaultLocale();

	Collection<String> getStringsWithPrefix(String prefix);

	Map<String, Object> asMap();
}
