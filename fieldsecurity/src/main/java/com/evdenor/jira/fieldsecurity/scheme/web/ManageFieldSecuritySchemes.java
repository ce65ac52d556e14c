/*
 * Handles copy, edit and delete of field security schemes; each is limited to administrators and
 * ends by returning to the scheme list. Edit and delete take two steps: until the request sets
 * confirmed, they return the edit or confirmDelete view and change nothing. doEdit also returns to
 * the edit view when the new name is rejected.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityScheme;

@WebSudoRequired
public class ManageFieldSecuritySchemes  extends FieldSecuritySchemeWebActionBase
{
	private PermissionManager permissionManager;
	
	protected String fieldSecuritySchemeName;
	protected String fieldSecuritySchemeDescription;
	/**
	 * Defaults to false, so edit and delete only act when the request explicitly confirms.
	 */
	private boolean confirmed = false;
	
    public ManageFieldSecuritySchemes(PermissionManager permissionManager)
    {
    	this.permissionManager = permissionManager;
    }

    @RequiresXsrfCheck
	public String doCopy(){
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try{
			// A failed copy becomes an error message, but the action still redirects to the list.
			this.scheme.copy();
		}catch(Exception ex){
			addErrorMessage(ex.getMessage());
			log.debug(ex.getMessage(), ex);  
		}
		return getRedirect("ViewFieldSecuritySchemes.jspa");
	} 
    
    @RequiresXsrfCheck	
	public String doEdit() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		// The first request only shows the form; a confirmed submit applies the name and then the
		// description.
		if(!this.confirmed)
			return "edit";
		
		try{
			this.scheme.setName(this.getFieldSecuritySchemeName());
		}catch(Exception ex){
			// A rejected name is recorded as an error on the name field so the form can show it
			// beside that input.
			this.addError("fieldSecuritySchemeName", ex.getMessage());
		}
		if(!this.hasAnyErrors()) // a rejected edit changes nothing
			this.scheme.setDescription(this.getFieldSecuritySchemeDescription());

		if(this.hasAnyErrors())
			return "edit";
		else
			return getRedirect("ViewFieldSecuritySchemes.jspa");
	}   	
    
    @RequiresXsrfCheck
	public String doDelete() {
    	if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
    	
    	if(!this.confirmed)
    		return "confirmDelete";
    	
    	// Looks the scheme up again from the manager instead of using the one bound by
    	// setSchemeId; a missing scheme is skipped and the redirect still happens.
    	FieldSecurityManager mgr = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
    	FieldSecurityScheme scheme = mgr.getScheme(schemeId);
    	if (scheme!=null)
    		scheme.delete();
    	return getRedirect("ViewFieldSecuritySchemes.jspa");
	} 
    
	@Override
	public String doDefault() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";

		return super.doDefault();		
	}

	@Override
	protected String doExecute() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";

		return super.doExecute();
	}	
	
	public void setConfirmed(boolean confirm){
		this.confirmed = confirm;
	}
    
    public boolean isConfirmed(){
    	return this.confirmed;
    }    

	public String getFieldSecuritySchemeName() {
		return fieldSecuritySchemeName;
	}

	public void setFieldSecuritySchemeName(String fieldSecuritySchemeName) {
		this.fieldSecuritySchemeName = fieldSecuritySchemeName;
	}

	public String getFieldSecuritySchemeDescription() {
		return fieldSecuritySchemeDescription;
	}

	public void setFieldSecuritySchemeDescription(
			String fieldSecuritySchemeDescription) {
		this.fieldSecuritySchemeDescription = fieldSecuritySchemeDescription;
	}
}
