/*
 * Decides whether the logged-in user may see a report, and if not, replaces the report's table
 * with an escaped error notice. process picks a check by the reportKey parameter. Statistics
 * reports rerun the report's search and refuse it when a hidden field of any result issue is the
 * grouping field. Workload and time-tracking reports load their issues through searcher classes,
 * while timesheet reports take issues from the /browse/ links on the rendered page. Both of these
 * groups ask each hidden field's processor plugin whether the report is allowed. Unknown keys and
 * allowed reports pass through unmodified.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.util.JiraKeyUtils;
import com.atlassian.jira.web.bean.PagerFilter;
import com.gargoylesoftware.htmlunit.html.HtmlPage;
import com.evdenor.jira.fieldsecurity.ErrorPageProvider;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.filter.processor.reports.DeveloperWorkloadReportSearcher;
import com.evdenor.jira.fieldsecurity.filter.processor.reports.TimeTrackingReportSearcher;
import com.evdenor.jira.fieldsecurity.filter.processor.reports.VersionWorkloadReportSearcher;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.sourceforge.htmlunit.corejs.javascript.NativeArray;

import org.apache.log4j.Logger;

/**
 * Processes all pages under
 * browse/&lt;key-1&gt;/report/&lt;key-n&gt;&lt;?reportKey&gt; and excel version of
 * this pages
 * 
 */
public class ReportProcessor extends JQueryResponseFilterBase {

  static Logger log = Logger.getLogger(ReportProcessor.class);

  /**
   * This name is both the request parameter read for the pie and time-since reports and the key
   * under which the query string is handed to ChartUtils.
   */
  protected static final String QUERY_STRING = "projectOrFilterId";

  // Statistics report
  public static final String PIE_REPORT = "com.atlassian.jira.plugin.system.reports:pie-report";
  public static final String TIMESINCE_REPORT = "com.atlassian.jira.plugin.system.reports:timesince-report";
  public static final String SINGLELEVELGROUPBY_REPORT = "com.atlassian.jira.plugin.system.reports:singlelevelgroupby";

  // AggregateReportFactory
  public static final String VERSIONWORKLOAD_REPORT = "com.atlassian.jira.plugin.system.reports:version-workload";
  public static final String DEVELOPERWORKLOAD_REPORT = "com.atlassian.jira.plugin.system.reports:developer-workload";
  public static final String TIMETRACKING_REPORT = "com.atlassian.jira.plugin.system.reports:time-tracking";

  // Timesheets
  public static final String TIMESHEET_REPORT = "jira-timesheet-plugin:report";
  public static final String PROJECTPIVOT_REPORT = "jira-timesheet-plugin:projectpivot";

