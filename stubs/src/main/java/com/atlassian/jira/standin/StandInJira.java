// Stand-in for JIRA 4.4, which no registry serves: the in-memory JIRA, implementing the managers the plug-in calls.
package com.atlassian.jira.standin;

import com.atlassian.crowd.embedded.api.Group;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.issue.security.IssueSecurityLevelManager;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.issue.util.AggregateTimeTrackingCalculatorFactory;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.ofbiz.OfBizDelegator;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.VersionManager;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.security.roles.ProjectRole;
import com.atlassian.jira.security.roles.ProjectRoleManager;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.JiraDurationUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.query.Query;
import com.atlassian.velocity.JiraVelocityManager;
import com.atlassian.velocity.VelocityManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.ofbiz.core.entity.GenericValue;
import org.picocontainer.defaults.DefaultPicoContainer;

/**
 * The stand-in JIRA: users, groups, projects, roles, statuses, custom fields, issues, change history,
 * filters and RPC tokens, read from a JSON data file and kept in memory. It answers as JIRA's managers do.
 */
public class StandInJira implements IssueManager, ProjectManager, CustomFieldManager, ConstantsManager, GroupManager,
		ProjectRoleManager, PermissionManager, JiraAuthenticationContext, UserUtil, SearchProvider, ChartUtils, TokenManager,
		JiraLicenseManager, LicenseDetails, BuildUtilsInfo, OfBizDelegator, PluginAccessor, XsrfTokenGenerator, JiraHome,
		DatePickerConverter, DateTimeFormatterFactory, DateTimeFormatter, VersionManager, RendererManager, FieldLayoutManager,
		AggregateTimeTrackingCalculatorFactory, IssueSecurityLevelManager {

	public static final String ADMINISTRATORS = "jira-administrators";
	public static final String BULK_EDIT_BEAN = "jira.bulkeditbean";

	private static final ThreadLocal<User> loggedInUser = new ThreadLocal<User>();
	private static final ThreadLocal<HttpServletRequest> currentRequest = new ThreadLocal<HttpServletRequest>();

	private final File home;
	private final String version;
	private final String serverId;
	private final int maxUsers;
	private final String xsrfToken = UUID.randomUUID().toString();
	private final ApplicationProperties applicationProperties = new StandInApplicationProperties();
	private final Map<String, com.opensymphony.user.User> users = new LinkedHashMap<String, com.opensymphony.user.User>();
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, Set<String>> memberships = new HashMap<String, Set<String>>();
	private final Map<String, StandInGroup> groups = new LinkedHashMap<String, StandInGroup>();
	private final Map<String, Status> statuses = new LinkedHashMap<String, Status>();
	private final Map<Long, ProjectRole> roles = new LinkedHashMap<Long, ProjectRole>();
	private final Map<Long, StandInProject> projects = new LinkedHashMap<Long, StandInProject>();
	private final Map<String, CustomField> customFields = new LinkedHashMap<String, CustomField>();
	private final Map<String, Map<Long, StandInConstant>> options = new HashMap<String, Map<Long, StandInConstant>>();
	private final Map<Long, StandInIssue> issues = new LinkedHashMap<Long, StandInIssue>();
	private final Map<String, List<GenericValue>> tables = new HashMap<String, List<GenericValue>>();
	private final Map<Long, StandInQuery> filters = new HashMap<Long, StandInQuery>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

	/** Reads the data file (see stubs/src/main/resources/jira-sample.json); JIRA's home is the given folder. */
	public StandInJira(InputStream data, File home) throws IOException {
		this.home = home;
		JSONObject json = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8));
		version = json.getString("version");
		serverId = json.getString("serverId");
		maxUsers = json.getInt("maxUsers");
		JSONObject properties = json.optJSONObject("properties");
		if (properties != null) {
			for (String key : properties.keySet()) {
				applicationProperties.setString(key, properties.get(key).toString());
			}
		}
		for (Object group : json.getJSONArray("groups")) {
			groups.put(group.toString(), new StandInGroup(group.toString()));
		}
		for (JSONObject user : objects(json, "users")) {
			String name = user.getString("name");
			users.put(name, new com.opensymphony.user.User(name));
			passwords.put(name, user.getString("password"));
			memberships.put(name, new HashSet<String>(strings(user.optJSONArray("groups"))));
		}
		for (JSONObject status : objects(json, "statuses")) {
			statuses.put(status.getString("id"), new StandInConstant(status.getString("id"), status.getString("name")));
		}
		for (JSONObject role : objects(json, "roles")) {
			roles.put(role.getLong("id"), new StandInConstant(role.get("id").toString(), role.getString("name")));
		}
		Map<Long, StandInConstant> versions = new HashMap<Long, StandInConstant>();
		for (JSONObject p : objects(json, "projects")) {
			List<StandInConstant> projectVersions = new ArrayList<StandInConstant>();
			for (JSONObject v : objects(p, "versions")) {
				StandInConstant version = new StandInConstant(v.get("id").toString(), v.getString("name"));
				projectVersions.add(version);
				versions.put(version.getId(), version);
			}
			StandInProject project = new StandInProject(p.getLong("id"), p.getString("key"), p.getString("name"),
					users.get(p.optString("lead")), projectVersions);
			JSONObject members = p.optJSONObject("roles");
			if (members != null) {
				for (String roleId : members.keySet()) {
					project.roleMembers.put(Long.valueOf(roleId), new HashSet<String>(strings(members.getJSONArray(roleId))));
				}
			}
			projects.put(project.getId(), project);
		}
		for (JSONObject cf : objects(json, "customFields")) {
			String id = cf.getString("id");
			try {
				CustomFieldType type = (CustomFieldType) Class.forName("com.atlassian.jira.issue.customfields.impl." + cf.getString("type"))
						.getDeclaredConstructor().newInstance();
				customFields.put(id, new StandInCustomField(id, cf.getString("name"), type));
			} catch (ReflectiveOperationException e) {
				throw new IOException("Unknown custom field type " + cf.getString("type"), e);
			}
			Map<Long, StandInConstant> fieldOptions = new LinkedHashMap<Long, StandInConstant>();
			for (JSONObject o : objects(cf, "options")) {
				fieldOptions.put(o.getLong("id"), new StandInConstant(o.get("id").toString(), o.getString("value")));
			}
			options.put(id, fieldOptions);
		}
		for (JSONObject i : objects(json, "issues")) {
			List<Long> fixVersions = new ArrayList<Long>();
			for (Object v : i.optJSONArray("fixVersions") == null ? new JSONArray() : i.getJSONArray("fixVersions")) {
				fixVersions.add(Long.valueOf(v.toString()));
			}
			StandInIssue issue = new StandInIssue(i.getLong("id"), i.getString("key"), i.optString("summary"),
					projects.get(i.getLong("project")), statuses.get(i.getString("status")), i.optInt("priority", 3),
					users.get(i.optString("assignee")), users.get(i.optString("reporter")), i.optBoolean("resolved"), fixVersions,
					optLong(i, "parent"), optLong(i, "originalEstimate"), optLong(i, "estimate"), optLong(i, "timeSpent"));
			JSONObject values = i.optJSONObject("values");
			if (values != null) {
				for (String cfId : values.keySet()) {
					issue.values.put(cfId, value(cfId, values.get(cfId), versions));
				}
			}
			issues.put(issue.getId(), issue);
		}
		List<GenericValue> changeGroups = new ArrayList<GenericValue>();
		List<GenericValue> changeItems = new ArrayList<GenericValue>();
		for (JSONObject group : objects(json, "changeGroups")) {
			for (JSONObject item : objects(group, "items")) {
				Map<String, Object> row = item.toMap();
				row.put("group", group.get("id"));
				changeItems.add(new GenericValue("ChangeItem", normalized(row)));
			}
			group.remove("items");
			changeGroups.add(new GenericValue("ChangeGroup", normalized(group.toMap())));
		}
		tables.put("ChangeGroup", changeGroups);
		tables.put("ChangeItem", changeItems);
		for (JSONObject f : objects(json, "filters")) {
			Predicate<StandInIssue> where = issue -> issue.getProjectObject().getId().equals(f.getLong("project"));
			if (f.optBoolean("unresolved")) {
				where = where.and(issue -> !issue.isResolved());
			}
			filters.put(f.getLong("id"), new StandInQuery(where));
		}
		JSONObject tokenUsers = json.optJSONObject("tokens");
		if (tokenUsers != null) {
			for (String token : tokenUsers.keySet()) {
				tokens.put(token, tokenUsers.getString(token));
			}
		}
	}

	private static List<JSONObject> objects(JSONObject json, String key) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray array = json.optJSONArray(key);
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static List<String> strings(JSONArray array) {
		List<String> list = new ArrayList<String>();
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}

	private static Long optLong(JSONObject json, String key) {
		return json.has(key) && !json.isNull(key) ? Long.valueOf(json.getLong(key)) : null;
	}

	/** Whole numbers are kept as Long, as the entity engine reads them; JSON nulls as null. */
	private static Map<String, Object> normalized(Map<String, Object> row) {
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			result.put(e.getKey(), normalized(e.getValue()));
		}
		return result;
	}

	private static Object normalized(Object value) {
		if (value == null || JSONObject.NULL.equals(value)) {
			return null;
		}
		if (value instanceof Integer || value instanceof Long) {
			return Long.valueOf(((Number) value).longValue());
		}
		return value;
	}

	/** A custom field's value as JIRA hands it out for the field's type. */
	private Object value(String cfId, Object json, Map<Long, StandInConstant> versions) {
		String type = customFields.get(cfId).getCustomFieldType().getClass().getSimpleName();
		Function<Object, Object> single;
		switch (type) {
			case "NumberCFType":
				return ((Number) json).doubleValue();
			case "UserCFType":
				return users.get(json.toString());
			case "SelectCFType":
				return options.get(cfId).get(Long.valueOf(json.toString()));
			case "DateCFType":
			case "DateTimeCFType":
				return Timestamp.valueOf(json.toString());
			case "ProjectCFType":
				return new GenericValue("Project", Map.of("id", json));
			case "MultiUserCFType":
				single = name -> users.get(name.toString());
				break;
			case "MultiGroupCFType":
				single = name -> groups.get(name.toString());
				break;
			case "MultiSelectCFType":
				single = id -> options.get(cfId).get(Long.valueOf(id.toString()));
				break;
			case "VersionCFType":
				single = id -> versions.get(Long.valueOf(id.toString()));
				break;
			case "LabelsCFType":
				single = label -> new Label(label.toString());
				break;
			default:
				return json.toString();
		}
		List<Object> list = new ArrayList<Object>();
		for (Object element : (JSONArray) json) {
			list.add(single.apply(element));
		}
		return list;
	}

	/** Puts the stand-in into JIRA's component container, as JIRA's start does. */
	public void install() {
		DefaultPicoContainer container = (DefaultPicoContainer) ComponentManager.getInstance().getContainer();
		Class<?>[] keys = {IssueManager.class, ProjectManager.class, CustomFieldManager.class, ConstantsManager.class,
				GroupManager.class, ProjectRoleManager.class, PermissionManager.class, JiraAuthenticationContext.class,
				UserUtil.class, SearchProvider.class, ChartUtils.class, TokenManager.class, JiraLicenseManager.class,
				BuildUtilsInfo.class, OfBizDelegator.class, PluginAccessor.class, XsrfTokenGenerator.class, JiraHome.class,
				DatePickerConverter.class, DateTimeFormatterFactory.class, VersionManager.class, RendererManager.class,
				FieldLayoutManager.class, AggregateTimeTrackingCalculatorFactory.class, IssueSecurityLevelManager.class};
		for (Class<?> key : keys) {
			container.unregisterComponent(key);
			container.registerComponentInstance(key, this);
		}
		container.unregisterComponent(ApplicationProperties.class);
		container.registerComponentInstance(ApplicationProperties.class, applicationProperties);
		container.unregisterComponent(EventPublisher.class);
		container.registerComponentInstance(EventPublisher.class, new StandInEventPublisher());
		container.unregisterComponent(JiraDurationUtils.class);
		container.registerComponentInstance(JiraDurationUtils.class, new JiraDurationUtils());
		container.unregisterComponent(VelocityManager.class);
		container.registerComponentImplementation(VelocityManager.class, JiraVelocityManager.class);
	}

	// --- the current request and user (set by the host for each request) ---

	public static void setLoggedInUser(User user) {
		loggedInUser.set(user);
	}

	public static HttpServletRequest getRequest() {
		return currentRequest.get();
	}

	public static void setRequest(HttpServletRequest request) {
		currentRequest.set(request);
	}

	/** The user with this name and password, or null. */
	public User authenticate(String name, String password) {
		return password != null && password.equals(passwords.get(name)) ? users.get(name) : null;
	}

	public void enablePlugin(Plugin plugin) {
		plugins.put(plugin.getKey(), plugin);
	}

	public void disablePlugin(Plugin plugin) {
		plugins.remove(plugin.getKey());
	}

	public Collection<StandInProject> getProjects() {
		return projects.values();
	}

	/** The sub-tasks of an issue. */
	public List<StandInIssue> getSubTasks(Issue parent) {
		List<StandInIssue> subTasks = new ArrayList<StandInIssue>();
		for (StandInIssue issue : issues.values()) {
			if (parent.getId().equals(issue.getParentId())) {
				subTasks.add(issue);
			}
		}
		return subTasks;
	}

	// --- JiraAuthenticationContext, PermissionManager, UserUtil, GroupManager, TokenManager, XsrfTokenGenerator ---

	@Override
	public User getLoggedInUser() {
		return loggedInUser.get();
	}

	@Override
	public boolean hasPermission(int permissionsId, User user) {
		// Only ADMINISTER is ever granted here, and only to members of jira-administrators; every
		// other permission id gives false, whereas JIRA answers from its global permission
		// settings.
		return permissionsId == Permissions.ADMINISTER && user != null && isUserInGroup(user, getGroupObject(ADMINISTRATORS));
	}

	@Override
	public User getUserObject(String userName) {
		return users.get(userName);
	}

	@Override
	public Group getGroupObject(String groupName) {
		return groups.get(groupName);
	}

	@Override
	public boolean isUserInGroup(User user, Group group) {
		Set<String> userGroups = user == null ? null : memberships.get(user.getName());
		return group != null && userGroups != null && userGroups.contains(((StandInGroup) group).getName());
	}

	@Override
	public User retrieveUserNoPermissionCheck(String token) throws RemoteAuthenticationException {
		// Tokens come only from the data file and never expire here, unlike JIRA's RPC tokens,
		// which time out.
		User user = users.get(tokens.get(token));
		if (user == null) {
			throw new RemoteAuthenticationException("User not authenticated yet, or session timed out.");
		}
		return user;
	}

	@Override
	public String generateToken() {
		return xsrfToken;
	}

	// --- ProjectManager, ProjectRoleManager, ConstantsManager, CustomFieldManager, IssueManager ---

	@Override
	public Project getProjectObj(Long id) {
		return projects.get(id);
	}

	@Override
	public Project getProjectObjByKey(String key) {
		for (StandInProject project : projects.values()) {
			if (project.getKey().equals(key)) {
				return project;
			}
		}
		return null;
	}

	@Override
	public Project getProjectObjByKeyIgnoreCase(String key) {
		// Upper-cases the key and then matches exactly, so a project whose stored key has
		// lower-case letters is never found this way, whereas JIRA compares keys ignoring case.
		return key == null ? null : getProjectObjByKey(key.toUpperCase(Locale.ENGLISH));
	}

	@Override
	public ProjectRole getProjectRole(Long id) {
		return roles.get(id);
	}

	@Override
	public Collection<ProjectRole> getProjectRoles() {
		return roles.values();
	}

	@Override
	public boolean isUserInProjectRole(User user, ProjectRole projectRole, Project project) {
		Set<String> members = ((StandInProject) project).roleMembers.get(((StandInConstant) projectRole).getId());
		// Only user names listed under the role count here; JIRA's project roles also count the
		// members of groups given the role.
		return user != null && members != null && members.contains(user.getName());
	}

	@Override
	public Status getStatusObject(String id) {
		return statuses.get(id);
	}

	@Override
	public Collection<Status> getStatusObjects() {
		return statuses.values();
	}

	@Override
	public CustomField getCustomFieldObject(String id) {
		return customFields.get(id);
	}

	@Override
	public List<CustomField> getCustomFieldObjects() {
		return new ArrayList<CustomField>(customFields.values());
	}

	@Override
	public Issue getIssueObject(Long id) {
		return issues.get(id);
	}

	@Override
	public Issue getIssueObject(String key) {
		for (StandInIssue issue : issues.values()) {
			if (issue.getKey().equals(key)) {
				return issue;
			}
		}
		return null;
	}

	// --- SearchProvider, ChartUtils ---

	@Override
	public SearchResults search(Query query, User searcher, PagerFilter pager) {
		// The searcher is ignored, so every matching issue comes back whatever the user may
		// browse, whereas JIRA limits results to the issues the searcher may see.
		return new SearchResults(((StandInQuery) query).run(issues.values(), pager.getMax()));
	}

	/** "project-&lt;id&gt;" searches a project's issues, "filter-&lt;id&gt;" runs a saved filter; anything else is null. */
	@Override
	public SearchRequest retrieveOrMakeSearchRequest(String projectOrFilterId, Map<String, Object> params) {
		String[] parts = projectOrFilterId.split("-", 2);
		if (parts.length == 2 && parts[1].matches("[0-9]+")) {
			Long id = Long.valueOf(parts[1]);
			if ("project".equals(parts[0]) && projects.containsKey(id)) {
				return new SearchRequest(new StandInQuery(issue -> issue.getProjectObject().getId().equals(id)));
			}
			if ("filter".equals(parts[0]) && filters.containsKey(id)) {
				return new SearchRequest(filters.get(id));
			}
		}
		return null;
	}

	// --- OfBizDelegator: ChangeGroup and ChangeItem rows ---

	@Override
	public List<GenericValue> findByAnd(String entityName, Map fields) {
		List<GenericValue> found = new ArrayList<GenericValue>();
		for (GenericValue row : tables.getOrDefault(entityName, new ArrayList<GenericValue>())) {
			boolean matches = true;
			for (Object key : fields.keySet()) {
				matches &= Objects.equals(normalized(row.get(key.toString())), normalized(fields.get(key)));
			}
			if (matches) {
				found.add(new GenericValue(row));
			}
		}
		return found;
	}

	/** Sorts as "field ASC" or "field DESC" order-by entries say. */
	@Override
	public List<GenericValue> findByAnd(String entityName, Map fields, List orderBy) {
		List<GenericValue> found = findByAnd(entityName, fields);
		Comparator<GenericValue> order = (a, b) -> 0;
		for (Object entry : orderBy) {
			String[] parts = entry.toString().split(" ");
			// Each field sorts by its string form, so numbers sort as text: ids 9 and 10 come out
			// as 10, 9 ascending, whereas JIRA's database sorts numeric columns by value.
			Comparator<GenericValue> byField = Comparator.comparing(row -> row.getString(parts[0]),
					Comparator.nullsFirst(Comparator.<String>naturalOrder()));
			order = order.thenComparing(parts.length > 1 && parts[1].equalsIgnoreCase("DESC") ? byField.reversed() : byField);
		}
		found.sort(order);
		return found;
	}

	/** Replaces the stored row of the value's entity that has the value's id. */
	public void store(GenericValue value) {
		List<GenericValue> rows = tables.get(value.getEntityName());
		for (int i = 0; i < rows.size(); i++) {
			if (Objects.equals(rows.get(i).get("id"), normalized(value.get("id")))) {
				rows.set(i, new GenericValue(value));
			}
		}
	}

	// --- JiraLicenseManager, LicenseDetails, BuildUtilsInfo, PluginAccessor, JiraHome ---

	@Override
	public String getServerId() {
		return serverId;
	}

	@Override
	public LicenseDetails getLicense() {
		return this;
	}

	@Override
	public int getMaximumNumberOfUsers() {
		return maxUsers;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public Plugin getEnabledPlugin(String pluginKey) {
		return plugins.get(pluginKey);
	}

	@Override
	public File getHome() {
		return home;
	}

	// --- DatePickerConverter, DateTimeFormatterFactory, DateTimeFormatter: JIRA's default formats ---

	@Override
	public String getString(Timestamp value) {
		// A fixed pattern in the US locale; the date picker format set in the application
		// properties, which JIRA uses, is ignored here.
		return new SimpleDateFormat("d/MMM/yy", Locale.US).format(value);
	}

	@Override
	public DateTimeFormatter formatter() {
		return this;
	}

	@Override
	public DateTimeFormatter forLoggedInUser() {
		return this;
	}

	@Override
	public String format(Date date) {
		// A fixed pattern in the US locale and the JVM's default time zone; JIRA formats in the
		// logged-in user's time zone and locale, which forLoggedInUser ignores here as well.
		return new SimpleDateFormat("dd/MMM/yy h:mm a", Locale.US).format(date);
	}
}
