/*
 * Backs the admin page that edits one field security scheme: which fields it protects and the
 * ordered conditions on each protected field. The request binds schemeId through the base class,
 * which loads the scheme, and binds the other parameters through the setters here. An action
 * method then checks the administer permission, changes a restriction or condition, and redirects
 * back to the scheme page. Failures during a change are logged and reported as error messages
 * rather than thrown, and the redirect still happens. The getters that list fields, custom fields,
 * statuses and project roles supply the page's choices.
 */
package com.evdenor.jira.fieldsecurity.scheme.web;

import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.impl.MultiGroupCFType;
import com.atlassian.jira.issue.customfields.impl.MultiUserCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.security.IssueSecurityLevel;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.RequiresXsrfCheck;
import com.atlassian.sal.api.websudo.WebSudoRequired;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityRestriction;
import com.evdenor.jira.fieldsecurity.scheme.condition.AllCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.AssigneeCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.Condition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.GroupCustomFieldCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.IssueStatusCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectLeadCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ProjectRoleCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.ReporterCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.SingleUserCondition;
import com.evdenor.jira.fieldsecurity.scheme.condition.UserCustomFieldCondition;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.evdenor.licensing.LicenseState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manage the conditions configuration of a security scheme
 * 
 */
@WebSudoRequired
public class ConfigureFieldSecurityScheme extends FieldSecuritySchemeWebActionBase {
	
	/**
	 * Collaborators come in through the constructor; jfsManager is used both for the license check
	 * and to re-fetch the scheme in the move, invert and remove actions.
	 */
	private CustomFieldManager customFieldManager;
	private FieldSecurityManager jfsManager;
	private PermissionManager permissionManager;
	private ConstantsManager constantsManager;

	// commonly passed values
	private String fieldIdToAdd;
	
	/**
	 * Ids of the restriction and condition to act on; as primitives they are 0 when the request
	 * does not set them.
	 */
	private long restrictionId;
	private long conditionId;
	/**
	 * Simple class name of the condition type that doAddCondition creates; a name matching none of
	 * its branches creates nothing.
	 */
	private String conditionClass;
	/**
	 * Per-type arguments for doAddCondition; only the one that belongs to the chosen
	 * conditionClass is read.
	 */
	private long conditionProjectRole;
	private String conditionUserPicker;
	private String conditionGroupPicker;
	private String conditionUserCustomField;
	private String conditionGroupCustomField;
	private String conditionIssueStatus;
	@SuppressWarnings("unused")
	private String conditionSecurityLevel;
	/**
	 * Initial allow flag for a new condition; false when the request does not set it.
	 */
	private boolean conditionAllow;
	
	public ConfigureFieldSecurityScheme(CustomFieldManager customFieldManager, PermissionManager permissionManager, FieldSecurityManager jfsManager, ConstantsManager constantsManager) {
		this.customFieldManager = customFieldManager;
		this.jfsManager = jfsManager;
		this.permissionManager = permissionManager;
		this.constantsManager = constantsManager;
	}

	@Override
	public String doDefault() throws Exception {
		// Every do method in this action starts with this check, and non-administrators get the
		// login result before anything else runs.
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		// A missing license only adds an error message; the page is still rendered.
		if(jfsManager.isValidLicense()==LicenseState.NONE)
			this.addErrorMessage("No JFS valid license found; JFS disabled");
		
		return super.doDefault();		
	}

	@Override
	protected String doExecute() throws Exception {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		if(jfsManager.isValidLicense()==LicenseState.NONE)
			this.addErrorMessage("No JFS valid license found; JFS disabled");

		// Returns the default view directly instead of delegating to the superclass as doDefault
		// does.
		return "default";
	}	

	/**
	 * Add a field to protect. Call scheme.createRestriction(field) on the under-managed scheme
	 * and go to scheme view
	 */
	@RequiresXsrfCheck
	public String doAddField() { 
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		// The posted field id is wrapped in a FieldInfo and handed to the scheme loaded by
		// setSchemeId, so schemeId must be bound in the same request.
		scheme.createRestriction(new FieldInfo(this.getFieldIdToAdd()));
		
		return this.getRedirectToSchemeView();
	}
	
