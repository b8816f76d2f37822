/*
 * Hands out SLF4J loggers by class, passing straight through to LoggerFactory.
 */
package com.browserstack.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserstackLoggerFactory {
    public static Logger getLogger(Class<?> clazz) {
        return LoggerFactory.getLogger(clazz);
    }
}
