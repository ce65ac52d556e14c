/*
 * Gives notification templates an issue whose assignee and custom-field values read as null when
 * those fields are hidden from the recipient. The constructor collects the field ids that every
 * hidden field's plugin reports, once. The three overridden getters consult that set on each call;
 * the other getters are inherited as they are.
 */
package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.mail.TemplateIssue;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The issue as a notification template sees it ($issue): the TemplateIssue
 * without the values of the fields hidden from the recipient
 */
public class TemplateIssueWrapper extends TemplateIssue {

    /**
     * Holds field ids rather than FieldInfo objects, so each getter can test one id directly; one
     * plugin may add several ids.
     */
    private final Set<String> hiddenFieldIds = new HashSet<String>();

    public TemplateIssueWrapper(TemplateIssue templateIssue, List<FieldInfo> hiddenFields) {
        super(templateIssue, null, null, null, null, null);
        for (FieldInfo field : hiddenFields) {
            hiddenFieldIds.addAll(FieldsProvider.getProcessorPlugin(field).getFieldIds());
        }
    }

    @Override
    public String getAssigneeId() {
        // The assignee counts as hidden only when some plugin listed FieldsProvider.ASSIGNEE among
        // its ids.
        return hiddenFieldIds.contains(FieldsProvider.ASSIGNEE) ? null : super.getAssigneeId();
    }

    @Override
    public User getAssigneeUser() {
        return hiddenFieldIds.contains(FieldsProvider.ASSIGNEE) ? null : super.getAssigneeUser();
    }

    @Override
    public Object getCustomFieldValue(CustomField customField) {
        return hiddenFieldIds.contains(customField.getId()) ? null : super.getCustomFieldValue(customField);
    }
}
