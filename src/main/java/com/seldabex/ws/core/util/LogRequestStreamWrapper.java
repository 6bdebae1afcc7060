package com.seldabex.ws.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * A wrapper for the request's input stream.  Every byte read is handed on unchanged
 * and, while debug is enabled, copied; the copy is logged once, when the stream
 * reaches its end or is closed.
 */
public class LogRequestStreamWrapper extends ServletInputStream {

	private final InputStream inputStream;

	private final ByteArrayOutputStream logStream = new ByteArrayOutputStream();

	private Logger log;

	private boolean isLogged;

	private final String encoding;

	public LogRequestStreamWrapper(HttpServletRequest inputRequest) throws IOException {
		inputStream = inputRequest.getInputStream();
		encoding = inputRequest.getCharacterEncoding();
		// The logger is fetched once here, and read and close use it without a null check, so
		// LogFilter.LOGGER must hold one by now.
		log = (Logger)LogFilter.LOGGER.get();
	}

	/** (non-Javadoc)
	 * @see java.io.InputStream#read()
	 */
	public int read() throws IOException {
		int b = inputStream.read();
		// -1 marks the end of the body, so the copy is logged before the caller sees the end.
		if (b == -1) {
			logBody();
		}
		else if (log.isDebugEnabled()) {
			// Bytes are copied only while debug is on. If debug is turned on partway through, the
			// copy holds only the later part.
			logStream.write(b);
		}
		return b;
	}

	/** (non-Javadoc)
	 * @see java.io.InputStream#read(byte[], int, int)
	 */
	public int read(byte[] b, int off, int len) throws IOException {
		int count = inputStream.read(b, off, len);
		if (count == -1) {
			logBody();
		}
		else if (log.isDebugEnabled()) {
			logStream.write(b, off, count);
		}
		return count;
	}

	/** (non-Javadoc)
	 * @see java.io.InputStream#close()
	 */
	public void close() throws IOException {
		logBody();
		inputStream.close();
	}

	private void logBody() throws IOException {
		if (!isLogged && log.isDebugEnabled()) {
			// Without a declared encoding, the copy is decoded in the platform default charset.
			log.debug(encoding == null ? logStream.toString() : logStream.toString(encoding));
		}
		// This is set even when debug is off, so a later end-of-stream read or close never logs a
		// partial or second copy.
		isLogged = true;
	}
}
