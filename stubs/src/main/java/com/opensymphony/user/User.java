// Stand-in for JIRA 4.4, which no registry serves: OSUser, the user class of JIRA 4.4.
package com.opensymphony.user;

public class User implements com.atlassian.crowd.embedded.api.User {
	private final String name;

	public User(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof com.atlassian.crowd.embedded.api.User && name.equals(((com.atlassian.crowd.embedded.api.User) o).getName());
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
