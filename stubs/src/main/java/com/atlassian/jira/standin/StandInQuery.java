// Stand-in for JIRA 4.4, which no registry serves: JQL queries, evaluated over the stand-in's issues.
package com.atlassian.jira.standin;

import com.atlassian.jira.issue.Issue;
import com.atlassian.query.Query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** A query as the stand-in runs it: a condition on issues and their order. */
public class StandInQuery implements Query {
	private final Predicate<StandInIssue> where;
	private final Comparator<StandInIssue> order;

	/** The issues matching the condition, by key. */
	public StandInQuery(Predicate<StandInIssue> where) {
		this(where, Comparator.comparing(StandInIssue::getKey));
	}

	public StandInQuery(Predicate<StandInIssue> where, Comparator<StandInIssue> order) {
		this.where = where;
		this.order = order;
	}

	List<Issue> run(Collection<StandInIssue> issues, int max) {
		List<Issue> result = new ArrayList<Issue>();
		issues.stream().filter(where).sorted(order).limit(max < 0 ? Long.MAX_VALUE : max).forEach(result::add);
		return result;
	}
}
