package com.alrotor.commons.logging.log4j;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * Log4j context listener.
 * Initialises the application's log4j repository selector on application startup.
 */
public class LoggingContextListener implements ServletContextListener {

    /**
     * use class name category for all logging purposes.
     */
    private static Logger logger = Logger.getLogger(LoggingContextListener.class);

    public void contextDestroyed(ServletContextEvent contextEvent) {
    }

    /**
     * Any failure while installing the selector is logged and swallowed, so the web application
     * still starts without it.
     */
    public void contextInitialized(ServletContextEvent contextEvent) {

        // install the per-application log4j repository selector
        try {

            AppRepositorySelector.init(contextEvent.getServletContext());

        } catch (Exception ex) {

            logger.error("Unable to initialise Log4J repository selector for application: "
                    + contextEvent.getServletContext().getContextPath() + ".  Error Message: " + ex.getMessage());
            logger.error(ex);
        }
    }
}
