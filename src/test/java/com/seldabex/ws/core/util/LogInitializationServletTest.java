/*
 * Tests the servlet that configures log4j and the GlobalJDBCAppender that writes events into the
 * WSCF_LOG table of an in-memory H2 database created by wscf_log.sql. The first test reaches the
 * database through a JNDI binding and the configuration file given as an init parameter, then
 * checks the stored row; the second sets an H2 connection pool directly and counts its active
 * connections after each event.
 */
package com.seldabex.ws.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.servlet.ServletException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.jdbcx.JdbcDataSource;
import org.junit.Test;
import org.springframework.mock.jndi.SimpleNamingContextBuilder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletConfig;

public class LogInitializationServletTest {

	@Test
	public void configuresLog4jAndWritesEventsToWscfLog() throws Exception {
		JdbcDataSource dataSource = new JdbcDataSource();
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive after its last connection closes,
		// so the appender's rows can still be read afterwards.
		dataSource.setURL("jdbc:h2:mem:log;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:wscf_log.sql'");
		SimpleNamingContextBuilder jndi = new SimpleNamingContextBuilder();
		jndi.bind("java:/comp/env/jdbc/LoggingDataSource", dataSource);
		// Activating installs the builder as the initial JNDI context, so lookups of the bound
		// name get this data source.
		jndi.activate();
		MockServletConfig config = new MockServletConfig();
		config.addInitParameter("log4j.configuration",
				new File(getClass().getResource("/log4j-test.properties").toURI()).getPath());
		LogInitializationServlet servlet = new LogInitializationServlet();
		servlet.init(config);
		Logger logger = Logger.getLogger("test.db");
		// The configuration file must attach an appender named db to logger test.db.
		assertTrue(logger.getAppender("db") instanceof GlobalJDBCAppender);

		long before = System.currentTimeMillis();
		logger.error("boom", new IllegalStateException("cause"));
		// With the data source cleared, the next event is expected to be dropped, so exactly one
		// row must be stored.
		GlobalJDBCAppender.setDataSource(null);
		logger.error("dropped");

		Connection conn = dataSource.getConnection();
		ResultSet rs = conn.createStatement().executeQuery(
				"SELECT logger, level, message, thrown, class_name, line_number, event_time FROM WSCF_LOG");
		assertTrue(rs.next());
		assertEquals("test.db", rs.getString("logger"));
		assertEquals("ERROR", rs.getString("level"));
		assertEquals("boom", rs.getString("message"));
		// The thrown column must start with the exception's toString and a newline, as in a
		// printed stack trace.
		assertTrue(rs.getString("thrown").startsWith("java.lang.IllegalStateException: cause\n"));
		// The recorded location is the caller of logger.error, which is this test class.
		assertEquals(getClass().getName(), rs.getString("class_name"));
		assertTrue(rs.getInt("line_number") > 0);
		assertTrue(rs.getTimestamp("event_time").getTime() >= before);
		assertFalse(rs.next());
		conn.close();

		try {
			// Expected to throw ServletException, so any request to the servlet fails.
			servlet.doGet(new MockHttpServletRequest(), new MockHttpServletResponse());
			fail();
		} catch (ServletException expected) {
			// GET and POST are refused.
		}
	}

	@Test
	public void failedOrLocationlessEventReleasesItsConnection() throws Exception {
		JdbcConnectionPool pool = JdbcConnectionPool.create(
				"jdbc:h2:mem:pool;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:wscf_log.sql'", "", "");
		GlobalJDBCAppender.setDataSource(pool);
		GlobalJDBCAppender appender = new GlobalJDBCAppender();
		// Thirty ten-character segments give a 300-character logger name, whose event the test
		// expects not to be stored.
		StringBuffer longName = new StringBuffer();
		while (longName.length() < 300) {
			longName.append("test.long.");
		}
		try {
			// The given caller class matches no stack frame, so the event carries no line number
			// and its row is expected with a null line_number.
			appender.doAppend(new LoggingEvent("no.such.Caller", Logger.getLogger(longName.toString()),
					Level.INFO, "too long a logger", null));
			// Zero active connections after each event shows the connection was given back,
			// whether the insert failed or succeeded.
			assertEquals(0, pool.getActiveConnections());
			appender.doAppend(new LoggingEvent("no.such.Caller", Logger.getLogger("test.pool"),
					Level.INFO, "no location", null));
			assertEquals(0, pool.getActiveConnections());
		} finally {
			GlobalJDBCAppender.setDataSource(null);
		}

		Connection conn = pool.getConnection();
		ResultSet rs = conn.createStatement().executeQuery("SELECT message, line_number FROM WSCF_LOG");
		assertTrue(rs.next());
		assertEquals("no location", rs.getString("message"));
		assertEquals(null, rs.getObject("line_number"));
		assertFalse(rs.next());
		conn.close();
		pool.dispose();
	}
}
