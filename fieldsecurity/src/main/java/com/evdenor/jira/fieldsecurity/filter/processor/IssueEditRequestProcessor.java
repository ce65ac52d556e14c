/*
 * Rewrites an incoming issue create or edit request so that fields the current user may not see or
 * edit carry the issue's stored values instead of whatever was submitted. filter dispatches on
 * HTTP method and content type. GET and urlencoded POST go through filterUrlEncoded, which
 * overlays parameter values through an anonymous RequestWrapper. Multipart POST is parsed into
 * PartData objects, the hidden fields' parts are dropped, and replacement parts from
 * createPartData or createStdPartData are added before the body is rebuilt into a buffer. With
 * only a project id, hidden fields are just removed. Most failures end in an emptied request.
 */
package com.evdenor.jira.fieldsecurity.filter.processor;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.ComponentManager;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.converters.DatePickerConverter;
import com.atlassian.jira.issue.customfields.converters.DateTimePickerConverter;
import com.atlassian.jira.issue.customfields.impl.AbstractMultiCFType;
import com.atlassian.jira.issue.customfields.impl.CascadingSelectCFType;
import com.atlassian.jira.issue.customfields.impl.DateCFType;
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType;
import com.atlassian.jira.issue.customfields.impl.LabelsCFType;
import com.atlassian.jira.issue.customfields.impl.MultiSelectCFType;
import com.atlassian.jira.issue.customfields.impl.NumberCFType;
import com.atlassian.jira.issue.customfields.impl.ProjectCFType;
import com.atlassian.jira.issue.customfields.impl.ReadOnlyCFType;
import com.atlassian.jira.issue.customfields.impl.RenderableTextCFType;
import com.atlassian.jira.issue.customfields.impl.SelectCFType;
import com.atlassian.jira.issue.customfields.impl.TextAreaCFType;
import com.atlassian.jira.issue.customfields.impl.TextCFType;
import com.atlassian.jira.issue.customfields.impl.URLCFType;
import com.atlassian.jira.issue.customfields.impl.UserCFType;
import com.atlassian.jira.issue.customfields.impl.VersionCFType;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.view.CustomFieldParams;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.util.JiraUtils;
import com.opensymphony.util.TextUtils;
import com.evdenor.jira.fieldsecurity.DebugUtils;
import com.evdenor.jira.fieldsecurity.JiraVersionUtils;
import com.evdenor.jira.fieldsecurity.fields.FieldsProvider;
import com.evdenor.jira.fieldsecurity.filter.RequestWrapper;
import com.evdenor.jira.fieldsecurity.scheme.FieldSecurityManager;
import com.evdenor.jira.fieldsecurity.scheme.impl.FieldInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.MultipartStream;
import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;
import org.ofbiz.core.entity.GenericEntity;

/**
 * Replaces values in the request for fields which are hidden or read-only
 * for the current user with the current values of the issue.
 * 
 * The parsing of multipart data should be changed with care; DebugUtils
 * can dump the request content before and after filtering.
 */
class IssueEditRequestProcessor implements RequestContentFilter {

	static Logger log = Logger.getLogger(IssueEditRequestProcessor.class);

	private final IssueManager issueManager;
	/**
	 * Source of the hidden and read-only fields, asked per user and either issue or project.
	 */
	FieldSecurityManager jfsManager;
	/**
	 * Set by filter and read by the part builders, so it is shared across calls on this instance;
	 * a request without an encoding keeps the value left by the previous call.
	 */
	private Charset charset = Charset.forName("UTF-8"); // of the issue's values: the request's, else JIRA's default
	
	public IssueEditRequestProcessor() {
		ComponentManager cm = ComponentManager.getInstance();
		issueManager = cm.getIssueManager();
		jfsManager = ComponentManager.getOSGiComponentInstanceOfType(FieldSecurityManager.class);
	}

