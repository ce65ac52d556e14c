// Stand-in for JIRA 4.4, which no registry serves: JIRA as a web application, starting the plug-in and serving it on localhost.
package com.atlassian.jira.standin.host;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.standin.StandInJira;
import com.atlassian.jira.standin.StandInPlugin;
import com.sun.jersey.api.core.ClassNamesResourceConfig;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.nio.SelectChannelConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.w3c.dom.Element;

/**
 * JIRA as a web application: loads the data (the JSON file named by the first argument, by default the sample
 * jira-sample.json), fills JIRA's component container, enables the plug-in from its atlassian-plugin.xml and serves
 * it with Jetty on localhost: HTTP basic login against the data's users, the plug-in's servlet filters on their
 * url-patterns, its REST modules at /rest/&lt;path&gt;/&lt;version&gt;/ through Jersey, and (WebworkServlet) its
 * webwork actions, JIRA's project page and admin menu. Settings: jira.port (8090) and jira.home (target/jira-home).
 */
public class JiraHost {
	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("jira.port", 8090);
		File home = new File(System.getProperty("jira.home", "target/jira-home"));
		Server server;
		try (InputStream data = args.length > 0 ? new FileInputStream(args[0]) : JiraHost.class.getResourceAsStream("/jira-sample.json")) {
			server = start(data, home, port);
		}
		System.out.println("JIRA stand-in serving at http://localhost:" + port + "/ (JIRA home " + home.getAbsolutePath() + ")");
		server.join();
	}

	/** Starts JIRA from the data in the home folder, enables the plug-in and serves them. */
	public static Server start(InputStream data, File home, int port) throws Exception {
		StandInJira jira = new StandInJira(data, home);
		jira.install();
		StandInPlugin plugin = new StandInPlugin("/atlassian-plugin.xml");
		plugin.enable();
		return serve(jira, plugin, port);
	}

	/** Serves the started JIRA and its enabled plug-in; port 0 takes a free port (the connector's getLocalPort()). */
	public static Server serve(StandInJira jira, StandInPlugin plugin, int port) throws Exception {
		Server server = new Server();
		SelectChannelConnector connector = new SelectChannelConnector();
		connector.setHost("localhost");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler(server, "/");
		context.addFilter(new FilterHolder(new Login(jira)), "/*", EnumSet.of(DispatcherType.REQUEST));
		for (Element filter : plugin.getModules("servlet-filter")) {
			Filter instance = (Filter) plugin.create(plugin.loadClass(filter.getAttribute("class")));
			context.addFilter(new FilterHolder(instance), StandInPlugin.text(filter, "url-pattern"), EnumSet.of(DispatcherType.REQUEST));
		}
		for (Element rest : plugin.getModules("rest")) {
			ServletHolder jersey = new ServletHolder(new ServletContainer());
			jersey.setInitParameter(ServletContainer.RESOURCE_CONFIG_CLASS, ClassNamesResourceConfig.class.getName());
			jersey.setInitParameter(ClassNamesResourceConfig.PROPERTY_CLASSNAMES, restClasses(plugin, StandInPlugin.text(rest, "package")));
			context.addServlet(jersey, "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
		}
		context.addServlet(new ServletHolder(new WebworkServlet(plugin)), "/");
		server.start();
		// JIRA's base URL is where it serves
		ComponentManager.getInstance().getApplicationProperties().setString("jira.baseurl", "http://localhost:" + connector.getLocalPort());
		return server;
	}

	/**
	 * The resources and providers of a REST module's package (in a class folder), as atlassian-rest finds them, and
	 * atlassian-rest's own multipart provider. Jersey 1.0's own scanner cannot read Java 17 classes.
	 */
	private static String restClasses(StandInPlugin plugin, String pkg) throws Exception {
		StringBuilder names = new StringBuilder(MultipartFormParamProvider.class.getName());
		for (URL folder : Collections.list(JiraHost.class.getClassLoader().getResources(pkg.replace('.', '/')))) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(folder.toURI()), "*.class")) {
				for (Path file : files) {
					Class<?> type = plugin.loadClass(pkg + "." + file.getFileName().toString().replace(".class", ""));
					if (type.isAnnotationPresent(javax.ws.rs.Path.class) || type.isAnnotationPresent(Provider.class)) {
						names.append(';').append(type.getName());
					}
				}
			}
		}
		return names.toString();
	}

	/** JIRA's login answer: 401 with a basic challenge. */
	static void login(HttpServletResponse response) throws IOException {
		response.setHeader("WWW-Authenticate", "Basic realm=\"JIRA\"");
		response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
	}

	/** HTTP basic login against the data's users; meanwhile the user and the request are JIRA's current ones. */
	static class Login implements Filter {
		private final StandInJira jira;

		Login(StandInJira jira) {
			this.jira = jira;
		}

		@Override
		public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
			String authorization = ((HttpServletRequest) request).getHeader("Authorization");
			User user = null;
			if (authorization != null && authorization.startsWith("Basic ")) {
				String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
				user = jira.authenticate(credentials[0], credentials.length > 1 ? credentials[1] : null);
				if (user == null) {
					login((HttpServletResponse) response);
					return;
				}
			}
			StandInJira.setLoggedInUser(user);
			StandInJira.setRequest((HttpServletRequest) request);
			try {
				chain.doFilter(request, response);
			} finally {
				StandInJira.setLoggedInUser(null);
				StandInJira.setRequest(null);
			}
		}

		@Override
		public void init(FilterConfig config) {
		}

		@Override
		public void destroy() {
		}
	}
}
