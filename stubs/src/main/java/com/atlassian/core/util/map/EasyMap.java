// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.core.util.map;

import java.util.HashMap;
import java.util.Map;

public class EasyMap {
	/** Builds a map of the given key, value pairs. */
	public static Map build(Object... keysAndValues) {
		Map map = new HashMap();
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			map.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return map;
	}
}
