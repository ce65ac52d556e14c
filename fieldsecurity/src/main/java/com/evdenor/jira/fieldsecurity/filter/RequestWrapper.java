/*
 * Reads the whole request body into memory once, in the constructor, so it can be read again
 * later. Each getInputStream or getReader call starts a fresh stream over a copy of the buffered
 * bytes, and getContentLength reports the buffered size rather than the header value.
 */
package com.evdenor.jira.fieldsecurity.filter;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

public class RequestWrapper extends HttpServletRequestWrapper {
	private final static int BUF_SIZE = 4*1024;
	private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public RequestWrapper(final HttpServletRequest request) throws IOException {
		super(request);
		final InputStream in = request.getInputStream();
		final byte[] buf = new byte[BUF_SIZE];
		int n;
		// read returns -1 only at end of stream; a zero-byte read simply loops again.
		while ((n=in.read(buf)) >= 0) {
			buffer.write(buf, 0, n);
		}
		buffer.flush();
	}

	public int getContentLength() {
		return buffer.size();
	}

	@Override
	public ServletInputStream getInputStream() throws IOException {
		return new ServletInputStream() {
			// toByteArray copies the bytes, so a later setBuffer does not affect streams already
			// handed out.
			ByteArrayInputStream stream = new ByteArrayInputStream(buffer.toByteArray());
			
			@Override
			public int read() throws IOException {
				return stream.read();
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		// InputStreamReader without a charset decodes with the platform default, not the request's
		// encoding.
		return new BufferedReader(new InputStreamReader(getInputStream()));
	}

	/**
	 * Replacing the buffer changes what later streams and getContentLength return.
	 */
	public void setBuffer(final ByteArrayOutputStream buffer) {
		this.buffer = buffer;
	}
}
