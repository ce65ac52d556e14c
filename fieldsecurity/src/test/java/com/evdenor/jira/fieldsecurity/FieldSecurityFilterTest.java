/*
 * Starts the JIRA components once with a scheme that hides fields. It then drives
 * FieldSecurityFilter directly, with lambdas as filter chains, and checks CharResponseWrapper on
 * its own. It also checks the ProcessorManager lookup that picks response processors for a URI.
 * processorsOf turns that lookup into a sorted set of simple class names, so expectations compare
 * without regard to order. UriStorage is checked alongside, since URIs without processors are the
 * ones it keeps.
 */
package com.evdenor.jira.fieldsecurity;

import static com.evdenor.jira.fieldsecurity.StandInFixture.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.ComponentManager;
import com.evdenor.jira.fieldsecurity.filter.CharResponseWrapper;
import com.evdenor.jira.fieldsecurity.filter.FieldSecurityFilter;
import com.evdenor.jira.fieldsecurity.filter.processor.ResponseContentFilter;
import com.evdenor.jira.fieldsecurity.persistence.UriStorage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

/** The filter: pages passed through when unlicensed or disabled, unknown URLs, and which processors jfs-config.xml gives it for JIRA 4.4's URLs. */
public class FieldSecurityFilterTest {
	/**
	 * Shared by all tests; set in start once the components are up.
	 */
	private static ProcessorManager processors;

	@BeforeClass
	public static void start() throws Exception {
		StandInFixture.start();
		// Installs a scheme that hides fields, so any filtering would show up as a change to the
		// test page.
		StandInFixture.hidingScheme();
		processors = ComponentManager.getOSGiComponentInstanceOfType(ProcessorManager.class);
	}

