/*
 * A servlet whose only job is its init step: it passes the JNDI logging DataSource to
 * GlobalJDBCAppender and then configures Log4j from a config file that watches for changes. The
 * file comes from the log4j.configuration init parameter; if that is absent, the web application's
 * WEB-INF/log4j.properties is tried first, then WEB-INF/classes/log4j.properties. If none is
 * found, this servlet applies no configuration. GET and POST requests fail with a
 * ServletException.
 */
package com.seldabex.ws.core.util;

import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.PropertyConfigurator;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Initializes Log4j.
 */
public class LogInitializationServlet extends HttpServlet {
	public String getServletInfo() {
		return "This servlet will initialize Log4J.";
	}

    public void init() throws ServletException {
        super.init();

		try {
			// If the lookup fails, setDataSource is not called, and GlobalJDBCAppender drops
			// events while its data source is null.
			GlobalJDBCAppender.setDataSource( getDataSource() );
		} catch (NamingException e) {
			System.err.println( "Unable to get global JDBC logging datasource. Will use the default log appender" );
		}
        
        System.out.println("Log4J Init.");
        String prefix = getServletContext().getRealPath("/");
        String file = getServletConfig().getInitParameter("log4j.configuration");

        // if the log4j config is not set, see if we can find it somewhere;
        // otherwise the default log init is used
        if( file == null && (new File(prefix + "/WEB-INF/log4j.properties")).exists() ) {
            file = prefix + "/WEB-INF/log4j.properties";
        }
        else if( file == null && (new File(prefix + "/WEB-INF/classes/log4j.properties")).exists() ) {
            file = prefix + "/WEB-INF/classes/log4j.properties";
        }
        
		System.out.println("Log4J Initialization: " + file);
        
        // A name ending in ".xml" goes to DOMConfigurator and any other name goes to
        // PropertyConfigurator; configureAndWatch reads the file again when it changes.
        if ( file != null ) {
            if (file.endsWith(".xml")) {
                DOMConfigurator.configureAndWatch(file);
            } else {
                PropertyConfigurator.configureAndWatch(file);
            }
        }
    }
    
	protected void doGet(HttpServletRequest request,HttpServletResponse response) throws ServletException, IOException {
    	processRequest(request, response);
	}

	protected void doPost(HttpServletRequest request,HttpServletResponse response) throws ServletException,IOException {
    	processRequest(request, response);
	}

	/**
	 * Both doGet and doPost end here, so any request to this servlet fails.
	 */
	protected void processRequest(HttpServletRequest request,HttpServletResponse response) throws ServletException {
		throw new ServletException("Don't do that again!");
	}

	private DataSource getDataSource() throws NamingException {
		Context ctx = new InitialContext();
		if ( ctx == null ) throw new RuntimeException("JNDI could not create InitalContext");

		// The logging source is expected at jdbc/LoggingDataSource in the component environment;
		// if either name is missing, NamingException goes to init, which prints a notice.
		Context envContext = (Context) ctx.lookup("java:/comp/env");

		return (DataSource) envContext.lookup("jdbc/LoggingDataSource");
	}

}
