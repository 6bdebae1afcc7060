/*
 * Hands out an ApplicationContext: a test context set through setTestContext, or one made by a
 * ContextBuilder named in ws-core.properties. Every such resource on the classpath is merged once
 * and cached; the builder itself is created anew on each call.
 */
package com.seldabex.ws.core.application;

import com.seldabex.ws.core.util.TestApplicationContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class ApplicationContextFactory {

	/**
	 * Assigned only after every resource has loaded, so other threads never see a partly filled
	 * set.
	 */
	private static volatile Properties props;
	private static AbstractApplicationContext testContext;

	private ApplicationContextFactory() {
	}

	public static ApplicationContext getInstance() throws  ClassNotFoundException, InstantiationException,  IllegalAccessException{

		if (testContext != null)
			return testContext;

		if (props == null) {
			final Properties loaded = new Properties();
			try {
				final Enumeration urls = AbstractApplicationContext.class.getClassLoader().getResources("ws-core.properties");
				// Properties.load overwrites existing keys, so a later file wins over an earlier
				// one for the same key.
				while(urls.hasMoreElements()) {
					final URL url = (URL) urls.nextElement();
					InputStream ins = null;
					try {
						ins = url.openStream();
						loaded.load(ins);
					} catch (IOException ioe) {
						throw new RuntimeException("could not load plugins file [" + url.toString() + "] ", ioe);
					} finally {
						if (ins != null)
							ins.close();
					}
				}
				props = loaded;
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		String builderClass = props.getProperty("com.seldabex.ws.core.application.ContextBuilder");
		if (builderClass == null) {
			throw new RuntimeException("Unable to find ContextBuilder. Check for ws-core.properties!");
		}

		// Built reflectively, so the named class needs a public no-argument constructor.
		final ContextBuilder builder = (ContextBuilder) Class.forName(builderClass).newInstance();
		return builder.getInstance(props);
	}

	public static void setTestContext(final TestApplicationContext testAppContext) {
		// An unset system.environment counts as DEV; PROD is matched in any letter case.
		if (System.getProperty("system.environment", "DEV").toUpperCase().equals("PROD"))
			throw new RuntimeException("Not Allowed. system.environment is 'PROD'");
		
		testContext = testAppContext;
	}

	public static void clearTestContext() {
		testContext = null;
	}
}
