// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.web.bean;

public class PagerFilter {
	private final int max;

	private PagerFilter(int max) {
		this.max = max;
	}

	public static PagerFilter getUnlimitedFilter() {
		return new PagerFilter(-1);
	}

	/** The most results to return; -1 for all. */
	public int getMax() {
		return max;
	}
}
