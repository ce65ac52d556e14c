// Stand-in for JIRA 4.4, which no registry serves: OSCore's TextUtils.
package com.opensymphony.util;

public class TextUtils {
	public static String htmlEncode(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
