/*
 * Writes each Log4j event as one row of WSCF_LOG through a DataSource held in a static field,
 * which LogInitializationServlet supplies through setDataSource when it starts up. Until that is
 * done, every event is dropped without a message. Filters form a singly linked chain that starts
 * at headFilter and follows each filter's next. doAppend checks the data source, then walks the
 * filter chain, then opens its own connection and statement, binds the nine columns, executes and
 * closes both.
 */
package com.seldabex.ws.core.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.DataSource;

import org.apache.log4j.Appender;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.ErrorHandler;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender that writes to a common log location for all deployed applications.
 */
public class GlobalJDBCAppender implements Appender {
	/**
	 * The field is static, so every instance of the appender shares it.
	 */
	private static DataSource loggingDatasource;
	/**
	 * doAppend binds the placeholders by index 1 to 9 in this column order, so adding or moving a
	 * column means changing both places.
	 */
	private static final String INSERT_SQL = "INSERT INTO WSCF_LOG ( jvm_id, logger, event_time, level, class_name, method_name, line_number, message, thrown ) "
			+ " VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ? )";
	private ErrorHandler errorHandler;
	private Filter headFilter;
	private String name;
	
	public static void setDataSource( DataSource dataSource ) {
		loggingDatasource = dataSource;
	}

	public void setErrorHandler(ErrorHandler newErrorHandler) {
		errorHandler = newErrorHandler;
	}

	public ErrorHandler getErrorHandler() {
		return errorHandler;
	}

	public Filter getFilter() {
		return headFilter;
	}

	/**
	 * Messages are stored already rendered, so there is no layout, and requiresLayout reports
	 * false.
	 */
	public void setLayout(Layout layout) {
		// we don't care
	}

	public Layout getLayout() {
		return null;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Adds the filter at the tail by following next from the head, so after adding A and then B
	 * the chain is A then B, and A decides first.
	 */
	public void addFilter(Filter filter) {
		Filter thisFilter = headFilter;
		if (thisFilter == null) {
			headFilter = filter;
		} else {
			while (thisFilter.next != null) {
				thisFilter = thisFilter.next;
			}
			thisFilter.next = filter;
		}
	}

	public void clearFilters() {
		headFilter = null;
	}

	/**
	 * Nothing is held between events, because each append opens and closes its own connection.
	 */
	public void close() {
		// we don't care
	}

	/**
	 * Opens a new connection and statement per event, unless a filter denies it; the error
	 * handler is not consulted here.
	 */
	public void doAppend(LoggingEvent loggingEvent) {

		if ( loggingDatasource == null ) {
			return ;
		}
		// DENY drops the event, ACCEPT stops checking and writes it, and NEUTRAL passes to the
		// next filter; if the chain runs out, the event is written.
		for (Filter filter = headFilter; filter != null; filter = filter.next) {
			int decision = filter.decide(loggingEvent);
			if (decision == Filter.DENY)
				return;
			if (decision == Filter.ACCEPT)
				break;
		}
		
		// Both start as null so the finally block closes only what was actually opened before any
		// failure.
		Connection conn = null;
		PreparedStatement pps = null;
		try {
			conn = loggingDatasource.getConnection();
			pps = conn.prepareStatement(INSERT_SQL);
	
			// jvm_id
			pps.setString( 1, System.getProperty("UNIQUE-ID", "unset-dev-environment") );
	
			// logger
			pps.setString( 2, loggingEvent.getLoggerName() );
	
			// event_time
			pps.setTimestamp( 3,  new Timestamp(loggingEvent.timeStamp) );
	
			// level
			pps.setString( 4, loggingEvent.getLevel().toString() );
	
			// class_name, method_name, line_number
			if ( loggingEvent.getLocationInformation() == null ) {
				pps.setNull( 5, Types.LONGVARCHAR );
				pps.setNull( 6, Types.LONGVARCHAR );
				pps.setNull( 7, Types.INTEGER );
			} else {
				pps.setString( 5, loggingEvent.getLocationInformation().getClassName() );
				pps.setString( 6, loggingEvent.getLocationInformation().getMethodName() );
				// A line number that is not numeric, such as "?" when it is unavailable, is stored
				// as null.
				try {
					pps.setInt( 7, Integer.parseInt( loggingEvent.getLocationInformation().getLineNumber() ) );
				} catch (NumberFormatException e) {
					pps.setNull( 7, Types.INTEGER );
				}
			}
	
			// message
			pps.setString( 8, loggingEvent.getRenderedMessage() );
	
			// thrown
			String[] thrown = loggingEvent.getThrowableStrRep();
			if ( thrown == null ) {
				pps.setNull(9, Types.LONGVARCHAR );
			} else {
				// Each line of the throwable's text is followed by a newline, so ["E: x", "\tat
				// A.b"] becomes "E: x\n\tat A.b\n".
				StringBuffer thrownValue = new StringBuffer();
				for (int i = 0; i < thrown.length; i++) {
					thrownValue.append( thrown[i] ).append("\n");
				}
				pps.setString( 9,  thrownValue.toString() );
			}
	
			// The statement and connection are closed below, whether or not the update succeeds.
			pps.executeUpdate();
	
		} catch (SQLException e) { 
			// SQL failures go to standard error and are not thrown, so a failed insert never
			// reaches the code that logged the event.
			System.err.println("Exception writing log:" + e.toString() );
		} finally {
			try {
				// The nested finally closes the connection even when closing the statement throws.
				try {
					if ( pps != null ) pps.close();
				} finally {
					if ( conn != null ) conn.close();
				}
			} catch (SQLException e) {
				System.err.println("Exception writing log:" + e.toString() );
			}
		}
	}

	public boolean requiresLayout() {
		return false;
	}

	public String toString() {
		return super.toString();
	}
}
