package com.seldabex.ws.core.util;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * A wrapper for the response object.  Whether the output stream or the writer
 * is used, everything written goes through one LogResponseStreamWrapper, so the
 * response body is logged once the response is finished.
 */
public class LogResponseWrapper extends HttpServletResponseWrapper {

	private LogResponseStreamWrapper stream;

	private PrintWriter writer;

	public LogResponseWrapper(HttpServletResponse inputResponse) {
	    super(inputResponse);
	}

	/**
	 * Returns the logging output stream, created on the first call.
	 */
	public ServletOutputStream getOutputStream() throws IOException {
		if (stream == null) {
			// There is one stream per response, so the writer and direct stream use land in the
			// same logged copy.
			stream = new LogResponseStreamWrapper((HttpServletResponse)getResponse());
		}
		return stream;
	}

	/**
	 * Returns a writer over the logging output stream, in the response's character encoding.
	 */
	public PrintWriter getWriter() throws IOException {
		if (writer == null) {
			// The writer wraps getOutputStream(), so it shares the logging stream. It buffers
			// encoded text until flushed.
			writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), getCharacterEncoding()));
		}
		return writer;
	}

	/**
	 * Flushes the writer and closes the output stream, if either was handed out and the
	 * stream is not closed yet, so the response body is logged.
	 */
	public void finishResponse() throws IOException {
		if (writer != null) {
			// Flush before closing, or text still buffered in the writer never reaches the stream
			// or the log.
			writer.flush();
		}
		// closed() prevents a second close when the servlet already closed the stream itself.
		if (stream != null && !stream.closed()) {
			stream.close();
		}
	}
}
