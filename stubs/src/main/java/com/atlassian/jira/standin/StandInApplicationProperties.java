// Stand-in for JIRA 4.4, which no registry serves: JIRA's application properties.
package com.atlassian.jira.standin;

import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/** JIRA's settings: the ones set (from the data file) over the defaults of jira-application.properties. */
public class StandInApplicationProperties implements ApplicationProperties {
	private final Map<String, Object> defaults = new HashMap<String, Object>();
	private final Map<String, Object> values = new HashMap<String, Object>();

	/**
	 * Sets only five defaults, where JIRA loads many more from jira-application.properties.
	 */
	public StandInApplicationProperties() {
		defaults.put("jira.projectkey.pattern", "([A-Z][A-Z]+)");
		defaults.put("jira.option.timetracking", Boolean.TRUE);
		defaults.put("webwork.i18n.encoding", "UTF-8");
		defaults.put("jira.i18n.email.encoding", "UTF-8");
		defaults.put("jira.baseurl", "http://localhost:8090");
	}

	private String string(Object value) {
		return value == null ? null : value.toString();
	}

	@Override
	public boolean getOption(String key) {
		return Boolean.parseBoolean(string(values.containsKey(key) ? values.get(key) : defaults.get(key)));
	}

	@Override
	public String getText(String name) {
		return getString(name);
	}

	@Override
	public String getDefaultBackedText(String name) {
		return getDefaultBackedString(name);
	}

	@Override
	public void setText(String name, String value) {
		setString(name, value);
	}

	@Override
	public String getString(String name) {
		return string(values.get(name));
	}

	@Override
	public Collection<String> getDefaultKeys() {
		return defaults.keySet();
	}

	@Override
	public String getDefaultBackedString(String name) {
		return values.containsKey(name) ? getString(name) : getDefaultString(name);
	}

	@Override
	public String getDefaultString(String name) {
		return string(defaults.get(name));
	}

	@Override
	public void setString(String name, String value) {
		values.put(name, value);
	}

	@Override
	public boolean exists(String key) {
		return values.containsKey(key);
	}

	@Override
	public Collection<String> getKeys() {
		return values.keySet();
	}

	@Override
	public void setOption(String key, boolean value) {
		values.put(key, Boolean.valueOf(value));
	}

	@Override
	public String getEncoding() {
		return getDefaultBackedString("webwork.i18n.encoding");
	}

	@Override
	public String getMailEncoding() {
		return getDefaultBackedString("jira.i18n.email.encoding");
	}

	@Override
	public String getContentType() {
		return "text/html; charset=" + getEncoding();
	}

	@Override
	public void refresh() {
		// the values live in memory only: there is nothing to reload
	}

	/**
	 * Always Locale.US here, whatever is set; JIRA derives the default locale from its settings.
	 */
	@Override
	public Locale getDefaultLocale() {
		return Locale.US;
	}

	@Override
	public Collection<String> getStringsWithPrefix(String prefix) {
		return values.keySet().stream().filter(k -> k.startsWith(prefix)).map(this::getString).collect(Collectors.toList());
	}

	@Override
	public Map<String, Object> asMap() {
		Map<String, Object> map = new HashMap<String, Object>(defaults);
		map.putAll(values);
		return map;
	}
}