	@Test
	public void filterPassesRequestAndPageUntouchedWhenUnlicensedAndWhenDisabled() throws Exception {
		FieldSecuritySettings settings = ComponentManager.getOSGiComponentInstanceOfType(FieldSecuritySettings.class);
		// Blocking and storing of unknown URLs are both switched on, yet this test expects nothing
		// to be blocked or stored.
		settings.setBlockUnknownURLs(true);
		settings.setStoreUnknownURLs(true);
		FieldSecurityFilter filter = new FieldSecurityFilter();
		filter.init(null);
		login("tester");
		String page = "<html><body><div id='customfield_10001-val'>confidential</div></body></html>";
		for (boolean disabled : new boolean[] {false, true}) {
			settings.setDisabled(disabled);
			for (String uri : new String[] {"/browse/DEMO-1", "/secure/NoSuchPage.jspa"}) {
				HttpServletRequest request = Requests.get(uri);
				StringWriter out = new StringWriter();
				// A response proxy whose getWriter writes into out; every other method returns
				// null.
				HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
						new Class<?>[] {HttpServletResponse.class}, (proxy, m, args) -> "getWriter".equals(m.getName()) ? new PrintWriter(out) : null);
				// One-element arrays let the chain lambda record what it was handed.
				ServletRequest[] passed = new ServletRequest[1];
				ServletResponse[] answered = new ServletResponse[1];
				// The chain writes the page itself, so out shows whether the filter altered it.
				filter.doFilter(request, response, (req, resp) -> {
					passed[0] = req;
					answered[0] = resp;
					resp.getWriter().print(page);
				});
				// The filter must pass on the very same request and response objects, for both the
				// known and the unknown URI.
				assertSame(uri, request, passed[0]);
				assertSame(uri, response, answered[0]);
				assertEquals(uri, page, out.toString());
			}
		}
		settings.setDisabled(false);
		// The unknown URI was not stored, even though storing was switched on.
		assertFalse(ComponentManager.getOSGiComponentInstanceOfType(UriStorage.class).getStoredUris().contains("/secure/NoSuchPage.jspa"));
	}

	@Test
	public void responseWrapperGivesTheTextAsItsWriterWroteIt() {
		CharResponseWrapper wrapper = new CharResponseWrapper(Requests.response("text/html"));
		// The non-ASCII character checks that no encoding step alters the text.
		wrapper.getWriter().print("Z\u00fcrich");
		// Flushes so anything the PrintWriter buffered reaches the wrapper before toString reads
		// it.
		wrapper.getWriter().flush();
		assertEquals("Z\u00fcrich", wrapper.toString());
	}

	/**
	 * Adds the context path /jira and passes it as the context, so /browse/DEMO-12 becomes
	 * /jira/browse/DEMO-12; the TreeSet sorts the names and collapses duplicates.
	 */
	private static Set<String> processorsOf(String uri) {
		Set<String> names = new TreeSet<String>();
		for (ResponseContentFilter processor : processors.getPageProcessors("/jira" + uri, "/jira")) {
			names.add(processor.getClass().getSimpleName());
		}
		return names;
	}

	@Test
	public void unknownUrisHaveNoProcessorAndAreKeptByUriStorage() {
		UriStorage storage = ComponentManager.getOSGiComponentInstanceOfType(UriStorage.class);
		// The lowercase /browse/demo-1 gets no processor while /browse/DEMO-12 does, so key
		// matching is case-sensitive.
		for (String unknown : new String[] {"/secure/NewJiraPage.jspa", "/browse/demo-1", "/rest/api/2/issue"}) {
			assertTrue(unknown, processorsOf(unknown).isEmpty());
			storage.addUri(unknown);
		}
		assertTrue(storage.getStoredUris().containsAll(Arrays.asList("/secure/NewJiraPage.jspa", "/browse/demo-1", "/rest/api/2/issue")));
		storage.deleteUri("/browse/demo-1");
		assertFalse(storage.getStoredUris().contains("/browse/demo-1"));
	}

	@Test
	public void jiraUrlsAreMappedToTheirProcessors() {
		// Each line is a URI followed by the simple names of all the processors it must get, and a
		// URI may get several. Login, static resources and the plug-in's own pages get
		// DummyPageProcessor.
		String[] mapping = {
				"/browse/DEMO-12 IssueViewProcessor GreenhopperControlsProcessor",
				"/secure/ViewIssue.jspa IssueViewProcessor GreenhopperControlsProcessor",
				"/secure/EditIssue!default.jspa IssueEditProcessor",
				"/secure/QuickCreateIssue.jspa IssueEditProcessor",
				"/secure/CreateSubTaskIssueDetails.jspa IssueEditProcessor",
				"/secure/MoveIssueUpdateFields.jspa IssueMoveProcessor",
				"/secure/ConvertSubTaskUpdateFields.jspa IssueConvertProcessor",
				"/secure/UpdateWorklog!default.jspa WorklogProcessor",
				"/secure/IssueNavigator!executeAdvanced.jspa IssueNavigatorHtmlProcessor GreenhopperControlsProcessor",
				"/sr/jira.issueviews:searchrequest-printable/temp/SearchRequest.html IssueNavigatorHtmlProcessor IssuePrintViewProcessor",
				"/si/jira.issueviews:issue-html/DEMO-1/DEMO-1.html IssuePrintViewProcessor",
				"/si/jira.issueviews:issue-xml/DEMO-1/DEMO-1.xml IssueViewXMLProcessor",
				"/sr/jira.issueviews:searchrequest-rss/temp/SearchRequest.xml IssueViewXMLProcessor",
				"/secure/views/bulkedit/BulkEditDetails.jspa BulkEditDetailsProcessor",
				"/secure/views/bulkedit/BulkEditDetailsValidation.jspa BulkEditDetailsValidationProcessor",
				"/secure/views/bulkedit/BulkMigrateSetFields.jspa BulkMigrateSetFieldsProcessor",
				"/secure/views/bulkedit/BulkWorkflowTransitionDetailsValidation.jspa BulkTransitionProcessor",
				"/browse/DEMO ProjectViewProcessor GreenhopperControlsProcessor",
				"/secure/ConfigureReport!excelView.jspa ReportProcessor",
				"/rest/timesheet-gadget/1.0/timesheet.json TimesheetJsonResponseContentFilter",
				"/rest/gadget/1.0/twodimensionalfilterstats RestChartsProcessor",
				"/rest/gadget/1.0/issueTable/filter RestIssueTableProcessor",
				"/rest/api/2.0.alpha1/issue/DEMO-1 RestApiIssueProcessor",
				"/rest/api/2/issue/10000/transitions RestApiIssueTransitionProcessor",
				"/plugins/servlet/streams StreamsActivityProcessor",
				"/rpc/soap/jirasoapservice-v2 SoapResponseProcessor",
				"/rpc/xmlrpc XmlRpcProcessor",
				"/secure/Dashboard.jspa GreenhopperControlsProcessor",
				"/secure/VersionBoard!chart.jspa GreenhopperActionsProcessor",
				"/rest/api/1.0/issues/10000/ActionsAndOperations GreenhopperActionAndOperationsProcessor",
				"/rest/api/1.0/project/DEMO/reports GreenhopperProjectReportsProcessor",
				"/rest/greenhopper/1.0/rank GreenhopperRestApiProcessor",
				"/rest/config/1.0/directory.json GreenhopperGadgetDirectoryProcessor",
				"/login.jsp DummyPageProcessor",
				"/s/en_US/641/1/_/images/icon.png DummyPageProcessor",
				"/secure/admin/ConfigureFieldSecurityScheme!addCondition.jspa DummyPageProcessor",
				"/secure/admin/JFSLicenseManager.jspa DummyPageProcessor",
				"/secure/project/SetProjectFieldSecurityScheme!default.jspa DummyPageProcessor",
				"/rest/jfs/1.0/config/export DummyPageProcessor"};
		for (String line : mapping) {
			String[] words = line.split(" ");
			// Compared as sets, so order does not matter, but a missing or extra processor fails
			// with the URI as the message.
			assertEquals(words[0], new TreeSet<String>(Arrays.asList(words).subList(1, words.length)), processorsOf(words[0]));
		}
	}
}