  @Override
  public Result process(final String content, final String encoding, final HttpServletRequest request) {

    String url = request.getRequestURL().toString();
    HtmlPage page = null;
    // A missing reportKey matches no branch and falls through to the unmodified result.
    String reportKey = request.getParameter("reportKey");
    boolean isAllowed;
    String message = null;
    // Any exception thrown by a check is caught below and treated as a refusal, with the exception
    // message shown to the user.
    try {
      isAllowed = false;
      if (PIE_REPORT.equals(reportKey)) {
        // History:
        // &projectOrFilterId=project-10021&statistictype=assignees&sortDirection=desc&sortField=value&excelView=true
        // &projectOrFilterId=filter-10040&statistictype=assignees&sortDirection=desc&sortField=value&excelView=true
        isAllowed = isAllowedStats(request, QUERY_STRING, "statistictype");
      } else if (TIMESINCE_REPORT.equals(reportKey)) {
        // History:
        // &projectOrFilterId=project-10051&dateField=created&cumulative=true&daysprevious=60&versionId=-1&
        // periodName=weekly&selectedProjectId=-4&reportKey=com.atlassian.jira.plugin.system.reports%3Atimesince-report&Next=Next
        isAllowed = isAllowedStats(request, QUERY_STRING, "dateField"); // TODO:
                                                                        // can other
                                                                        // parameters
                                                                        // be
                                                                        // useful
                                                                        // here?
      } else if (SINGLELEVELGROUPBY_REPORT.equals(reportKey)) {
        // History:
        // &filterid=filter-10040&mapper=statuses&rowsToShow=15&excelView=true
        // &filterid=filter-a&mapper=statuses&rowsToShow=15&excelView=true
        isAllowed = isAllowedStats(request, "filterid", "mapper");
      } else if (VERSIONWORKLOAD_REPORT.equals(reportKey)) {
        Collection<Issue> issues = new VersionWorkloadReportSearcher().loadIssues(request);
        isAllowed = validateAgainstHiddenFields(issues, reportKey);
      } else if (DEVELOPERWORKLOAD_REPORT.equals(reportKey)) {
        Collection<Issue> result = new DeveloperWorkloadReportSearcher().loadIssues(request);
        isAllowed = validateAgainstHiddenFields(result, reportKey);
      } else if (TIMETRACKING_REPORT.equals(reportKey)) {
        Collection<Issue> result = new TimeTrackingReportSearcher().loadIssues(request);
        isAllowed = validateAgainstHiddenFields(result, reportKey);
      } else if (TIMESHEET_REPORT.equals(reportKey) || PROJECTPIVOT_REPORT.equals(reportKey)) {
        try {
          // A page parsed here is kept in page and reused when a refusal message must be injected
          // later.
          page = createHtmlPage(content, encoding, url);
          List<Issue> issues = getIssuesByHrefs(page);
          isAllowed = validateAgainstHiddenFields(issues, reportKey);
        } catch (Exception ex) { // May be error occured on createHtmlPage
          log.error(ex.getMessage(), ex);
          return new Result(ErrorPageProvider.getErrorPage(ex));
        }
      } else {
        return Result.unmodified();
      }
    } catch (Exception e) {
      log.error(e.getMessage(), e);
      isAllowed = false;
      message = e.getMessage();
    }
    // Only refused reports go on to parse and rewrite the page.
    if (isAllowed)
      return Result.unmodified();
    try {
      if (page == null)
        page = createHtmlPage(content, encoding, url);
    } catch (Exception ex) {
      log.error(ex.getMessage(), ex);
      return new Result(ErrorPageProvider.getErrorPage(ex));
    }

    // Excel exports are recognised only by this substring of the URL, and they use different
    // target elements below.
    boolean isExcelView = url.contains("excelView.jspa");
    // The message is HTML-escaped first and then JS-escaped, because it is pasted into a
    // single-quoted script string that jQuery then parses as HTML. For example, "a'b<c" becomes
    // "a'b&lt;c" and then "a\'b&lt;c".
    String formattedMessage = escapeJs(buildHtmlMessage(message));
    // Time-tracking and timesheet reports get their container's inner HTML replaced, while the
    // other reports have the whole report table swapped for the notice.
    if (TIMETRACKING_REPORT.equals(reportKey)) {
      if (isExcelView) {
        page.executeJavaScript("jQuery('#time_tracking_report_table').html('" + formattedMessage + "')");
      } else {
        page.executeJavaScript("jQuery('td.jiraformbody').html('" + formattedMessage + "')");
      }
    }
    else if (TIMESHEET_REPORT.equals(reportKey) || PROJECTPIVOT_REPORT.equals(reportKey)) {
      if (isExcelView) {
        page.executeJavaScript("jQuery('table.tableBorder table').html('" + formattedMessage + "')");
      } else {
        page.executeJavaScript("jQuery('td.jiraformbody').html('" + formattedMessage + "')");
      }
    }
    // TODO: At the moment i suppose that in all but timetracking and timesheet
    // reports table class = report
    else if (DEVELOPERWORKLOAD_REPORT.equals(reportKey)) {
      page.executeJavaScript("jQuery('table.dwreport').replaceWith('" + formattedMessage + "')");
    } else {
      page.executeJavaScript("jQuery('table.report').replaceWith('" + formattedMessage + "')");
    }
    // Remove the excel view links
    page.executeJavaScript("jQuery('div.excel').remove();");

    return new Result(getPageContent(page));

  }

  /**
   * Builds message for display on browser page
   * 
   * @param message
   * @return
   */
  String buildHtmlMessage(String message) {
    // When no exception message exists, the refusal falls back to this generic text.
    if (message == null)
      message = "You can not use this parameters combination due to security restrictions"; // FIXME:
                                                                                            // i18n
                                                                                            // here
    return "<div style=\"margin: 10pt;\" class=\"notify error\">" + escapeHtml(message) + "</div>";
  }

