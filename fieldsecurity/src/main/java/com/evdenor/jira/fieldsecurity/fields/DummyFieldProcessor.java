package com.evdenor.jira.fieldsecurity.fields;

import com.atlassian.jira.issue.Issue;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.axis.message.MessageElement;
import org.w3c.dom.Element;

/**
 * A no-op processor: every command is empty, it has no field ids, the SOAP element is left
 * unchanged (false), every report is allowed, and XML items are not touched. FieldsProvider
 * returns it for null or unresolvable fields.
 */
final class DummyFieldProcessor implements FieldProcessorPlugin {

	public String getIssueViewCommand() { return ""; }

	public String getIssueEditCommand() { return ""; }

	public String getBulkEditDetailsCommand() { return ""; }

	public String getBulkMigrateSetFieldsCommand() { return ""; }

	public String getBulkTransitionCommand() { return ""; }

	/**
	 * A new mutable empty list is built on each call, so loops over the ids do nothing.
	 */
	public Collection<String> getFieldIds() { return new ArrayList<String>(); }

	public String getIssueNavigatorHtmlCommand(Long issueId) { return ""; }

	public String getWorklogCommand() { return ""; }

	@Override
	public String getIssueMoveCommand() {
		return "";
	}

	@Override
	public String getIssueConvertCommand() {
		return "";
	}

	@Override
	public String getIssuePrintViewCommand(Issue issue) {
		return "";
	}

	@Override
	public boolean filterSoapIssueElement(MessageElement issueEl) {
		return false;
	}

	@Override
	public boolean isReportAllowed(String reportKey) {
		return true;
	}

	@Override
	public void filterIssueViewXMLItemElement(Element item) {
	}

}
