/*
 * Captures everything a downstream servlet writes, whether through the writer or the output
 * stream, into one in-memory buffer so a filter can read and rewrite the body before sending it.
 * The writer encodes as UTF-8 and buffers its characters, so callers must flush getWriter() before
 * calling toString or toByteArray.
 */
package com.evdenor.jira.fieldsecurity.filter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.log4j.Logger;

public class CharResponseWrapper extends HttpServletResponseWrapper {
	private ByteArrayOutputStream stream = new ByteArrayOutputStream();
	private PrintWriter writer;
	static Logger log = Logger.getLogger(CharResponseWrapper.class);
	private static Charset charset = Charset.forName("UTF-8");

	public CharResponseWrapper(HttpServletResponse response) {
		super(response);
		if (charset!=null) {
			writer = new PrintWriter(new OutputStreamWriter(stream, charset));
		} else {
			log.error("Can't create writer with UTF-8 encoding: charset is "+charset);
			writer = new PrintWriter(stream);
		}
	}
	
	@Override
	public String getCharacterEncoding() {
		final String characterEncoding = super.getCharacterEncoding();
		log.trace(characterEncoding);
		return characterEncoding;
	}

	/**
	 * Each call returns a new stream object, but all of them write bytes straight into the same
	 * buffer the writer uses.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		return new ServletOutputStream() {
			public void write(int b) throws IOException {
				stream.write(b);
			}
		};
	}

	public PrintWriter getWriter() {
		return writer;
	}

	@Override
	public String toString() {
		// The buffer is decoded as UTF-8 whatever getCharacterEncoding reports.
		return new String(stream.toByteArray(), charset); // as the writer wrote it
	}
	
	public static Charset getCharset() {
		return charset;
	}
	
	public byte[] toByteArray() {
		return stream.toByteArray();
	}

}
