/*
 * Holds the release-date text that BuildInfo parses as day, short month and year.
 */
package com.evdenor.jira.fieldsecurity;

final class BuildInfoDataGen
{
	static String RELEASE_DATE_STRING = "09 Jan 2012"; 
}
