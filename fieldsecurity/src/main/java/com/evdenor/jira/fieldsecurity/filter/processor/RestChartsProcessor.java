/*
 * Rejects chart REST calls that would compute statistics over a field hidden from the current user
 * in any issue the chart covers. process collects the stat-type parameters and passes the content
 * through when none is given. Otherwise getFoundIssues runs the filter or project search named by
 * projectOrFilterId or filterId. For every found issue, the ids of its hidden fields are compared
 * with the requested stat values. A match yields a 400 with a JSON ErrorCollection from
 * createDeniedResult, and a failed search yields a 500.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.charts.util.ChartUtils;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchProvider;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.rest.v1.model.errors.ErrorCollection;
import com.atlassian.jira.rest.v1.model.errors.ValidationError;
import com.atlassian.jira.web.bean.PagerFilter;
import com.evdenor.jira.fieldsecurity.JaxbUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;
import com.sun.jersey.json.impl.JSONMarshaller;

import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class RestChartsProcessor extends ResponseContentFilterBase {
    static Logger log = Logger.getLogger(RestChartsProcessor.class);

    /**
     * Key under which chartUtils receives the filter or project reference, whichever parameter
     * supplied it.
     */
    protected static final String QUERY_STRING = "projectOrFilterId";
    /**
     * Parameters that may name a filter or project; each one present adds its search results.
     */
    protected static final String[] QUERY_STRINGS = {
        QUERY_STRING, "filterId"
    };
    /**
     * Parameters whose values are the field ids the chart groups or plots by.
     */
    protected static final String[] STAT_TYPES = {
        "statType", "dateField", "xstattype", "ystattype"
    };

    private final ChartUtils chartUtils = ComponentManager.getComponentInstanceOfType(ChartUtils.class);
    /**
     * Captured once when the processor is built, so every request this instance handles is checked
     * against that same user.
     */
    private final User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
    private final SearchProvider searchProvider = ComponentManager.getInstance().getSearchProvider();

    @Override
    public Result process(String content, String encoding,
                          HttpServletRequest httpRequest) {
        Map<String, String[]> requestParams = httpRequest.getParameterMap();

        // collect all stat types from request
        Map<String, String> statFields = new HashMap<String, String>();
        for (String statType : STAT_TYPES) {
            String val = getParamValue(requestParams, statType);
            if (val != null) {
                statFields.put(statType, val);
            }
        }
        // With no stat type, no field is exposed through the chart, so no search is run.
        if (statFields.size() == 0) {
            return new Result(content);
        }

        // collect all issues for given filter or project
        Set<Issue> foundIssues;
        try {
            foundIssues = getFoundIssues(requestParams);
        } catch (SearchException ex) {
            log.error(ex.getMessage(), ex);
            return new Result(ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        // Stops at the first hidden field that matches a stat value, so the work done depends on
        // how early a match is found.
        for (Issue issue : foundIssues) {
            List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
            for (FieldInfo field : hiddenFields) {
                Collection<String> fieldIds = FieldsProvider.getProcessorPlugin(field).getFieldIds();
                for (String fieldId : fieldIds) {
                    // containsValue only tells that some stat parameter uses this id. The inner
                    // loop finds which parameter it is, so the error names it. For example, a
                    // hidden "assignee" requested via statType gives a ValidationError on
                    // statType.
                    if (statFields.containsValue(fieldId)) {
                        String statType = "";
                        for (String key: statFields.keySet()) {
                            if (statFields.get(key).equals(fieldId)) {
                                statType = key;
                                break;
                            }
                        }
                        return createDeniedResult(statType);
                    }
                }
            }
        }

        return new Result(content);
    }

    /**
     * Wraps one ValidationError, keyed by the offending parameter, in a JSON ErrorCollection
     * returned as HTTP 400. If marshalling fails, the exception message is returned as a 500
     * instead.
     */
    private Result createDeniedResult(String statType) {
        String message = "Permission violation: you can not use this Statistics Type with selected filter or project";
        ErrorCollection ec = ErrorCollection.Builder.newBuilder(
                new ValidationError(statType, message)
        ).build();
        JSONMarshaller marshaller;
        StringWriter writer;
        try {
            marshaller = JaxbUtils.createJsonMarshaller(ErrorCollection.class);
            writer = new StringWriter();
            marshaller.marshal(ec, writer);
        } catch (JAXBException ex) {
            log.error(ex.getMessage(), ex);
            return new Result(ex.getMessage(), HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }

        return new Result(writer.toString(), HttpServletResponse.SC_BAD_REQUEST);
    }

    /**
     * Gathers issues from every present filter or project parameter into one set, so an issue
     * found twice is checked once. A null search request adds nothing.
     */
    private Set<Issue> getFoundIssues(Map<String, String[]> requestParams) throws SearchException {
        Set<Issue> foundIssues = new HashSet<Issue>();
        try {
            for (String qs : QUERY_STRINGS) {
                String queryString = getParamValue(requestParams, qs);
                if (queryString != null) {
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put(QUERY_STRING, queryString);
                    SearchRequest searchRequest = chartUtils.retrieveOrMakeSearchRequest(
                            queryString,
                            params);
                    if (searchRequest != null) {
                        SearchResults sr = searchProvider.search(
                                searchRequest.getQuery(), user, PagerFilter.getUnlimitedFilter());
                        foundIssues.addAll(sr.getIssues());
                    }
                }
            }
        } catch (Exception e) {
            // The full stack trace is logged only at debug level; otherwise just the message is
            // logged as a warning.
            if (log.isDebugEnabled()) {
                log.debug(e.getMessage(), e);
            } else {
                log.warn(e.getMessage());
            }
            throw new SearchException(e.getMessage()); // unchecked issues must not pass the hidden field check
        }
        return foundIssues;
    }

    /**
     * Returns null when the parameter is absent and the sole value when there is one. Several
     * values are joined, each followed by ';', so [a, b] gives "a;b;".
     */
    protected String getParamValue (Map<String, String[]> params, String paramName) {
        String[] values = params.get(paramName);
        if (values == null) {
            return null;
        }
        if (values.length == 1) {
            return values[0];
        }

        String retval = "";
        for (String value : values) {
            retval += value + ";";
        }
        return retval;
    }
}