	/**
	 * GET is handled like urlencoded data because its parameters come from the query string;
	 * methods other than GET and POST pass through untouched.
	 */
	public HttpServletRequest filter(HttpServletRequest request) {
		// An unknown encoding name makes Charset.forName throw out of filter, since no try
		// surrounds it.
		if (request.getCharacterEncoding() != null)
			charset = Charset.forName(request.getCharacterEncoding());
		if (request.getMethod().equals("GET"))
			return filterUrlEncoded(request);
		else if (!request.getMethod().equals("POST")) 
			return request;
		
		// The dumps before and after filtering allow the rewritten content to be compared with the
		// submitted one.
		DebugUtils.dumpRequestContentToFile(request, true);
		String contentType = request.getContentType();
		// Matched by prefix because the header carries parameters such as the boundary after the
		// media type.
		if (contentType.startsWith("multipart/form-data")) {
			request = this.filterMultipart(request);
		} else
		if (contentType.startsWith("application/x-www-form-urlencoded")) {
			request = this.filterUrlEncoded(request);
		} else {
			log.warn("unsupported content type: "+contentType);
			// Content that cannot be parsed is replaced by an empty body, so none of it reaches
			// JIRA unfiltered.
			request = buildEmptyRequest(request);
		}		
		
		DebugUtils.dumpRequestContentToFile(request, false);
		return request; 
	}

	
	/**
	 * Builds a map of overridden parameter names, where an empty array removes a parameter; the
	 * returned wrapper answers from this map before the real parameters.
	 */
	private HttpServletRequest filterUrlEncoded(HttpServletRequest request) {
		try {
			User user = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
			Issue issue = null;
			// A non-numeric id throws NumberFormatException into the outer catch and empties the
			// request, whereas a non-numeric pid below returns the request unchanged.
			String id = request.getParameter("id");
			List<FieldInfo> hiddenFields;
			if (id != null) {
				issue = issueManager.getIssueObject(Long.valueOf(id));
				if (issue == null)
					throw new Exception("could not determine issue from input stream");
				hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, issue); 
			} else {
				String pid = request.getParameter("pid");
				// Neither id nor pid: the request is passed on unchanged.
				if (pid == null)
					return request; // didn't look like issue stuff
				else {
					Project p;
					try {
						ProjectManager pm = ComponentManager.getInstance().getProjectManager();
						p  = pm.getProjectObj(Long.parseLong(pid));
					} catch (NumberFormatException e) {
						// didn't look like issue stuff 
						return request; 
					}
					hiddenFields = jfsManager.getHiddenAndReadOnlyFields(user, null, p);
				}
			}
			
			// Parameter name to replacement values; names not present here keep their submitted
			// values.
			final Map<String, String[]> filtered = new HashMap<String, String[]>(); 

			for (FieldInfo field : hiddenFields) {
				// One FieldInfo can stand for several request field ids, given by its processor
				// plugin.
				Collection<String> fieldIds = FieldsProvider.getProcessorPlugin(field).getFieldIds();
				for (String fieldId : fieldIds) {
					// the submitted values go, as in filterMultipart; the issue's current ones take their place
					for (Enumeration<?> e = request.getParameterNames(); e.hasMoreElements(); ) {
						String name = (String) e.nextElement();
						// The containsKey check stops a later field id from wiping values an
						// earlier one already appended under the same name.
						if (isFieldPart(name, fieldId) && !filtered.containsKey(name))
							filtered.put(name, new String[0]);
					}
					String[] data;
					// Without an issue (creation in a project) the field's parameters are only
					// blanked.
					if (issue != null) {
						List<PartData> newParts;
						if (field.isCustomField()) {
							newParts = createPartData(issue, field.getCustomField());
						} else {
							newParts = createStdPartData(issue, fieldId);
						}
						data = new String[0]; // the values go under their own names, as in filterMultipart
						for (PartData part : newParts)
							filtered.put(part.getNameHeader(), (String[]) ArrayUtils.add(filtered.get(part.getNameHeader()), new String(part.data, charset)));
					} else {
						data = new String[0];
					}
					if (data.length > 0)
						filtered.put(fieldId, data);
				}
			}

			// Names are merged into a set so that injected names absent from the request are still
			// enumerated, and duplicates are listed once.
			request = new RequestWrapper(request) {
				@Override
				public Enumeration getParameterNames() {
					Set s = new HashSet();
					for (Enumeration e = super.getParameterNames(); e.hasMoreElements(); )
						s.add(e.nextElement());
					s.addAll(filtered.keySet());
					return new Vector(s).elements();
				}

				@Override
				public String[] getParameterValues(String name) {
					if (filtered.containsKey(name))
						return filtered.get(name);
					else
						return super.getParameterValues(name);
				}
			};

			return request;
		} catch (Exception e) {
			// Besides a bad id, this catches the IllegalStateException thrown by the value
			// builders when a current value cannot be read.
			log.error(e.getMessage(), e);
			// the submitted values go with the content rather than reach JIRA unchecked
			return new HttpServletRequestWrapper(buildEmptyRequest(request)) {
				@Override
				public Enumeration getParameterNames() {
					return new Vector().elements();
				}

				@Override
				public String[] getParameterValues(String name) {
					return null;
				}
			};
		}
	}


	/**
	 * Empties the body. An existing RequestWrapper gets a fresh buffer in place; anything else is
	 * wrapped first. A failure to wrap becomes an IllegalStateException, so the original body
	 * never goes on.
	 */
	private HttpServletRequest buildEmptyRequest(HttpServletRequest request) {
		if (request instanceof RequestWrapper) {
			((RequestWrapper)request).setBuffer(new ByteArrayOutputStream());
		}
		else {
			RequestWrapper retval = null;
			try {
				retval = new RequestWrapper(request);	
				retval.setBuffer(new ByteArrayOutputStream());
			} catch (IOException e) {
				log.fatal(e.getMessage(), e);
				throw new IllegalStateException(e.getMessage(), e);
			} 				request = retval;
			
		}
		return request;
	}


	private HttpServletRequest filterMultipart(HttpServletRequest request) {
		User usr = ComponentManager.getInstance().getJiraAuthenticationContext().getLoggedInUser();
		String contentType = request.getContentType();
		// Everything after "boundary=" is taken as the boundary, e.g. "multipart/form-data;
		// boundary=----X" gives "----X".
		int boundaryIndex = contentType.indexOf("boundary=");
		byte[] boundary = contentType.substring(boundaryIndex + 9).getBytes();
		
		try {
			// here we keep all the stuff which was already extracted from the request
			// that SHOULD go to the issue_edit action
			List<PartData> newList = new ArrayList<PartData>();

			// need to separate the good from the bad
			List<PartData> partDataList = parseMultipartRequest(request, boundary);

			// Exact match, so parts named like "id_something" do not count as an issue id.
			List<PartData> idList = findPartDataByName(partDataList, "id", false);
				
			// Several ids are rejected rather than one being chosen.
			if (idList.size() > 1)
				throw new Exception("could not determine issue from input stream - multiple 'id' found");

			Issue issue = null;
			List<FieldInfo> hiddenFields;
			if (idList.size() == 0) {
				// Without an issue id, exactly one project id is required; a non-numeric one
				// throws NumberFormatException into the catch below.
				List<PartData> pidList = findPartDataByName(partDataList, "pid", false);
				if (pidList.size() != 1) 
					throw new Exception("could not determine exactly one pid from input stream");
				long pid = Long.parseLong(new String(pidList.get(0).data));
				ProjectManager pm = ComponentManager.getInstance().getProjectManager();
				Project p = pm.getProjectObj(pid);
				hiddenFields = jfsManager.getHiddenAndReadOnlyFields(usr, null, p);
			} else {
				issue = issueManager.getIssueObject(Long.valueOf(new String(idList.get(0).data)));
				if (issue == null)
					throw new Exception("could not determine issue from input stream");
				hiddenFields = jfsManager.getHiddenAndReadOnlyFields(usr, issue);
			}
			
			for (FieldInfo field : hiddenFields) {
				Collection<String> fieldIds = FieldsProvider.getProcessorPlugin(field).getFieldIds();
				for (String fieldId : fieldIds) {
					// Prefix matching removes the field's own part and its sub-parts. removeAll
					// works here because PartData keeps identity equality, so only these exact
					// objects go.
					List<PartData> hiddenParts = findPartDataByName(partDataList, fieldId, true);					
					partDataList.removeAll(hiddenParts);
					
					// With only a project, the hidden parts are dropped and nothing replaces them.
					if (issue != null) {
						if (field.isCustomField()) {
							List<PartData> newParts = createPartData(issue, field.getCustomField());
							newList.addAll(newParts);
						} else {
							List<PartData> newParts = createStdPartData(issue, fieldId);
							newList.addAll(newParts);
						}							
					}
				}
			}
			
			// now build the new data list
			newList.addAll(partDataList);

			// The same boundary is reused, so the request's Content-Type header still matches the
			// new body.
			ByteArrayOutputStream buff = buildMultipartRequest(newList, boundary);
			buff.flush();

			if (log.isDebugEnabled())
				log.debug("buff:\n" + buff.toString());

			// An existing wrapper gets the new body in place instead of being wrapped twice.
			if (request instanceof RequestWrapper) {
				((RequestWrapper)request).setBuffer(buff);
			}
			else {
				RequestWrapper retval = new RequestWrapper(request);	
				retval.setBuffer(buff);
				request = retval;
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// Any failure while parsing or building leaves an empty body.
			request = buildEmptyRequest(request);
		} 

		return request;
	}
	
	
	@SuppressWarnings("deprecation")
	private List<PartData> createStdPartData(Issue issue, String fieldId) {
		List<PartData> retval = new ArrayList<PartData>();
		
		if ("assignee".equals(fieldId)) {
			PartData partData = new PartData().setNameHeader("assignee"); 
			// An unassigned issue yields an assignee part with empty data, i.e. an empty value.
			if (issue.getAssigneeUser() != null)
				partData.setData(issue.getAssigneeId().getBytes(charset));
			retval.add(partData);
		}
		else if ("timetracking".equals(fieldId)) {
			try {
				TimeTrackingSystemField tt = JiraUtils.loadComponent(TimeTrackingSystemField.class);
				Map<?, ?> holder =  new HashMap<Object, Object>();
				// populateFromIssue fills the holder under the field's id; with no entry, no parts
				// are produced.
				tt.populateFromIssue(holder, issue);
				if (holder.containsKey(tt.getId())) {
					// Up to 4.1 the value's toString is sent under the field id; later versions
					// read the value object's methods by name through reflection.
					if (JiraVersionUtils.JiraVersion._4_1.thisOrBefore()) {
						String ttval = holder.get(tt.getId()).toString();
						PartData partData = new PartData();
						partData.setNameHeader(tt.getId());
						partData.setData(TextUtils.htmlEncode(ttval).getBytes(charset));
						retval.add(partData);					
					} else {
						final String isInLegacyModeMethod = "isInLegacyMode";
						final String getEstimateDisplayValueMethod = "getEstimateDisplayValue";
						final String getOriginalEstimateDisplayValueMethod = "getOriginalEstimateDisplayValue";
						final String getRemainingEstimateDisplayValueMethod = "getRemainingEstimateDisplayValue";
						
						Object tto = holder.get(tt.getId());
						Method isInLegacyMode = tto.getClass().getMethod(isInLegacyModeMethod);
						isInLegacyMode.setAccessible(true);
						boolean legacyMode = (Boolean)isInLegacyMode.invoke(tto);
						// Legacy mode has one estimate under the field id. Otherwise original and
						// remaining estimates go under "timetracking_originalestimate" and
						// "timetracking_remainingestimate", which isFieldPart matches through the
						// "_" suffix. Null display values produce no part.
						if (legacyMode) {
							Method getEstimateDisplayValue = tto.getClass().getMethod(getEstimateDisplayValueMethod);
							getEstimateDisplayValue.setAccessible(true);
							String estimateDV = (String)getEstimateDisplayValue.invoke(tto); 
							if (estimateDV != null) {					
								PartData partData = new PartData();
								partData.setNameHeader(tt.getId());
								partData.setData(TextUtils.htmlEncode(estimateDV).getBytes(charset));
								retval.add(partData);					
							}
						} else {
							Method getOriginalEstimateDisplayValue = tto.getClass().getMethod(getOriginalEstimateDisplayValueMethod);
							getOriginalEstimateDisplayValue.setAccessible(true);
							String originalEstimateDV = (String) getOriginalEstimateDisplayValue.invoke(tto);
							if (originalEstimateDV != null) {					
								PartData partData = new PartData();
								partData.setNameHeader("timetracking_originalestimate");
								partData.setData(TextUtils.htmlEncode(originalEstimateDV).getBytes(charset));
								retval.add(partData);					
							}
							Method getRemainingEstimateDisplayValue = tto.getClass().getMethod(getRemainingEstimateDisplayValueMethod);
							getRemainingEstimateDisplayValue.setAccessible(true);
							String remainingEstimateDV = (String) getRemainingEstimateDisplayValue.invoke(tto);
							if (remainingEstimateDV != null) {					
								PartData partData = new PartData();
								partData.setNameHeader("timetracking_remainingestimate");
								partData.setData(TextUtils.htmlEncode(remainingEstimateDV).getBytes(charset));
								retval.add(partData);					
							}
						}
					}
				}				
			} catch (Exception e) {
				// A missing method (NoSuchMethodException) or a failed invoke lands here too.
				log.error("Can't inject timetracking data", e);
				// the submitted values are gone: the save must not go on without the current ones
				throw new IllegalStateException("Can't inject timetracking data", e);
			}
		}

		return retval;
	}


	@SuppressWarnings("deprecation")
	private List<PartData> createPartData(Issue issue, CustomField cf) {
		List<PartData> retval = new ArrayList<PartData>();

		CustomFieldType cfType = cf.getCustomFieldType();
		
		// Fields of following types definitely have similar structure 
		List<?> simpleCFTypes = Arrays.asList(URLCFType.class, TextAreaCFType.class, TextCFType.class, UserCFType.class, RenderableTextCFType.class);
		
		try {
			if (simpleCFTypes.contains(cfType.getClass())) {
				@SuppressWarnings("unchecked")
				Object value = cf.getValue(issue);
				if (value != null) {
					retval.add(new PartData().setNameHeader(cf.getId()).setData(value.toString().getBytes(charset)));
				} 
			
			} else if (cfType.getClass().equals(NumberCFType.class)) {
				@SuppressWarnings("unchecked")
				Object value = cf.getValue(issue);
				if (value != null) {
					// The number is formatted by the field type itself.
					String formattedString = cfType.getStringFromSingularObject(value);
					retval.add(new PartData().setNameHeader(cf.getId()).setData(formattedString.getBytes(charset)));				
				}
				
			} else if (cfType instanceof CascadingSelectCFType) {
				CustomFieldParams value = (CustomFieldParams) cf.getValue(issue);
				if (value != null) {
					// The parent option goes under the field id (null key) and the child under
					// "<id>:1", e.g. customfield_10000 and customfield_10000:1; a missing level is
					// sent as empty data.
					Option opt0 = (Option) value.getFirstValueForNullKey();
					byte[] data = (opt0 == null) ? new byte[0] : opt0.getOptionId().toString().getBytes();
					retval.add(new PartData().setNameHeader(cf.getId()).setData(data));
					Option opt1 = (Option) value.getFirstValueForKey("1");
					data = (opt1 == null) ? new byte[0] : opt1.getOptionId().toString().getBytes();
					retval.add(new PartData().setNameHeader(cf.getId()+":1").setData(data));
				}
			
			} else if (cfType instanceof SelectCFType) {
				Option option = (Option) cf.getValue(issue);
				if (option != null) {
					String stringRepr = option.getOptionId().toString();
					retval.add(new PartData().setNameHeader(cf.getId()).setData(stringRepr.getBytes()));
				}
			}
			else if (cfType instanceof AbstractMultiCFType) {
				List<?> value = (List<?>) cf.getValue(issue);
				if (value != null) {
					// Values are joined with commas, e.g. [a, b, c] gives "a,b,c"; an empty list
					// sends an empty value.
					String data = "";
					for (Iterator<?> iter = value.iterator(); iter.hasNext(); ) {
						data += iter.next().toString(); 
						if (iter.hasNext()) data += ",";
					}
					retval.add(new PartData().setNameHeader(cf.getId()).setData(data.getBytes(charset)));
				}
			}
			else if (cfType instanceof MultiSelectCFType) {
				@SuppressWarnings("unchecked")
				List<Option> options = (List<Option>) cf.getValue(issue);
				if (options != null) {
					// One part per option, all under the same name, which makes the value
					// multi-valued.
					for (Option o : options) {
						String stringRepr = o.getOptionId().toString();
						retval.add(new PartData().setNameHeader(cf.getId()).setData(stringRepr.getBytes()));
					}
				}
			}
			
			else if (cfType instanceof DateCFType) {
				Timestamp value = (Timestamp) cf.getValue(issue);
				if (value != null) {
					DatePickerConverter conv = ComponentManager.getComponentInstanceOfType(DatePickerConverter.class);
					// The date is written back in the date picker's text format.
					retval.add(new PartData().setNameHeader(cf.getId()).setData(conv.getString(value).getBytes(charset)));
				}
			} else if (cfType instanceof DateTimeCFType) {
				Timestamp value = (Timestamp) cf.getValue(issue);
				if (value != null) {
					DateTimeFormatterFactory factory = ComponentManager.getComponentInstanceOfType(DateTimeFormatterFactory.class);
					DateTimePickerConverter conv = new DateTimePickerConverter(factory);
					retval.add(new PartData().setNameHeader(cf.getId()).setData(conv.getString(value).getBytes(charset)));
				} else 
					retval.add(new PartData().setNameHeader(cf.getId()));
				
			} else if (cfType instanceof ProjectCFType) {
				GenericEntity value = (GenericEntity)cf.getValue(issue);
				if (value != null) 
					retval.add(new PartData().setNameHeader(cf.getId()).setData(value.getString("id").getBytes()));
			} else if (cfType instanceof VersionCFType) {
				List<?> value = (List<?>) cf.getValue(issue);
				if (value != null) {
					for (Iterator<?> iter = value.iterator(); iter.hasNext();) {
						Object obj = iter.next();
						// One part per version, carrying the version id.
						retval.add(new PartData().setNameHeader(cf.getId()).setData(((Version)obj).getId().toString().getBytes()));
					}
				}
			}
			else if (cfType instanceof ReadOnlyCFType) {
				// no value is sent for read-only fields
			}
			else if (cfType instanceof LabelsCFType) {
				Collection<Label> labels = (Collection<Label>) cf.getValue(issue);
				if (labels != null) {
					for (Label label : labels) {
						// One part per label, formatted by the field type.
						String stringRepr = cfType.getStringFromSingularObject(label);
						retval.add(new PartData().setNameHeader(cf.getId()).setData(stringRepr.getBytes(charset)));
					}
				}
			} else {
				// Fallback for other types: the value is formatted by getStringFromSingularObject,
				// with the field's details logged at debug level.
				Object value = cf.getValue(issue);
				if (log.isDebugEnabled()) {
					String msg = String.format("Unknown field: id=%s; name='%s'; class=%s; value='%s'; value_class=%s", 
							cf.getId(), 
							cf.getName(), 
							cfType.getClass(), 
							value, 
							value == null ? null : value.getClass());
					log.debug(msg);
				}
				
				if (value != null) {
					
					String stringRepr = cfType.getStringFromSingularObject(value);
					retval.add(new PartData().setNameHeader(cf.getId()).setData(stringRepr.getBytes(charset)));										
				}				
			}
		} catch (Exception e) {
			log.debug(e.getMessage(), e);
			// the submitted values are gone: the save must not go on without the current ones
			throw new IllegalStateException("Can't read the current value of " + cf.getId(), e);
		}
		
		return retval;
	}


	/**
	 * Writes each part as "--boundary\r\n", its headers, its data and "\r\n", then closes with
	 * "--boundary--\r\n". An injected part therefore reads like "--X\r\nContent-Disposition:
	 * form-data; name=\"pid\"\r\n\r\n10000\r\n".
	 */
	private ByteArrayOutputStream buildMultipartRequest(List<PartData> pdList, byte[] boundary) throws IOException  { 
		ByteArrayOutputStream buff = new ByteArrayOutputStream();
		for (PartData pd: pdList) {
			buff.write("--".getBytes());
			buff.write(boundary);
			buff.write("\r\n".getBytes());
			buff.write(pd.headers.getBytes());
			buff.write(pd.data);
			buff.write("\r\n".getBytes());
		}
		buff.write("--".getBytes());
		buff.write(boundary);
		buff.write("--\r\n".getBytes());
		return buff;
	}

	
	/**
	 * Reads every part, headers and full body, into memory. skipPreamble reports whether a first
	 * part exists, and readBoundary returns false after the closing boundary.
	 */
	private List<PartData> parseMultipartRequest(HttpServletRequest request, byte[] boundary) throws IOException, MultipartStream.MalformedStreamException {
		List<PartData> retval = new ArrayList<PartData>();

		MultipartStream mpStream = new MultipartStream(request.getInputStream(), boundary);
		
		for (boolean nextPart = mpStream.skipPreamble(); nextPart; nextPart = mpStream.readBoundary()) {
			PartData pd = new PartData().readFromStream(mpStream);
			log.trace("Headers: " + pd.headers);
			log.trace("Name: " + pd.getNameHeader());
			retval.add(pd);
		}
		return retval;
	}

	
	/**
	 * Parts without a readable name are skipped. The flag chooses between an exact name match and
	 * isFieldPart.
	 */
	private List<PartData> findPartDataByName(List<PartData> pdList, String name, boolean startsWith) {
		List<PartData> retval  = new ArrayList<PartData>();
		for (PartData pd : pdList) {
			String pdName = pd.getNameHeader();
			if (pdName == null)
				continue;
			else 
				if (startsWith ? isFieldPart(pdName, name) : pdName.equals(name)) {
					retval.add(pd); 
				}
		}
		return retval;
	}


	/** The field's own part, or one of its parts such as timetracking_originalestimate or a cascading select's customfield_10000:1. */
	private static boolean isFieldPart(String name, String fieldId) {
		// A separator is required after the id, so "customfield_1" matches "customfield_1_x" but
		// not "customfield_10".
		return name.equals(fieldId) || name.startsWith(fieldId + "_") || name.startsWith(fieldId + ":");
	}

	
	/**
	 * Holds one part as raw header text and body bytes. Parsed parts keep their headers as read;
	 * built parts get a single Content-Disposition header.
	 */
	public class PartData {
		private static final String CONTENT_DISPOSITION = "Content-Disposition: form-data";
		/**
		 * Expands to the header line followed by the blank line that ends the header block.
		 */
		private static final String HEADER_TEMPLATE = CONTENT_DISPOSITION+"; name=\"%s\"\r\n"+"\r\n";

		String headers;
		/**
		 * Defaults to empty so a part given only a name writes an empty body.
		 */
		byte[] data = new byte[0];
		
		public PartData()
		{
		}
		
		public PartData(String headers, byte[] data) {
			this.headers = headers;
			this.data = data;
		}

		public PartData readFromStream(MultipartStream stream) throws MultipartStream.MalformedStreamException, IOException {
			headers= stream.readHeaders();
			ByteArrayOutputStream data = new ByteArrayOutputStream();			
			stream.readBodyData(data);
			this.data = data.toByteArray();
			return this;
		}
		
		public String getNameHeader() {
			String name = null;
			// Splits on ";" plus an optional space. The first token must be exactly
			// "Content-Disposition: form-data". For 'Content-Disposition: form-data; name="pid"'
			// the second token yields pid, because "." in the regex stops at line breaks. Other
			// header layouts return null.
			String[] hArray = headers.split(";( )?"); 
			if (hArray.length >= 2 && hArray[0].equals(CONTENT_DISPOSITION)) 
			{
				Matcher m = Pattern.compile("name=\"(.*)\"").matcher(hArray[1]);
				if (m.find()) {
					name = m.group(1);
				}
			}
			return name;
		}
		
		public PartData setNameHeader(String name) 
		{
			// Replaces all headers, so a part built this way keeps no other header.
			this.headers = String.format(HEADER_TEMPLATE, name);
			return this;
		}
		
		public PartData setData(byte[] data) {
			this.data = data;
			return this;
		}
	}

}
