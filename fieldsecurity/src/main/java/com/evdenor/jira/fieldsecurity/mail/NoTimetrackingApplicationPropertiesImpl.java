/*
 * Decorates ApplicationProperties so that the time-tracking option always reads as off, while
 * every other call, reads and writes alike, passes to a delegate. The mail renderer puts it into
 * the template context to hide time-tracking sections from recipients who may not see that field.
 */
package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class NoTimetrackingApplicationPropertiesImpl implements ApplicationProperties {

    private ApplicationProperties delegate;

    /**
     * Takes Object because the template context value arrives untyped.
     */
    public NoTimetrackingApplicationPropertiesImpl(Object applicationProperties) {

        // With no properties supplied, the global application properties are used as the delegate.
        if(applicationProperties == null) {
            this.delegate = ComponentManager.getInstance().getApplicationProperties();
            return;
        }

        try {
            // A value of another type throws ClassCastException here, which is caught so the
            // global instance is used instead. For example, passing a String ends with the global
            // properties as the delegate.
            this.delegate = (ApplicationProperties) applicationProperties;
            return;
        } catch(Exception ex) {
            // not an ApplicationProperties instance, fall back to the default one
        }

        this.delegate = ComponentManager.getInstance().getApplicationProperties();

    }

    @Override
    public boolean getOption(String key) {

        // Only this exact key is forced to false. Reading the same key through getString or asMap
        // still returns the stored value, and setOption on it reaches the delegate but is still
        // read back as false here.
        if("jira.option.timetracking".equals(key)) {
            return false;
        }

        return delegate.getOption(key);

    }

    @Override
    public String getText(String name) {
        return delegate.getText(name);
    }

    @Override
    public String getDefaultBackedText(String name) {
        return delegate.getDefaultBackedText(name);
    }

    /**
     * Writes go to the delegate, so they change the real settings rather than just this wrapper.
     */
    @Override
    public void setText(String name, String value) {
        delegate.setText(name, value);
    }

    @Override
    public String getString(String name) {
        return delegate.getString(name);
    }

    @Override
    public Collection<String> getDefaultKeys() {
        return delegate.getDefaultKeys();
    }

    @Override
    public String getDefaultBackedString(String name) {
        return delegate.getDefaultBackedString(name);
    }

    @Override
    public String getDefaultString(String name) {
        return delegate.getDefaultString(name);
    }

    @Override
    public void setString(String name, String value) {
        delegate.setString(name, value);
    }

    @Override
    public boolean exists(String key) {
        return delegate.exists(key);
    }

    @Override
    public Collection<String> getKeys() {
        return delegate.getKeys();
    }

    @Override
    public void setOption(String key, boolean value) {
        delegate.setOption(key, value);
    }

    @Override
    public String getEncoding() {
        return delegate.getEncoding();
    }

    @Override
    public String getMailEncoding() {
        return delegate.getMailEncoding();
    }

    @Override
    public String getContentType() {
        return delegate.getContentType();
    }

    @Override
    public void refresh() {
        delegate.refresh();
    }

    @Override
    public Locale getDefaultLocale() {
        return delegate.getDefaultLocale();
    }

    @Override
    public Collection<String> getStringsWithPrefix(String prefix) {
        return delegate.getStringsWithPrefix(prefix);
    }

    @Override
    public Map<String, Object> asMap() {
        return delegate.asMap();
    }
}
