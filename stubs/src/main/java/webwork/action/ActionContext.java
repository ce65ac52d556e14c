// Stand-in for JIRA 4.4, which no registry serves: WebWork 1's action context (the request parameters of the current action).
package webwork.action;

import java.util.Collections;
import java.util.Map;

public class ActionContext {
	private static final ThreadLocal<Map> parameters = new ThreadLocal<Map>();

	public static Map getParameters() {
		Map map = parameters.get();
		return map == null ? Collections.emptyMap() : map;
	}

	/** Set by the host for the request being dispatched. */
	public static void setParameters(Map map) {
		parameters.set(map);
	}
}
