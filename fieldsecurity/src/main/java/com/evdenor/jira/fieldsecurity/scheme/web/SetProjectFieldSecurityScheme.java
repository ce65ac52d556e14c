/*
 * Sets which field security scheme applies to a project. For administrators only, it resolves the
 * project from projectId, maps selectedScheme to a scheme or to none, stores the pairing through
 * the manager and redirects to the project page.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;

public class SetProjectFieldSecurityScheme extends JiraWebActionSupport {

	private PermissionManager permissionManager;
	
	private Long projectId;
	private Long selectedScheme;

	private FieldSecurityManager jfsManager;
	private ProjectManager projectManager;

	public SetProjectFieldSecurityScheme(FieldSecurityManager jfsManager, ProjectManager projectManager, PermissionManager permissionManager) {
		this.jfsManager = jfsManager;
		this.projectManager = projectManager;
		this.permissionManager = permissionManager;
	}

	/**
	 * Associate the selected scheme with the project; a negative scheme id removes the association.
	 */
	@Override
	@RequiresXsrfCheck
	public String doExecute() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";

		Project p = projectManager.getProjectObj(getProjectId());
		// Any negative id, for example -1, means no scheme; a non-negative id is looked up.
		// selectedScheme is unboxed for the comparison, so the request must supply it.
		FieldSecurityScheme scheme = this.getSelectedScheme()<0 ? null : this.jfsManager.getScheme(this.getSelectedScheme());
		this.jfsManager.setSchemeForProject(p, scheme);
		// Returns to the project view for the same projectId.
		return getRedirect("ViewProject.jspa?pid=" + getProjectId());
	}

	@Override
	public String doDefault() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		return super.doDefault();
	}

	public void setProjectId(Long projectId) {
		this.projectId = projectId;
	}

	public Long getProjectId() {
		return this.projectId;
	}
	
	public void setSelectedScheme(Long selectedScheme) {
		this.selectedScheme = selectedScheme;
	}

	public Long getSelectedScheme() {
		return this.selectedScheme;
	}	
	
}
