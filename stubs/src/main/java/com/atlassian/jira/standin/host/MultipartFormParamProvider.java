// Stand-in for JIRA 4.4, which no registry serves: atlassian-rest's multipart support, for JIRA as a web application.
package com.atlassian.jira.standin.host;

import com.atlassian.jira.standin.StandInJira;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.lang.reflect.Type;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Gives a resource method's {@code @MultipartFormParam("name") FilePart} the part of that name of the multipart request body. */
@Provider
public class MultipartFormParamProvider implements InjectableProvider<MultipartFormParam, Type> {
	@Override
	public ComponentScope getScope() {
		return ComponentScope.PerRequest;
	}

	@Override
	public Injectable<FilePart> getInjectable(ComponentContext context, final MultipartFormParam param, Type type) {
		if (type != FilePart.class) {
			return null;
		}
		return new Injectable<FilePart>() {
			@Override
			public FilePart getValue() {
				try {
					for (Object item : new ServletFileUpload(new DiskFileItemFactory()).parseRequest(StandInJira.getRequest())) {
						FileItem part = (FileItem) item;
						if (param.value().equals(part.getFieldName())) {
							// The injected part offers only its stream here, while
							// atlassian-rest's FilePart also gives the file name and content type.
							return part::getInputStream;
						}
					}
					return null;
				} catch (FileUploadException e) {
					throw new WebApplicationException(e, HttpServletResponse.SC_BAD_REQUEST);
				}
			}
		};
	}
}
