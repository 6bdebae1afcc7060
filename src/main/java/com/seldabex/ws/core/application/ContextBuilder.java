/*
 * Builds the application context from the merged ws-core.properties settings.
 */
package com.seldabex.ws.core.application;

import java.util.Properties;

public interface ContextBuilder {
    public AbstractApplicationContext getInstance(Properties props);
}
