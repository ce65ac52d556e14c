// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtil {
	public static int copy(InputStream input, OutputStream output) throws IOException {
		return (int) input.transferTo(output);
	}
}
