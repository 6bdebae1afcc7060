package com.seldabex.ws.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A wrapper for the response object.  This overrides the ServletOutputStream in the
 * response so that if different methods of the response are called, it will
 * all know that it is being logged.
 * Also, the user of a logged response will still have access to the output stream,
 * since all of the stream will be duplicated into an object that the logger can
 * work with.
 */
public class LogResponseStreamWrapper extends ServletOutputStream {

	HttpServletResponse response;
	
    private final ByteArrayOutputStream logStream;
	
    private final ServletOutputStream outputStream;
    
	private Logger log;
	
	private boolean isClosed;
	
	/**
	 * Marker searched for in the content type to find a multipart boundary.
	 */
	private static final String BOUNDARY = "boundary=\"";
	
	private String boundary;
	
	/**
	 * Sets up the streams this wrapper writes to.
	 * 
	 * @param inputResponse the response whose output stream is wrapped.
	 * 
	 * @throws IOException if any IO error occurs.
	 */
	public LogResponseStreamWrapper(HttpServletResponse inputResponse) throws IOException {
	    response = inputResponse;
		isClosed = false;
		// Fetched eagerly, so the underlying response has committed to its output stream and
		// getWriter can no longer be used on it.
		outputStream = response.getOutputStream();
		logStream = new ByteArrayOutputStream();
		log = (Logger)LogFilter.LOGGER.get();
	}

	/** (non-Javadoc)
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException {
		// A second close is an error rather than a no-op.
		if (isClosed) {
			throw new IOException("This output stream has already been closed");
		}
	    logStream.flush();
	    logStream.close();
	    
        if (log.isDebugEnabled()) {
        	byte[] bytes = logStream.toByteArray();
        	String output = new String(bytes);
        	String contentType = response.getContentType();
        	
        	if (contentType != null && contentType.indexOf(BOUNDARY) != -1) {
    	        boundary = contentType.substring(contentType.indexOf(BOUNDARY) + BOUNDARY.length(), 
	        	                                 contentType.lastIndexOf("\""));
    	        // StringTokenizer treats the boundary as a set of delimiter characters, not as one
    	        // string.
    	        StringTokenizer tok = new StringTokenizer(output, boundary);
    	        StringBuffer newOut = new StringBuffer();
    	        boolean first = true;
    	        while (tok.hasMoreTokens()) {
    	        	if (first) {
    	        		newOut.append(tok.nextToken());
    	        	}
    	        	else {
    	        		String part = tok.nextToken();
    	        		// Keeps only the text before the first blank line of each later part; a
    	        		// part without one throws StringIndexOutOfBoundsException.
    	        		newOut.append(part.substring(0, part.indexOf("\n\n")));
    	        	}
    	        }
    	        output = newOut.toString();
        	}
        	
	      	log.debug( output );
        }
	    
	    // The real stream is closed after logging even if debug is off.
	    outputStream.flush();
		outputStream.close();
		
		isClosed = true;
	}

	/**
	 * Returns true if the stream is closed.
	 * 
	 * @return true if the stream is closed.
	 */
	public boolean closed() {
		return isClosed;
	}

	/** (non-Javadoc)
	 * @see java.io.OutputStream#flush()
	 */
	public void flush() throws IOException {
		if (isClosed) {
			throw new IOException("Cannot flush a closed output stream");
		}
		outputStream.flush();
		logStream.flush();
	}

	/**
	 * This will do nothing since we don't remember if we already read things or not,
	 * and we don't know whether it will affect our output.
	 */
	public void reset() {
	}


	/** (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[])
	 */
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	/** (non-Javadoc)
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException {
		if (isClosed) {
			throw new IOException("Cannot write to a closed output stream");
		}
		
		outputStream.write(b, off, len);
	    if (log.isDebugEnabled()) {
	    	// Bytes are copied for logging only while debug is enabled, so a level change
	    	// mid-response yields a partial log.
	    	logStream.write(b, off, len);
	    }
	}

	/** (non-Javadoc)
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException {
		if (isClosed) {
			throw new IOException("Cannot write to a closed output stream");
		}
		outputStream.write(b);
	    if (log.isDebugEnabled()) {
	    	logStream.write(b);
	    }
	}
}
