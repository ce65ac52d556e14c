// Stand-in for JIRA 4.4, which no registry serves: the members the plug-in calls.
package com.atlassian.jira.jql.builder;

import com.atlassian.jira.standin.StandInIssue;
import com.atlassian.jira.standin.StandInQuery;
import com.atlassian.query.Query;

import java.util.function.Predicate;

public class JqlQueryBuilder {
	private Predicate<StandInIssue> where = issue -> true;
	private final JqlOrderByBuilder orderBy = new JqlOrderByBuilder();

	public static JqlQueryBuilder newBuilder() {
		return new JqlQueryBuilder();
	}

	public JqlClauseBuilder where() {
		return new JqlClauseBuilder() {
			private JqlClauseBuilder add(Predicate<StandInIssue> clause) {
				where = where.and(clause);
				return this;
			}

			@Override
			public JqlClauseBuilder unresolved() {
				return add(issue -> !issue.isResolved());
			}

			@Override
			public JqlClauseBuilder and() {
				// No-op: this stub ANDs all clauses; JIRA's builder records the operator.
				return this;
			}

			@Override
			public JqlClauseBuilder fixVersion(String versionId) {
				return add(issue -> issue.getFixVersionIds().contains(Long.valueOf(versionId)));
			}

			@Override
			public JqlClauseBuilder assigneeUser(String userName) {
				return add(issue -> issue.getAssigneeUser() != null && issue.getAssigneeUser().getName().equals(userName));
			}
		};
	}

	public JqlOrderByBuilder orderBy() {
		return orderBy;
	}

	/**
	 * Yields a predicate and comparator, not JIRA's JQL clause tree.
	 */
	public Query buildQuery() {
		return new StandInQuery(where, orderBy.order);
	}
}