	/**
	 * Remove JFS protection for a field.  Call scheme.getRestriction(id).delete() and
	 * go to scheme view
	 */
	@RequiresXsrfCheck
	public String doRemoveField(){
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try{
			// Looks the restriction up by id and deletes it; any Throwable here is logged and
			// shown as an error message instead of failing the request.
			scheme.getRestriction(this.getRestrictionId()).delete();		           
		}catch(Throwable t){
			log.error(t);
			addErrorMessage("Can't remove field: " + t.getMessage());
		}	
		
		return this.getRedirectToSchemeView();
	}	
	
	/**
	 * Add a condition to given field
	 */
	@RequiresXsrfCheck
	public String doAddCondition() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		log.debug("'scheme id' is" + getSchemeId()+ "; 'scheme' is " + this.getScheme());
		log.debug("'restriction id' is" + this.getRestrictionId());
		
		try{
			// Uses the scheme loaded by setSchemeId, whereas the move, invert and remove actions
			// fetch it again from jfsManager.
			FieldSecurityRestriction restr = this.getScheme().getRestriction(this.getRestrictionId());
			String className = this.getConditionClass();

			Condition c = null;
			
			// Matches the posted name against each condition's simple class name. For example,
			// conditionClass=ProjectRoleCondition creates a condition for the role id in
			// conditionProjectRole. The All, Assignee, Reporter and ProjectLead types take only
			// the restriction.
			if (AllCondition.class.getSimpleName().equals(className))
				c = AllCondition.createInstance(restr);
			else if (AssigneeCondition.class.getSimpleName().equals(className))
				c = AssigneeCondition.createInstance(restr);			
			else if (ReporterCondition.class.getSimpleName().equals(className))
				c = ReporterCondition.createInstance(restr);
			else if (ProjectLeadCondition.class.getSimpleName().equals(className))
				c = ProjectLeadCondition.createInstance(restr);		
			else if (ProjectRoleCondition.class.getSimpleName().equals(className))
				c = ProjectRoleCondition.createInstance(restr,getConditionProjectRole());
			else if (SingleUserCondition.class.getSimpleName().equals(className))
				c = SingleUserCondition.createInstance(restr, this.getConditionUserPicker());
			else if (GroupCustomFieldCondition.class.getSimpleName().equals(className))
				c = GroupCustomFieldCondition.createInstance(restr, this.getConditionGroupCustomField());
			else if (UserCustomFieldCondition.class.getSimpleName().equals(className))
				c = UserCustomFieldCondition.createInstance(restr, this.getConditionUserCustomField());
			else if (GroupCondition.class.getSimpleName().equals(className))
				c = GroupCondition.createInstance(restr, this.getConditionGroupPicker());
			else if (IssueStatusCondition.class.getSimpleName().equals(className))
				c = IssueStatusCondition.createInstance(restr, this.getConditionIssueStatus());
			else
				log.info("Unknown class " + className);

			// A class name matching no branch leaves c null, so nothing is added and the action
			// just redirects.
			if (c != null) {
				// The allow flag is set before the condition is handed to the restriction through
				// addConditionToHead.
				c.setAllow(this.isConditionAllow());
				restr.addConditionToHead(c);
			}
		}
		catch(Exception e){
			log.warn("Exception while trying to add condition: "+e.getMessage(),e);
			addErrorMessage("Can't add condition: "+e.getMessage());
		}

