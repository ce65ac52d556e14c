<?xml version="1.0" encoding="UTF-8"?>
<!--
	Activity stream feed of JIRA 4.3 and older (StreamsActivityProcessor): copies the feed, leaving out the entries
	that update a field hidden from the user. Such an entry names the field as <span rel='field id'> and the issue
	by its key as link text, in its escaped html.
-->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
		xmlns:atom="http://www.w3.org/2005/Atom"
		xmlns:jfs="xalan://com.evdenor.jira.fieldsecurity.filter.processor.XSLTCustomFieldValidator"
		exclude-result-prefixes="atom jfs">

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>

	<xsl:template match="atom:entry[jfs:isStreamsCustomFieldUpdatedEntry(string(.))]">
		<xsl:variable name="validator" select="jfs:new()"/>
		<xsl:if test="jfs:isFieldVisible($validator, jfs:getIssueKeyFromStreams(string(.)), jfs:getCustomFieldIdFromStreams(string(.)))">
			<xsl:copy>
				<xsl:apply-templates select="@*|node()"/>
			</xsl:copy>
		</xsl:if>
	</xsl:template>
</xsl:stylesheet>
