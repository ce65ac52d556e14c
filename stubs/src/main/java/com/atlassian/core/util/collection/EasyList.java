// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.core.util.collection;

import java.util.ArrayList;
import java.util.List;

public class EasyList {
	public static List build(Object o) {
		List list = new ArrayList();
		list.add(o);
		return list;
	}
}
