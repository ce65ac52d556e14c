/*
 * Contract for building a wrapper that hides the given fields of an issue in mail templates.
 */
package com.evdenor.jira.fieldsecurity.mail;

import com.atlassian.jira.issue.Issue;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.List;

public interface TemplateIssueWrapperFactory {

    TemplateIssueWrapper getTemplateIssueWrapper(Issue issue, List<FieldInfo> hiddenFields);

}
