/*
 * Applies field security to XML-RPC traffic of the jira1 remote API in both directions. For
 * incoming requests, the request filter decodes updateIssue and createIssue calls, strips hidden
 * and read-only fields from the submitted values and re-encodes the call into a RequestWrapper
 * buffer. For responses, process decodes the request again to learn the method and parses the
 * response into one issue Hashtable or a Vector of them. It then removes hidden standard fields
 * and custom field values from each issue and re-encodes the result. In both directions the user
 * is resolved from the token in the first call parameter.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.rpc.auth.TokenManager;
import com.atlassian.jira.rpc.exception.RemoteAuthenticationException;
import com.atlassian.jira.rpc.exception.RemotePermissionException;
import com.atlassian.jira.user.util.OSUserConverter;
import com.evdenor.jira.fieldsecurity.DebugUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldProcessorPlugin;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.filter.RequestWrapper;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.xmlrpc.XmlRpcClientException;
import org.apache.xmlrpc.XmlRpcClientRequestProcessor;
import org.apache.xmlrpc.XmlRpcClientResponseProcessor;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.XmlRpcRequestProcessor;
import org.apache.xmlrpc.XmlRpcResponseProcessor;
import org.apache.xmlrpc.XmlRpcServerRequest;

public class XmlRpcProcessor extends XMLResponseContentFilterBase
{
    static Logger log = Logger.getLogger(XmlRpcProcessor.class);
	private IssueManager issueManager;

	public XmlRpcProcessor()
	{
		super();
		// Looked up once for each processor instance.
		issueManager = ComponentManager.getInstance().getIssueManager();
	}

	@Override
	public Result process(String content, String encoding, HttpServletRequest request)
	{
		try
		{
			XmlRpcRequestProcessor reqProc = new XmlRpcRequestProcessor();
			// The request body is decoded again here to learn which remote method produced this
			// response.
			XmlRpcServerRequest rpcRequest = reqProc.decodeRequest(request.getInputStream());

            String methodName = rpcRequest.getMethodName();
            Object response = null;

			// Single-issue calls return one issue map, while the search calls below return a list
			// of them; other methods get no filtering.
			if ("jira1.getIssue".equals(methodName)
				|| "jira1.updateIssue".equals(methodName)
				|| "jira1.createIssue".equals(methodName))
			{
				response = processGetIssueResponse(content, encoding, rpcRequest);
			}
			else if ("jira1.getIssuesFromFilter".equals(methodName)
				|| "jira1.getIssuesFromTextSearch".equals(methodName)
				|| "jira1.getIssuesFromTextSearchWithProject".equals(methodName))
			{
				response = processGetIssuesFromFilter(content, encoding, rpcRequest);
			}

			// Null covers both an unfiltered method and a response that is not of the expected
			// type; the original text passes through unchanged.
			if (response == null) {
				return new Result(content);
			}

			ByteArrayOutputStream buff = new ByteArrayOutputStream();
			// Encoded in the charset the response arrived in, so buff.toString(encoding) reads it
			// back with the same charset.
			buff.write(new XmlRpcResponseProcessor().encodeResponse(response, encoding));
			return new Result(buff.toString(encoding));

		} catch (Exception e)
		{
			// Any decoding, lookup or encoding failure leaves the response exactly as the server
			// produced it.
			log.error(e.getMessage(), e);
			return new Result(content);
		}
	}

	private Vector<Hashtable<Object, Object>> processGetIssuesFromFilter(String content, String encoding, XmlRpcServerRequest rpcRequest) throws Exception
	{
		User user = getUserByRequest(rpcRequest);
		Vector<Hashtable<Object, Object>> issues = parseResponse(content, encoding, Vector.class);
		if (issues == null) {
			return null;
		}

		// Each element is filtered in place for the same user, but hidden fields are looked up
		// separately for each issue.
		for (Hashtable<Object, Object> issueHT : issues) {
			filterIssue(user, issueHT);
		}
		return issues;
	}

	private Hashtable<Object, Object> processGetIssueResponse(String content, String encoding, XmlRpcServerRequest rpcRequest) throws Exception
	{
		User user = getUserByRequest(rpcRequest);
		Hashtable<Object, Object> issueHT = parseResponse(content, encoding, Hashtable.class);
		if (issueHT == null) {
			return null;
		}

		filterIssue(user, issueHT);
		return issueHT;
	}

	private void filterIssue(User user, Hashtable<Object, Object> issueHT) {
		// Every issue map must carry a key entry. Without one this throws, and process then
		// returns the response unfiltered.
		String issueKey = issueHT.get("key").toString();
		Issue issue = issueManager.getIssueObject(issueKey);

		// Responses use getHiddenFields, while request filtering uses getHiddenAndReadOnlyFields.
		List<FieldInfo> hiddenFields = jfsManager.getHiddenFields(user, issue);
		filterIssueByFields(issueHT, hiddenFields);
	}

	private void filterIssueByFields(Hashtable<Object, Object> issueHT, List<FieldInfo> hiddenFields) {
		Set<String> hiddenCustomFieldIds = new HashSet<String>();
		Set<String> hiddenStdFieldIds = new HashSet<String>();

		// Custom fields are matched by their own field ID against customFieldValues entries.
		// Standard fields are expanded through their processor plugin into the top-level keys they
		// occupy.
		for (FieldInfo field : hiddenFields)
		{
			if (field.isCustomField()) {
				hiddenCustomFieldIds.add(field.getFieldId());
			} else {
				FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
				hiddenStdFieldIds.addAll(plugin.getFieldIds());
			}
		}

		Vector<Hashtable<?,?>> cfValues = (Vector<Hashtable<?,?>>) issueHT.get("customFieldValues");

		// issues without custom field values have nothing to filter here
		if (cfValues != null)
		{
			// Builds a new list instead of removing entries while iterating. Example: with
			// customfield_10000 hidden, the entry whose customfieldId is customfield_10000 is left
			// out and the others keep their order.
			Vector<Hashtable<?,?>> cfFilteredValues = new Vector<Hashtable<?, ?>>();
			for (Hashtable<?,?> value : cfValues)
			{
				String customfieldId = value.get("customfieldId").toString();
				if (!hiddenCustomFieldIds.contains(customfieldId))
					cfFilteredValues.add(value);
			}
			issueHT.put("customFieldValues", cfFilteredValues);
		}

		for (String stdFieldId: hiddenStdFieldIds) {
			// Removing a key that is absent does nothing, so plugin IDs missing from this map
			// cause no error.
			issueHT.remove(stdFieldId);
		}
	}

	private <T> T parseResponse(String content, String encoding, Class<T> c) throws XmlRpcClientException, IOException {
		XmlRpcClientResponseProcessor respProc = new XmlRpcClientResponseProcessor();

		// The text is turned back into bytes with the response encoding before the XML-RPC parser
		// reads it.
		Object response = respProc.decodeResponse(new ByteArrayInputStream(content.getBytes(encoding)));
		try
		{
			// Returns null instead of throwing when the decoded value is not of type c, so callers
			// treat the response as having nothing to filter.
			if (!c.isInstance(response))
				return null;
			return (T) response;
		} catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public RequestContentFilter getRequestFilter()
	{
		return new RequestContentFilter() {

			public HttpServletRequest filter(HttpServletRequest request)
			{
			    // The request content is dumped once before rewriting and once after.
			    DebugUtils.dumpRequestContentToFile(request, true);
				ByteArrayOutputStream out = new ByteArrayOutputStream();

				try {
					XmlRpcRequestProcessor reqProc = new XmlRpcRequestProcessor();

					XmlRpcRequest rpcRequest = (XmlRpcRequest) reqProc.decodeRequest(request.getInputStream());

		            String methodName = rpcRequest.getMethodName();

					// Only update and create calls carry field values to strip; any other method
					// gets the original request back untouched.
					if ("jira1.updateIssue".equals(methodName))
					{
						processUpdateIssue(rpcRequest);
					} else if ("jira1.createIssue".equals(methodName))
					{
						processCreateIssue(rpcRequest);
					}
					else
						return request;

		            XmlRpcClientRequestProcessor clntReqProc = new XmlRpcClientRequestProcessor();
		            // The modified call object is written back using the request's own character
		            // encoding.
		            clntReqProc.encodeRequest(rpcRequest, request.getCharacterEncoding(), out);
				} catch (Exception e) {
					log.error(e.getMessage(), e);
					out.reset(); // the request goes on with no content rather than a part of it
				}

	            // The body has already been read by the decoder, so the rewritten bytes are set as
	            // the buffer. An existing wrapper is reused; otherwise a new one wraps the
	            // request.
	            if (request instanceof RequestWrapper)
	            {
	                RequestWrapper rw = (RequestWrapper) request;
	                rw.setBuffer(out);
	            } else {
		            RequestWrapper retval = null;
		            try	{
		            	retval = new RequestWrapper(request);
		            	retval.setBuffer(out);
					} catch (IOException e) {
						log.fatal(e.getMessage(), e);
						// If no wrapper can be built, the request is stopped with an unchecked
						// exception.
						throw new IllegalStateException(e.getMessage(), e);
					}
					request = retval;
	            }
                DebugUtils.dumpRequestContentToFile(request, false);
	            return request;
			}

			private void processUpdateIssue(XmlRpcServerRequest rpcRequest) throws Exception
			{
				User user = getUserByRequest(rpcRequest);

				// The updateIssue parameters are the token, the issue key, and then the map of
				// field values to change.
				Hashtable<String, Object> issueHT = (Hashtable<String, Object>) rpcRequest.getParameter(2);

				String key = rpcRequest.getParameter(1).toString();
				Issue issue = issueManager.getIssueObject(key);

                // For an unknown key the parameters stay as sent, but the call is still
                // re-encoded.
                if (issue == null)
                    return;

				// Both hidden and read-only fields are removed from the submitted map, and the
				// plugin of each field may name several keys.
				List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue);
				for (FieldInfo field : hiddenFields)
				{
					FieldProcessorPlugin plugin = FieldsProvider.getProcessorPlugin(field);
					for (String fieldId : plugin.getFieldIds())
					{
						issueHT.remove(fieldId);
					}
				}
			}

			private void processCreateIssue(XmlRpcServerRequest rpcRequest) throws Exception
			{
				User user = getUserByRequest(rpcRequest);
				// The createIssue parameters are the token and then the issue map, whose project
				// entry holds the project key.
				Hashtable<Object, Object> issueHT = (Hashtable<Object, Object>) rpcRequest.getParameter(1);

				String projectKey = issueHT.get("project").toString();
				ProjectManager pm = ComponentManager.getInstance().getProjectManager();
				// The key is matched ignoring case, and an unknown project leaves the map
				// unchanged.
				Project project = pm.getProjectObjByKeyIgnoreCase(projectKey);

                if (project == null)
                    return;

				// There is no issue yet, so the fields come from the project alone. They are
				// stripped the same way as in responses, including the custom field values.
				List<FieldInfo> hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, null, project);
				filterIssueByFields(issueHT, hiddenFields);
			}
		};
	}

	private User getUserByRequest(XmlRpcServerRequest rpcRequest) throws RemoteAuthenticationException, RemotePermissionException
	{
		// The token is parameter 0 in each call handled here, and its user is resolved without a
		// permission check.
		String token = rpcRequest.getParameter(0).toString();
		TokenManager tm = ComponentManager.getComponentInstanceOfType(TokenManager.class);
		User user = tm.retrieveUserNoPermissionCheck(token);
		return OSUserConverter.convertToOSUser(user);
	}

	@Override
	public boolean hasRequestFilter() {
		// Always true, so the filter returned by getRequestFilter is always offered for incoming
		// requests.
		return true;
	}

}
