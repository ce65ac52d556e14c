// Stand-in for JIRA 4.4, which no registry serves: JIRA as a web application, its webwork dispatcher, project page and admin menu.
package com.atlassian.jira.standin.host;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.plugin.webfragment.conditions.JiraGlobalPermissionCondition;
import com.atlassian.jira.plugin.webfragment.contextproviders.AbstractJiraContextProvider;
import com.atlassian.jira.plugin.webfragment.model.JiraHelper;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.Permissions;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.standin.StandInPlugin;
import com.atlassian.jira.standin.StandInProject;
import com.atlassian.jira.user.util.OSUserConverter;
import com.atlassian.jira.web.action.JiraWebActionSupport;
import com.opensymphony.util.TextUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Element;

import webwork.action.ActionContext;

/**
 * JIRA's pages for the plug-in: its webwork1 actions at any <code>&lt;alias&gt;[!command].jspa</code> (JIRA's dispatcher
 * goes by the file name), JIRA's project page <code>ViewProject.jspa?pid=</code> with the plug-in's web panels, and the
 * admin menu at <code>/</code> with the plug-in's web-items whose conditions pass for the user.
 */
public class WebworkServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	private final StandInPlugin plugin;
	private final Map<String, Element> actions = new HashMap<String, Element>();

	public WebworkServlet(StandInPlugin plugin) {
		this.plugin = plugin;
		for (Element webwork : plugin.getModules("webwork1")) {
			for (Element action : StandInPlugin.elements(webwork, "action")) {
				actions.put(action.getAttribute("alias"), action);
			}
		}
	}

	@Override
	protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getServletPath();
		User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
		try {
			if (path.equals("/")) {
				menu(response, user);
			} else if (path.endsWith("/ViewProject.jspa")) {
				viewProject(request, response, user);
			} else if (path.endsWith(".jspa")) {
				String[] name = path.substring(path.lastIndexOf('/') + 1, path.length() - ".jspa".length()).split("!", 2);
				dispatch(request, response, actions.get(name[0]), name.length > 1 ? name[1] : null);
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (InvocationTargetException e) {
			throw new ServletException(e.getCause());
		} catch (IOException | ServletException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}

	/** Binds the request parameters to the action's setters, calls do&lt;Command&gt;() or doExecute() and answers its result. */
	private void dispatch(HttpServletRequest request, HttpServletResponse response, Element action, String command) throws Exception {
		if (action == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		JiraWebActionSupport instance = (JiraWebActionSupport) plugin.create(plugin.loadClass(action.getAttribute("name")));
		Map<String, String[]> params = request.getParameterMap();
		ActionContext.setParameters(params);
		try {
			for (Map.Entry<String, String[]> param : params.entrySet()) {
				set(instance, param.getKey(), param.getValue()[0]);
			}
			// Without a command this calls doExecute() directly, so the validation step that
			// webwork1's execute() runs before doExecute() never happens here.
			Method method = method(instance.getClass(), command == null ? "doExecute"
					: "do" + Character.toUpperCase(command.charAt(0)) + command.substring(1));
			if (method == null) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			String result = (String) method.invoke(instance);
			if ("none".equals(result)) {
				response.sendRedirect(instance.getRedirectUrl());
			} else if ("login".equals(result)) {
				JiraHost.login(response);
			} else {
				for (Element view : StandInPlugin.elements(action, "view")) {
					if (view.getAttribute("name").equals(result)) {
						write(response, render(view.getTextContent().trim(), Collections.singletonMap("action", instance)));
						return;
					}
				}
				throw new ServletException("No view for result " + result + " of " + action.getAttribute("alias"));
			}
		} finally {
			ActionContext.setParameters(null);
		}
	}

	/** Calls the setter of the parameter, if the action has one taking String, long, int or boolean. */
	private static void set(Object action, String name, String value) throws Exception {
		String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
		for (Method method : action.getClass().getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(setter) || types.length != 1 || (types[0] != String.class && value.isEmpty())) {
				continue;
			}
			// Only String, long, int and boolean setters get a value here, always the first value
			// of the parameter, and an empty value reaches only a String setter; webwork1's own
			// binding converts further types as well.
			Object converted = types[0] == String.class ? value
					: types[0] == long.class || types[0] == Long.class ? Long.valueOf(value)
					: types[0] == int.class || types[0] == Integer.class ? Integer.valueOf(value)
					: types[0] == boolean.class || types[0] == Boolean.class ? Boolean.valueOf(value) : null;
			if (converted != null) {
				method.invoke(action, converted);
			}
		}
	}

	/** The no-argument method of that name, public or not, of the class or its superclasses. */
	private static Method method(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Method method : c.getDeclaredMethods()) {
				if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
					method.setAccessible(true);
					return method;
				}
			}
		}
		return null;
	}

	/** JIRA's project page for administrators: the project and the plug-in's web panels, each with its context provider's context. */
	private void viewProject(HttpServletRequest request, HttpServletResponse response, User user) throws Exception {
		if (!ComponentManager.getInstance().getPermissionManager().hasPermission(Permissions.ADMINISTER, user)) {
			JiraHost.login(response);
			return;
		}
		String pid = request.getParameter("pid");
		Project project = pid == null || !pid.matches("[0-9]+") ? null
				: ComponentManager.getInstance().getProjectManager().getProjectObj(Long.valueOf(pid));
		if (project == null) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><title>" + project.getKey() + "</title></head><body><p><a href=\"/\">JIRA</a></p><h1>"
				+ TextUtils.htmlEncode(((StandInProject) project).getName()) + " (" + project.getKey() + ")</h1>");
		// Every web-panel of the plug-in is rendered, in descriptor order, whatever its location,
		// weight or conditions; JIRA shows a panel only at its location, ordered by weight and
		// only when its conditions pass.
		for (Element panel : plugin.getModules("web-panel")) {
			AbstractJiraContextProvider provider = (AbstractJiraContextProvider) plugin.create(
					plugin.loadClass(StandInPlugin.elements(panel, "context-provider").get(0).getAttribute("class")));
			Map<String, Object> context = new HashMap<String, Object>();
			context.put("user", OSUserConverter.convertToOSUser(user));
			context.put("helper", new JiraHelper(project));
			page.append(render(StandInPlugin.elements(panel, "resource").get(0).getAttribute("location"), provider.getContextMap(context)));
		}
		write(response, page.append("</body></html>").toString());
	}

	/** The admin menu: the plug-in's web-items whose conditions pass for the user; for administrators the projects' pages. */
	private void menu(HttpServletResponse response, User user) throws Exception {
		if (user == null) {
			JiraHost.login(response);
			return;
		}
		StringBuilder page = new StringBuilder("<html><head><title>JIRA</title></head><body><p>Logged in as " + user.getName() + "</p><ul>");
		// Every web-item is listed in descriptor order, whatever its section; JIRA places
		// web-items by section and orders them by weight.
		for (Element item : plugin.getModules("web-item")) {
			if (shows(item, user)) {
				page.append("<li><a href=\"" + StandInPlugin.text(item, "link") + "\">" + StandInPlugin.text(item, "label") + "</a></li>");
			}
		}
		page.append("</ul>");
		if (ComponentManager.getInstance().getPermissionManager().hasPermission(Permissions.ADMINISTER, user)) {
			page.append("<h2>Projects</h2><ul>");
			for (StandInProject project : ((StandInJira) ComponentManager.getInstance().getProjectManager()).getProjects()) {
				page.append("<li><a href=\"/secure/project/ViewProject.jspa?pid=" + project.getId() + "\">"
						+ TextUtils.htmlEncode(project.getName()) + "</a></li>");
			}
			page.append("</ul>");
		}
		write(response, page.append("</body></html>").toString());
	}

	private boolean shows(Element item, User user) throws Exception {
		// The invert attribute is not read here, unlike the plug-in framework, where invert="true"
		// negates a condition; each condition element found, nested or not, must pass.
		for (Element condition : StandInPlugin.elements(item, "condition")) {
			JiraGlobalPermissionCondition instance = (JiraGlobalPermissionCondition) plugin.create(plugin.loadClass(condition.getAttribute("class")));
			Map<String, String> params = new HashMap<String, String>();
			for (Element param : StandInPlugin.elements(condition, "param")) {
				params.put(param.getAttribute("name"), param.getTextContent().trim());
			}
			instance.init(params);
			if (!instance.shouldDisplay(Collections.<String, Object>singletonMap("user", user))) {
				return false;
			}
		}
		return true;
	}

	/** Renders a classpath velocity template with the given context, the XSRF token and JIRA's text utilities. */
	private static String render(String template, Map<?, ?> context) throws Exception {
		Map<Object, Object> params = new HashMap<Object, Object>(context);
		params.put("atl_token", ComponentManager.getComponentInstanceOfType(XsrfTokenGenerator.class).generateToken());
		params.put("textutils", new TextUtils());
		return ComponentManager.getInstance().getVelocityManager().getEncodedBody("", template, "UTF-8", params);
	}

	private static void write(HttpServletResponse response, String html) throws IOException {
		response.setContentType("text/html; charset=UTF-8");
		response.getWriter().write(html);
	}
}
