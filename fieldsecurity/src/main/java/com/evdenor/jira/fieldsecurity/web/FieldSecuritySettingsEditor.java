/*
 * Admin action that shows and saves plugin settings held in the shared FieldSecuritySettings
 * object. The is/get accessors read the current stored value, copy it into the matching field and
 * log it. The setters only record the submitted value. doExecute writes all five submitted values
 * back to the settings and redirects to this action's default view. The remaining getters expose
 * build, JIRA version, charset and Velocity details for display.
 */
package com.evdenor.jira.fieldsecurity.web;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.atlassian.velocity.VelocityManager;
import com.evdenor.jira.fieldsecurity.BuildInfo;
import com.evdenor.jira.fieldsecurity.FieldSecuritySettings;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.filter.CharResponseWrapper;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;

import java.nio.charset.Charset;

import org.apache.log4j.Logger;

@WebSudoRequired
public class FieldSecuritySettingsEditor extends JFSAdminWebActionSupport {
    static Logger log = Logger.getLogger(FieldSecuritySettingsEditor.class);

    protected FieldSecuritySettings fieldSecuritySettings;

    /**
     * These input fields are bound from the form, and any flag whose parameter is absent stays at
     * its default of false.
     */
    protected boolean blockUnknownURLs;
    protected boolean storeUnknownURLs;
    private boolean dumpToFile;
    private boolean pluginDisabled;

    protected String logLevel;

    public FieldSecuritySettingsEditor(final PermissionManager permissionManager, final FieldSecuritySettings fieldSecuritySettings,
            final FieldSecurityManager jfsManager) {
        super(permissionManager, jfsManager);
        this.fieldSecuritySettings = fieldSecuritySettings;
    }

    @Override
    @RequiresXsrfCheck
    protected String doExecute() throws Exception {
        if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser())) {
            return "login";
        }

        // All five values are written on every submit, so a checkbox left unchecked in the form is
        // stored as false.
        fieldSecuritySettings.setBlockUnknownURLs(blockUnknownURLs);
        fieldSecuritySettings.setStoreUnknownURLs(storeUnknownURLs);
        fieldSecuritySettings.setDumpToFileEnabled(dumpToFile);
        fieldSecuritySettings.setLogLevel(logLevel);
        fieldSecuritySettings.setDisabled(pluginDisabled);
        // Redirects to the "!default" view of whatever action name this instance was mapped under.
        return forceRedirect(getActionName() + "!default.jspa");
    }

    public boolean isBlockUnknownUrls() {
        // Reading overwrites the field with the stored value, so the form shows what is saved.
        blockUnknownURLs = fieldSecuritySettings.isBlockUnknownURLs();
        log.debug("blockUnknownURLs=" + blockUnknownURLs);
        return blockUnknownURLs;
    }

    public void setBlockUnknownUrls(final boolean value) {
        log.debug("new value of blockUnknownURLs=" + value);
        this.blockUnknownURLs = value;
    }

    public boolean isStoreUnknownUrls() {
        storeUnknownURLs = fieldSecuritySettings.isStoreUnknownURLs();
        log.debug("storeUnknownURLs=" + storeUnknownURLs);
        return storeUnknownURLs;
    }

    public void setStoreUnknownUrls(final boolean value) {
        log.debug("new value of storeUnknownURLs=" + value);
        this.storeUnknownURLs = value;
    }

    public String getLogLevel() {
        // Same pattern as the boolean getters: the stored level replaces the field value before it
        // is returned.
        logLevel = fieldSecuritySettings.getLogLevel();
        log.debug("logLevel=" + logLevel);
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        log.debug("new value of logLevel=" + logLevel);
        this.logLevel = logLevel;
    }
    
    public boolean isDumpToFile() {
        dumpToFile = fieldSecuritySettings.isDumpToFileEnabled();
        log.debug("dumpToFile=" + dumpToFile);
        return dumpToFile;
    }
    
    public void setDumpToFile(boolean value) {
        log.debug("new value of dumpToFile=" + value);
        this.dumpToFile = value;
    }    
    
    public boolean isPluginDisabled() {
        // Unlike the other getters, this reads the stored flag without copying it into
        // pluginDisabled.
        return fieldSecuritySettings.isDisabled();
    }

    public void setPluginDisabled(final boolean value) {
        this.pluginDisabled = value;
    }

    public boolean isPluginTemporaryDisabled() {
        // A separate stored flag from isDisabled; this action has no setter for it.
        return fieldSecuritySettings.isTemporaryDisabled();
    }

    public BuildInfo getBuildInfo() {
        return new BuildInfo();
    }

    public String getJiraVersion() {
        return JiraVersionUtils.getJiraVersion().toString();
    }

    public String getJiraVersionName() {
        return JiraVersionUtils.getJiraVersionName();
    }

    public Charset getDefaultCharset() {
        // JVM default charset, shown next to the response wrapper's charset from getCharset.
        return Charset.defaultCharset();
    }

    public Charset getCharset() {
        return CharResponseWrapper.getCharset();
    }

    public String getVelocityManagerClass() {
    	// Looks up the registered VelocityManager component and reports the name of its concrete
    	// runtime class.
    	Object cmp = ComponentManager.getComponentInstanceOfType(VelocityManager.class);
    	return cmp.getClass().getName();
    }
    
}
