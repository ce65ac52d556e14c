/*
 * Renders outgoing mail templates so that each recipient sees only what field security lets them
 * see, then hands the edited context to JIRA's own renderer. When the context names a recipient,
 * their hidden fields are computed once and used to wrap the issue and to switch off time
 * tracking. The changelog is replaced by a copy whose change items are filtered per recipient, and
 * the issue table HTML is reprocessed for that user. The context map is changed in place before
 * the final super call, so the template only ever sees the filtered values.
 */
package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.velocity.JiraVelocityManager;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.filter.processor.IssueNavigatorHtmlProcessor;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.velocity.exception.VelocityException;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

public class JFSVelocityManager extends JiraVelocityManager {

    private static Logger log = Logger.getLogger(JFSVelocityManager.class);

    /**
     * Resolved through the OSGi component lookup when each instance is created.
     */
    private FieldSecurityManager jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);

    private IssueManager issueManager;

    private TemplateIssueWrapperFactory templateIssueWrapperFactory = ComponentManager.getOSGiComponentInstanceOfType(TemplateIssueWrapperFactory.class);


    public JFSVelocityManager(JiraAuthenticationContext authenticationContext, IssueManager issueManager) {
        super(authenticationContext);
        this.issueManager = issueManager;
    }


    @Override
    public String getEncodedBodyForContent(String content, String baseurl, Map contextParameters) throws VelocityException {

        // Without a recipient there is no user to filter for, so rendering falls straight through
        // unchanged.
        if (!contextParameters.containsKey("recipient") ) {
            return super.getEncodedBodyForContent(content, baseurl, contextParameters);
        }

        final User recipientUser  = (User) contextParameters.get("recipient");
        log.debug(recipientUser);

        Issue issue = null;
        // A value that is not an Issue is logged and leaves issue null; the hidden-field lookup
        // below is still made with that null.
        try {
            issue = (Issue) contextParameters.get("issue");
        } catch (Exception e) {
            log.debug(e.getMessage(), e);
        }

        List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(recipientUser, issue);

        // The issue is wrapped only when something is actually hidden; otherwise the original
        // issue object stays in the context.
        if(issue != null && hiddenFields.size() > 0) {
            contextParameters.put("issue", templateIssueWrapperFactory.getTemplateIssueWrapper(issue, hiddenFields));
        }

        // Swaps in properties that report the time-tracking option as off, so template sections
        // guarded by that option are skipped for this recipient.
        if(hiddenFields.contains(new FieldInfo("timetracking"))) {
            ApplicationProperties noTimetrackingProps = new NoTimetrackingApplicationPropertiesImpl(contextParameters.get("applicationProperties"));
            contextParameters.put("applicationProperties", noTimetrackingProps);
        }

        //retrieve changelog
        GenericValue changeLog = (GenericValue) contextParameters.get("changelog");
        GenericValue newChangeLog = null;
        // The anonymous copy overrides getRelated only for "ChildChangeItem", so filtering happens
        // lazily whenever the template asks for change items. The block below therefore runs
        // whenever a changelog is present.
        if(changeLog != null && ((newChangeLog = new GenericValue(changeLog){
            @Override
            public List getRelated(String relationName) throws GenericEntityException {
                if(!"ChildChangeItem".equals(relationName)) {
                    return super.getRelated(relationName);
                } else {

                    try {

                        // Hidden fields are recomputed for the changelog's own issue id rather
                        // than taken from the context issue.
                        Long issueId = this.getLong("issue");
                        Issue issue = issueManager.getIssueObject(issueId);
                        List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(recipientUser, issue);

                        List<String> hiddenFieldIds = new ArrayList<String>();
                        // A single hidden FieldInfo can expand to several field ids through its
                        // processor plugin, and all of them are collected.
                        for(FieldInfo field : hiddenFields) {
                            Collection<String> fieldIds =
                                    FieldsProvider.getProcessorPlugin(field).getFieldIds();

                            hiddenFieldIds.addAll(fieldIds);
                        }

                        //filter all child change items related to current changelog
                        List<GenericValue> retval = new ArrayList<GenericValue>();

                        List<GenericValue> related = super.getRelated(relationName);
                        for(GenericValue val : related) {
                            // Prefers the "fieldid" key and falls back to "field" when the key is
                            // absent or null. For example, an item with no fieldid and field "Fix
                            // Version" is matched against the hidden ids as "Fix Version".
                            String fieldId = val.getAllKeys().contains("fieldid") ?
                                    val.getString("fieldid") :
                                    null;

                            if(fieldId == null) {
                                fieldId = val.getString("field");
                            }

                            if(!hiddenFieldIds.contains(fieldId)) {
                                retval.add(val);
                            }
                        }

                        return retval;

                    } catch(Throwable t) {
                        log.error("Exception while filtering changelog: " + t.getMessage(), t);
                        // On any failure no change items are returned, and the check below then
                        // drops the changelog entirely.
                        return new ArrayList<GenericValue>(); // none rather than changes to fields hidden from the recipient
                    }

                }
            }
        }) != null)) {
            try {
                // This calls the overridden getRelated, so the filtering runs here and again when
                // the template renders. If nothing visible is left, the changelog is removed so no
                // empty change section is sent.
                if(newChangeLog.getRelated("ChildChangeItem").size() == 0) {
                    contextParameters.remove("changelog");
                } else {
                    contextParameters.put("changelog", newChangeLog);
                }
            } catch(GenericEntityException e) {
                log.error(e.getMessage(), e);
                contextParameters.remove("changelog");
            }

        }

        //filter the issue table html for the recipient
        if(contextParameters.containsKey("issueTableHtml")) {
            // The thread's context class loader is saved and switched to the plugin's loader so
            // the HTML processing classes resolve. The finally block restores it even on failure.
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            try {
                Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
                String issueTableHtml = contextParameters.get("issueTableHtml").toString();

                IssueNavigatorHtmlProcessor proc = new IssueNavigatorHtmlProcessor();
                proc.setPresetUser(recipientUser);
                HtmlPage page = proc.getProcessedPage(issueTableHtml, "UTF-8", null);
                // Evaluates a script in the processed page to read back the inner HTML of its
                // body, which becomes the filtered table.
                issueTableHtml = page.executeJavaScript("$('body').html()").getJavaScriptResult().toString();
                log.debug(issueTableHtml);

                contextParameters.put("issueTableHtml", issueTableHtml);

            } catch(Exception ex) {
                log.error(ex.getMessage(), ex);
                // On any failure the table is blanked rather than sent unfiltered.
                contextParameters.put("issueTableHtml", "");

            } finally {
                Thread.currentThread().setContextClassLoader(cl);
            }
        }

        // Every path that got past the recipient check renders here, using the edited context.
        return super.getEncodedBodyForContent(content, baseurl, contextParameters);
    }

}
