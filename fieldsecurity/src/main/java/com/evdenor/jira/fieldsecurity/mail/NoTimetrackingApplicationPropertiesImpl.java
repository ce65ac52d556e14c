package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;

import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public class NoTimetrackingApplicationPropertiesImpl implements ApplicationProperties {

    private ApplicationProperties object;

    public NoTimetrackingApplicationPropertiesImpl(Object object) {

        if(object == null) {
            this.object = ComponentManager.getInstance().getApplicationProperties();
            return;
        }

        try {
            this.object = (ApplicationProperties) object;
            return;
        } catch(Exception ex) {
            // not an ApplicationProperties instance, fall back to the default one
        }

        this.object = ComponentManager.getInstance().getApplicationProperties();

    }

    @Override
    public boolean getOption(String key) {

        if("jira.option.timetracking".equals(key)) {
            return false;
        }

        return object.getOption(key);

    }

    @Override
    public String getText(String name) {
        return object.getText(name);
    }

    @Override
    public String getDefaultBackedText(String name) {
        return object.getDefaultBackedText(name);
    }

    @Override
    public void setText(String name, String value) {
        object.setText(name, value);
    }

    @Override
    public String getString(String name) {
        return object.getString(name);
    }

    @Override
    public Collection<String> getDefaultKeys() {
        return object.getDefaultKeys();
    }

    @Override
    public String getDefaultBackedString(String name) {
        return object.getDefaultBackedString(name);
    }

    @Override
    public String getDefaultString(String name) {
        return object.getDefaultString(name);
    }

    @Override
    public void setString(String name, String value) {
        object.setString(name, value);
    }

    @Override
    public boolean exists(String key) {
        return object.exists(key);
    }

    @Override
    public Collection<String> getKeys() {
        return object.getKeys();
    }

    @Override
    public void setOption(String key, boolean value) {
        object.setOption(key, value);
    }

    @Override
    public String getEncoding() {
        return object.getEncoding();
    }

    @Override
    public String getMailEncoding() {
        return object.getMailEncoding();
    }

    @Override
    public String getContentType() {
        return object.getContentType();
    }

    @Override
    public void refresh() {
        object.refresh();
    }

    @Override
    public Locale getDefaultLocale() {
        return object.getDefaultLocale();
    }

    @Override
    public Collection<String> getStringsWithPrefix(String prefix) {
        return object.getStringsWithPrefix(prefix);
    }

    @Override
    public Map<String, Object> asMap() {
        return object.asMap();
    }
}
