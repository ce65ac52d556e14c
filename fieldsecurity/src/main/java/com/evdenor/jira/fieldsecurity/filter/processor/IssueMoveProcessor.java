package com.evdenor.jira.fieldsecurity.filter.processor;

import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;

/**
 * Filters the move issue pages as IssueConvertProcessor filters the convert pages; its request filter
 * drops the posted values of hidden and read-only fields
 */
public class IssueMoveProcessor extends IssueConvertProcessor {

	/**
	 * Only the command differs from the convert pages; the rest of the filtering is inherited.
	 */
	@Override
	protected String getCommand(FieldProcessorPlugin plugin) {
		return plugin.getIssueMoveCommand();
	}
}