		return this.getRedirectToSchemeView();
	}	
	
	
	/**
	 * Move a condition up in the list - make it more important
	 */
	@RequiresXsrfCheck
	public String doMoveConditionUp() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try {
			// Fetches the scheme and restriction by id on each call, then finds the condition by
			// conditionId and asks the restriction to move it.
			FieldSecurityRestriction restr = this.jfsManager
					.getScheme(this.getSchemeId()).getRestriction(
							this.getRestrictionId());
			Condition cnd = restr.getCondition(this.getConditionId());
			restr.moveConditionUp(cnd);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			addErrorMessage("Can't move condition: " + ex.getMessage());
		}

		return this.getRedirectToSchemeView();
	}

	/**
	 * Move a condition down in the list - make it less important
	 */
	@RequiresXsrfCheck
	public String doMoveConditionDown() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try {
			// Same lookup as in doMoveConditionUp; only the final call differs.
			FieldSecurityRestriction restr = this.jfsManager
					.getScheme(this.getSchemeId()).getRestriction(
							this.getRestrictionId());
			Condition cnd = restr.getCondition(this.getConditionId());
			restr.moveConditionDown(cnd);
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			addErrorMessage("Can't move condition: " + ex.getMessage());
		}

		return this.getRedirectToSchemeView();
	}	
		
	
	/**
	 * Cycle condition logic:
	 * allow read/write -> allow read only -> deny -> allow read/write
	 */
	@RequiresXsrfCheck
	public String doInvertCondition() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try {
			FieldSecurityRestriction restr = this.jfsManager
					.getScheme(this.getSchemeId()).getRestriction(
							this.getRestrictionId());
			Condition cnd = restr.getCondition(this.getConditionId());
			// Cycles three states of (allow, allowWrite). Trace: (false, any) becomes (true,
			// true); (true, true) becomes (true, false); (true, false) becomes (false, false), and
			// the next call starts the cycle again.
			if(!cnd.allow()){
				cnd.setAllow(true);
				cnd.setAllowWrite(true);
			}else if (cnd.allowWrite()){
				cnd.setAllowWrite(false);
			}else{
				cnd.setAllow(false);
			}

		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			addErrorMessage("Can't invert condition: " + ex.getMessage());
		}

		return this.getRedirectToSchemeView(); 
	}		
	
	
	/**
	 * Remove a condition
	 */
	@RequiresXsrfCheck
	public String doRemoveCondition() {
		if (!permissionManager.hasPermission(Permissions.ADMINISTER, getLoggedInUser()))
			return "login";
		
		try {
			FieldSecurityRestriction restr = this.jfsManager
					.getScheme(this.getSchemeId()).getRestriction(
							this.getRestrictionId());
			Condition cnd = restr.getCondition(this.getConditionId());
			// Deletion is called on the condition itself, not on the restriction.
			cnd.delete();
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			addErrorMessage("Can't remove condition: " + ex.getMessage());
		}

		return this.getRedirectToSchemeView();
	}

	/**
	 * Get redirect to this page: scheme page
	 */
	protected String getRedirectToSchemeView(){
		// schemeId is concatenated as is, so an unbound id yields schemeId=null in the URL.
		return this.getRedirect("ConfigureFieldSecurityScheme.jspa?schemeId="
				+ this.getSchemeId());
	}
	
	/**
	 * Get standard fields that are not yet configured within given scheme
	 */
	public List<FieldInfo> getUnconfiguredStandardFields(){
		
		// Starts from the supported standard fields and drops each field that a restriction
		// already covers; List.remove matches by FieldInfo equals and drops one occurrence per
		// restriction.
		List<FieldInfo> fields = FieldsProvider.getSupportedStdFields();
		
		// remove configured restrictions
		for(FieldSecurityRestriction rstr : this.scheme.getRestrictions())
			fields.remove(rstr.getField());

		return fields;	
	}
	
	/**
	 * Get all fields that are not yet configured within given scheme, including custom fields
	 */
	public List<FieldInfo> getUnconfiguredFields(){
		
		// Standard fields come before custom fields in the combined list.
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		fields.addAll(this.getUnconfiguredStandardFields());
		fields.addAll(this.getUnconfiguredCustomFields());
		
		return fields;	
	}

	/**
	 * Get all custom fields that are not yet configured within given scheme
	 */
	public List<FieldInfo> getUnconfiguredCustomFields(){
		
		List<FieldInfo> fields = new ArrayList<FieldInfo>();
		// Each custom field is wrapped in a FieldInfo so that it can be compared with the
		// restrictions' fields during removal.
		for(CustomField cf : customFieldManager.getCustomFieldObjects()){
			fields.add(new FieldInfo(cf));
		}
		
		// remove configured restrictions
		for(FieldSecurityRestriction rstr : this.scheme.getRestrictions())
			fields.remove(rstr.getField());
		
		return fields;	
	}	
	
	@SuppressWarnings("unchecked")
	public List<CustomField> getCustomUserFields(){
		// Keeps only custom fields whose type is a UserCFType or a MultiUserCFType, in the
		// manager's order.
		List<CustomField> retval = new ArrayList<CustomField>();
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		for(CustomField field : fields){
			CustomFieldType type = field.getCustomFieldType();
			if( (type instanceof UserCFType) ||
				(type instanceof MultiUserCFType)	
			){
				retval.add(field);
			}
		}		
		return retval;
	}
	
	@SuppressWarnings("unchecked")
	public List<CustomField> getCustomGroupFields(){
		// Keeps only custom fields whose type is a MultiGroupCFType.
		List<CustomField> retval = new ArrayList<CustomField>();
		List<CustomField> fields = customFieldManager.getCustomFieldObjects();
		for(CustomField field : fields){
			CustomFieldType type = field.getCustomFieldType();
			if( (type instanceof MultiGroupCFType)
			){
				retval.add(field);
			}
		}		
		return retval;
	}	
	
	public Map<String, IssueSecurityLevel> getSecurityLevels(){
		Map<String, IssueSecurityLevel> retval = new HashMap<String, IssueSecurityLevel>();
		
		return retval;
	}
	
	public Collection<Status> getStatuses(){
		// Returns every issue status the constants manager knows, without filtering by project.
		return constantsManager.getStatusObjects();
	}
	
	public Collection<ProjectRole> getProjectRoles(){
		// The role manager is resolved from ComponentManager at call time rather than injected
		// through the constructor.
		ProjectRoleManager prm = ComponentManager.getComponentInstanceOfType(ProjectRoleManager.class);
		return prm.getProjectRoles();
	}

	public void setFieldIdToAdd(String fieldIdToAdd) {
		this.fieldIdToAdd = fieldIdToAdd;
	}

	public String getFieldIdToAdd() {
		return fieldIdToAdd;
	}
	
	public void setRestrictionId(long restrictionId) {
		this.restrictionId = restrictionId;
	}

	public long getRestrictionId() {
		return restrictionId;
	}
	
	public void setConditionId(long conditionId) {
		this.conditionId = conditionId;
	}

	public long getConditionId() {
		return conditionId;
	}	
	
	public void setConditionClass(String conditionClass) {
		this.conditionClass = conditionClass;
	}

	public String getConditionClass() {
		return conditionClass;
	}	

	public void setConditionAllow(boolean conditionAllow) {
		this.conditionAllow = conditionAllow;
	}

	public boolean isConditionAllow() {
		return conditionAllow;
	}	

	/**
	 * Delegates to JiraVersionUtils so the page template can read the running version.
	 */
	public JiraVersionUtils.JiraVersion getJiraVersion(){
		return JiraVersionUtils.getJiraVersion();
	}
	
	public void setConditionProjectRole(long conditionProjectRole) {
		this.conditionProjectRole = conditionProjectRole;
	}

	public long getConditionProjectRole() {
		return conditionProjectRole;
	}	

	
	public void setConditionUserPicker(String conditionUserPicker) {
		this.conditionUserPicker = conditionUserPicker;
	}

	public String getConditionUserPicker() {
		return conditionUserPicker;
	}	

	
	public void setConditionGroupPicker(String conditionGroupPicker) {
		this.conditionGroupPicker = conditionGroupPicker;
	}

	public String getConditionGroupPicker() {
		return conditionGroupPicker;
	}	

	public void setConditionUserCustomField(String conditionUserCustomField) {
		this.conditionUserCustomField = conditionUserCustomField;
	}

	public String getConditionUserCustomField() {
		return conditionUserCustomField;
	}	

	public void setConditionGroupCustomField(String conditionGroupCustomField) {
		this.conditionGroupCustomField = conditionGroupCustomField;
	}

	public String getConditionGroupCustomField() {
		return conditionGroupCustomField;
	}	
	
	public void setConditionIssueStatus(String conditionIssueStatus) {
		this.conditionIssueStatus = conditionIssueStatus;
	}

	public String getConditionIssueStatus() {
		return conditionIssueStatus;
	}	

	public void setConditionSecurityLevel(String conditionSecurityLevel) {
		this.conditionSecurityLevel = conditionSecurityLevel;
	}

	public String getConditionSecurityLevel() {
		return conditionSecurityLevel;
	}	
}
