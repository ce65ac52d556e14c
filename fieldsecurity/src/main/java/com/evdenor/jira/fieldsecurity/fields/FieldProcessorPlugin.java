package com.evdenor.jira.fieldsecurity.fields;

import com.atlassian.jira.issue.Issue;

import java.util.Collection;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Element;

/**
 * Defines what one field's processor provides: jQuery snippets for each page type, the field ids
 * those snippets cover, in-place filtering of SOAP and XML issue data, and whether a report may
 * run.
 */
public interface FieldProcessorPlugin {

	public String getIssueViewCommand();
	public String getIssueEditCommand();
    public String getIssueConvertCommand();
	public String getIssueMoveCommand();
	public String getBulkEditDetailsCommand();
	public String getBulkMigrateSetFieldsCommand();
	public String getBulkTransitionCommand();
	/**
	 * The base class loops over these ids when it builds its history, move/convert and navigator
	 * snippets.
	 */
	public Collection<String> getFieldIds();
	public String getIssueNavigatorHtmlCommand(Long issueId);
	public String getWorklogCommand();
	public String getIssuePrintViewCommand(Issue issue);
	/**
	 * Implementations return true only when they changed the element.
	 */
	public boolean filterSoapIssueElement(MessageElement issueEl);
	public boolean isReportAllowed(String reportKey);
	public void filterIssueViewXMLItemElement(Element item);
}
