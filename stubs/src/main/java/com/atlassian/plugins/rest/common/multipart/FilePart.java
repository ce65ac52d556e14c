// Stand-in for JIRA 4.4, which no registry serves: atlassian-rest's multipart file part.
package com.atlassian.plugins.rest.common.multipart;

import java.io.IOException;
import java.io.InputStream;

public interface FilePart {
	InputStream getInputStream() throws IOException;
}
