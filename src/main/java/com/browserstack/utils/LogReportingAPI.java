/*
 * Sends a message to this class's SLF4J logger at error level when isError is true, and otherwise
 * at debug level, which the logging setup may filter out.
 */
package com.browserstack.utils;

import com.browserstack.logger.BrowserstackLoggerFactory;

import org.slf4j.Logger;

public class LogReportingAPI {
    private static final Logger logger = BrowserstackLoggerFactory.getLogger(LogReportingAPI.class);

    public static void observabilityDebug(String message, boolean forceLog, boolean isError) {
        if (isError) {
            logger.error(message);
        } else {
            logger.debug(message);
        }
    }
}
