/*
 * Gives error-page content: text methods return an empty string, the throwable's message or the
 * message passed in, and both stream methods return a new empty byte stream.
 */
package com.evdenor.jira.fieldsecurity;

import java.io.ByteArrayOutputStream;

public class ErrorPageProvider {
	
	public static String getErrorPage() {
		return "";
	}
	
	public static String getErrorPage(Throwable t) {
		return t.getMessage();
	}
	
	public static String getErrorPage(String message) {
		return message;
	}
	
	public static ByteArrayOutputStream getXMLStream(Throwable t) {
		return new ByteArrayOutputStream();
	}
	
	public static ByteArrayOutputStream getXMLStream(String message) {
		return new ByteArrayOutputStream();
	}
}
