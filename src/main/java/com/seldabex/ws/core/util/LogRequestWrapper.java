package com.seldabex.ws.core.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * A wrapper for the request object.  This overrides the InputStream in the
 * request so that if different methods of the request are called, it will
 * all know that it is being logged.
 * Also, the user of a logged request will still have access to the input stream,
 * since all of the stream will be duplicated into an object that the logger can
 * work with.
 */
public class LogRequestWrapper extends HttpServletRequestWrapper {

	/**
	 * Names already logged, so each parameter is written to the debug log only once per request.
	 */
	private final ArrayList requestedParams = new ArrayList();
	
	private final HttpServletRequest request;
	
	private Logger log;
	
	public LogRequestWrapper(HttpServletRequest inputRequest) {
	    super(inputRequest);
	    this.request = inputRequest;
	    
	    // Assumes LogFilter set the thread's logger first; a null here fails on the first
	    // isDebugEnabled call.
	    this.log = (Logger)LogFilter.LOGGER.get();
	    
	    Enumeration enu = inputRequest.getHeaderNames();
	    StringBuffer sbu = new StringBuffer();
	    // Checking the level in the loop condition skips header iteration entirely when debug is
	    // off.
	    while (log.isDebugEnabled() && enu.hasMoreElements()) {
	    	String header = enu.nextElement().toString();
	    	for (Enumeration values = inputRequest.getHeaders(header); values.hasMoreElements();) {
		    	// Each value of a repeated header gets its own "name: value" line.
		    	sbu.append(header + ": " + values.nextElement().toString() + "\n");
	    	}
	    }
	    if (log.isDebugEnabled()) {
	    	log.debug(sbu.toString());
	    }
	}

	/**
	 * Overrides the getInputStream of the request, so that this wrapper knows it's
	 * being logged.
	 */
	public ServletInputStream getInputStream() throws IOException {
	    // Returns a fresh wrapper on every call rather than caching one.
	    return new LogRequestStreamWrapper(request);
	}

	/**
	 * Overrides the getParameter, so that it knows that it is being wrapped, and because
	 * this will interfere with the reading of the input stream.
	 */
	public String getParameter(String name) {
		String value = super.getParameter(name);
        if (log.isDebugEnabled() && !(requestedParams.contains(name))) {
           	log.debug("Param: " + name + " = " + value);
        	requestedParams.add(name);
        }
		return value;
	}

	/**
	 * Overrides the getParameterValues, so that it knows that it is being wrapped, and
	 * because this will interfere with the reading of the input stream.
	 */
	public String[] getParameterValues(String name) {
		String[] value = super.getParameterValues(name);
        if (log.isDebugEnabled() && !(requestedParams.contains(name))) {
        	StringBuffer valueString = new StringBuffer();
        	if (value == null) {
        		valueString.append("[null]");
        	}
        	else {
	        	// Formats three values as "[ a, b, c]" and an empty array as "[]".
	        	valueString.append("[");
	        	for (int i = 0; i < value.length; i++) {
	        		if (i == 0) {
	        			valueString.append(" ");
	        		}
	        		else {
	        			valueString.append(", ");
	        		}
	        		valueString.append(value[i]);
	        	}
	        	valueString.append("]");
        	}
           	log.debug("Param: " + name + " = " + valueString.toString());
        	requestedParams.add(name);
        }
		return value;
	}

	/**
	 * Overrides the getReader, so that it knows that it is being wrapped, and because
	 * this will interfere with the reading of the input stream.
	 */
	public BufferedReader getReader() throws IOException {
	    // Uses the request's character encoding, or the platform default when it declares none.
	    String encoding = getCharacterEncoding();
	    return new BufferedReader(encoding == null ? new InputStreamReader(getInputStream())
	                                               : new InputStreamReader(getInputStream(), encoding));
	}
}
