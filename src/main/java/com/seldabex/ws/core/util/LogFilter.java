/*
 * Times each HTTP request and logs a one-line info summary of the elapsed time, URL, operation
 * name and current user. Each thread gets a Logger the first time it runs the filter and keeps it
 * in LOGGER. LogRequestWrapper and LogResponseStreamWrapper read that ThreadLocal in their
 * constructors, so the logger must be stored before the wrappers are built. The wrapped request
 * and response go down the chain, the response is finished, and only then is the summary written.
 */
package com.seldabex.ws.core.util;

import com.seldabex.authentication.userdetails.User;
import com.seldabex.ws.core.application.AbstractApplicationContext;
import com.seldabex.ws.core.user.UserFilter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class LogFilter implements Filter {

	/**
	 * Raw ThreadLocal holding this thread's Logger; it is empty until doFilter first runs on the
	 * thread.
	 */
	static final ThreadLocal LOGGER = new ThreadLocal();
	
	/**
	 * Counter for the logger names, incremented under the class lock.
	 */
	private static int threadCount = 0;
	
	/*
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
	 */
	public void init(FilterConfig filterConfig) {
		
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
	 */
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) 
	throws IOException, ServletException {

		// Only HTTP requests are timed and logged; the casts below depend on this check.
		if (req instanceof HttpServletRequest) {
			HttpServletRequest request = (HttpServletRequest)req;
			HttpServletResponse response = (HttpServletResponse)res;
			
			Logger log = (Logger)LOGGER.get();
	        if (log == null) {
	        	// Names run "com.seldabex.ws.0", "com.seldabex.ws.1" and so on, one per thread for
	        	// the thread's lifetime.
	        	synchronized (LogFilter.class) {
	        		log = Logger.getLogger("com.seldabex.ws." + threadCount++);
	        	}
	        	LOGGER.set(log);
	        }

	        // Timing starts before the wrappers are built, so the reported time includes their
	        // construction, the chain and finishResponse.
	        long incept = System.currentTimeMillis();
	        
	        LogResponseWrapper wrappedResponse = new LogResponseWrapper(response);
	        LogRequestWrapper wrappedRequest = new LogRequestWrapper(request);
	        
	        chain.doFilter(wrappedRequest, wrappedResponse);
	        wrappedResponse.finishResponse();
			
	        String operation = "Unknown operation.";
	        // A missing attribute causes a NullPointerException and an object of another type
	        // causes a ClassCastException; both are caught, and "Unknown operation." stays.
	        try {
		        operation = ((AbstractApplicationContext)request.getAttribute("com.seldabex.ws.core.application.ApplicationContext")).getOperationName();
	        }
	        catch (Exception ex) {
	        	// Do nothing.
	        }
	        
	        User user = (User)UserFilter.CURRENT_AUTH.get();
	        String userinfo = null;
	        if (user == null) {
	        	userinfo = "[ Unknown/None ]";
	        }
	        else {
	        	userinfo = "[ id: " + user.getName() + " universalNumber: " + user.getUniversalNumber() + " ]";
	        }
	        
	        // A request taking 12 ms with no user logs "Request [ Execution Time: 12ms URL: "
	        // followed by the request URL, " Method:" and the operation, then " User:[
	        // Unknown/None ] ]".
	        log.info("Request [ Execution Time: " + (System.currentTimeMillis() - incept) + "ms URL: "
	        		                              + request.getRequestURL()
	        		                              + " Method:" + operation
	        		                              + " User:" + userinfo + " ]");
		}
	}

	/*
	 * (non-Javadoc)
	 * @see javax.servlet.Filter#destroy()
	 */
	public void destroy() {
		// Do nothing.
	}
}
