/*
 * Checks that ApplicationContextFactory hands back a context set for tests, refuses to take one
 * while the system.environment property is prod, and otherwise builds one through a ContextBuilder
 * that receives the configured properties.
 */
package com.seldabex.ws.core.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.seldabex.ws.core.util.TestApplicationContext;

import java.util.Properties;

import org.junit.Test;

public class ApplicationContextFactoryTest {

	/**
	 * The builder that the test ws-core.properties names.
	 */
	public static class Builder implements ContextBuilder {
		/**
		 * Copies the operation property into the context, so the final assertion shows which
		 * properties reached the builder.
		 */
		public AbstractApplicationContext getInstance(Properties props) {
			TestApplicationContext context = new TestApplicationContext();
			context.setOperationName(props.getProperty("operation"));
			return context;
		}
	}

	@Test
	public void testContextUnlessProdElseBuilderFromProperties() throws Exception {
		TestApplicationContext test = new TestApplicationContext();
		ApplicationContextFactory.setTestContext(test);
		assertSame(test, ApplicationContextFactory.getInstance());
		// Without clearing, the later getInstance call would return the test context instead of
		// building one.
		ApplicationContextFactory.clearTestContext();

		System.setProperty("system.environment", "prod");
		try {
			ApplicationContextFactory.setTestContext(test);
			fail();
		} catch (RuntimeException expected) {
			// refused under PROD
		} finally {
			// Cleared in finally so the prod setting does not reach other tests in the same JVM.
			System.clearProperty("system.environment");
		}
		assertEquals("built", ApplicationContextFactory.getInstance().getOperationName());
	}
}