  /**
   * Escapes text for use as html element content
   */
  private static String escapeHtml(String text) {
    // The ampersand is replaced first so that the entities added by the later replacements are not
    // escaped again. For example, "<&" becomes "<&amp;" and then "&lt;&amp;".
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /**
   * Escapes text for use inside a single-quoted javascript string literal
   */
  private static String escapeJs(String text) {
    // Backslashes are doubled first so the backslashes added for quotes and line breaks stay
    // single. Line breaks become escape sequences because a single-quoted JavaScript literal
    // cannot span lines.
    return text.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
  }

  /**
   * Returns list of issues mentioned at a (like /browse/key-1) with distinct
   * href
   * 
   * @param page
   * @return
   */
  @SuppressWarnings("unchecked")
  public List<Issue> getIssuesByHrefs(final HtmlPage page) {
    // The script collects the href of every anchor containing "/browse/" and returns them as a
    // Rhino NativeArray.
    String cmd = "jQuery('a[href*=\"/browse/\"]').map(function(){ return jQuery(this).attr('href'); }).toArray();";
    NativeArray arr = (NativeArray) page.executeJavaScript(cmd).getJavaScriptResult();
    // The set drops repeated links, so each issue is looked up once.
    Set<Object> hrefs = new HashSet<Object>(arr);
    List<Issue> issues = new ArrayList<Issue>();
    for (Object href : hrefs) {
      String ref = href.toString();
      // Assume the whole href is like '/browse/key-1'
      ref = ref.substring(ref.lastIndexOf("/") + 1);
      // Segments that are not issue keys, such as project links, are skipped.
      if (!JiraKeyUtils.validIssueKey(ref))
        continue;
      IssueManager im = ComponentManager.getInstance().getIssueManager();
      Issue issue = im.getIssueObject(ref);
      // Keys that match no existing issue are ignored.
      if (issue != null)
        issues.add(issue);
    }
    return issues;
  }

  /**
   * Tries to find if any issue in collection has hiddenFields values.
   * 
   * @param issues
   *          - report issues
   * @param report
   *          - report key
   * @return - true if nothing prohibited against hidden fields
   */
  public boolean validateAgainstHiddenFields(final Collection<Issue> issues, final String report) {
    User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();

    // An empty collection passes, returning true.
    for (Issue issue : issues) {
      List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
      for (FieldInfo field : hiddenFields) {
        FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
        // The first hidden field whose plugin refuses this report key makes the whole report
        // refused, and the loop stops there.
        if (!plugin.isReportAllowed(report))
          return false;
      }

    }
    return true;
  }
  
  protected boolean isAllowedStats(final HttpServletRequest request, final String filter,
      final String statName) throws SearchException {
    ChartUtils chartUtils = ComponentManager.getComponentInstanceOfType(ChartUtils.class);
    SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();
    User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();

    String queryString = request.getParameter(filter);
    // Without the filter parameter no search is run, and the report is allowed.
    if (queryString == null) {
      return true;
    }

    // TODO: Consider providing support for other cases
    if (filter.equals("filterid")) {
      // For example, filterid "10040" becomes "filter-10040", the same form that projectOrFilterId
      // carries.
      queryString = "filter-" + queryString;
    }
    String statField = request.getParameter(statName);

    Map<String, Object> params = new HashMap<String, Object>();
    params.put(QUERY_STRING, queryString);
    SearchRequest sRequest = chartUtils.retrieveOrMakeSearchRequest(queryString, params);
    // The unlimited pager makes the search cover every matching issue the user can see, not just
    // one page.
    SearchResults sr = searchProvider.search(sRequest.getQuery(), user, PagerFilter.getUnlimitedFilter());
    for (Issue issue : sr.getIssues()) {
      List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
      for (FieldInfo field : hiddenFields) {
        FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
        // Refused when the report groups by a field that one of the plugin's field ids covers for
        // any result issue.
        if (plugin.getFieldIds().contains(statField))
          return false;
      }
    }

    // No result issue hides the grouping field, so the statistics report is allowed.
    return true;

  }

}
