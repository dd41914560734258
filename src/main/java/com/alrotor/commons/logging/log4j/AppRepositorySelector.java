/*
 * Gives each web application its own log4j logger hierarchy, chosen by the calling thread's
 * context class loader. init must run on a thread whose context class loader belongs to the
 * application being set up. The first call also installs this selector globally and keeps the
 * repository that was in place before. From then on every LogManager lookup goes through
 * getLoggerRepository, which falls back to that earlier repository for loaders that never called
 * init. The loader-to-repository map is static and shared by every caller of this class.
 */
package com.alrotor.commons.logging.log4j;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.ServletContext;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Log4j repository selector giving each web application its own logger repository, keyed by the
 * application's context class loader and configured from its /WEB-INF/log4j.xml.
 */
public class AppRepositorySelector implements RepositorySelector {

    private static final String CONFIG_LOCATION = "/WEB-INF/log4j.xml";

    /**
     * Passed to LogManager as the guard object; log4j then refuses to replace the selector unless
     * the same object is presented, and nothing here presents it again.
     */
    private static final Object guard = new Object();

    /**
     * Hashtable, so puts from init and lookups from logging threads are each synchronized; a
     * second init for the same loader replaces its hierarchy.
     */
    private static Map<ClassLoader, LoggerRepository> repositories = new Hashtable<ClassLoader, LoggerRepository>();

    /**
     * The repository in place before the selector was installed, used by class loaders that have none.
     */
    private static LoggerRepository defaultRepository;

    /**
     * Installs the selector the first time it is called, then gives the calling thread's context class
     * loader a new repository configured from the application's log4j.xml.
     */
    public static synchronized void init(ServletContext servletContext) {

        // defaultRepository doubles as the installed flag: it is null only before the first call,
        // so the selector is set exactly once and the earlier repository is captured before the
        // selector starts routing lookups.
        if (defaultRepository == null) {
            defaultRepository = LogManager.getLoggerRepository();
            LogManager.setRepositorySelector(new AppRepositorySelector(), guard);
        }

        // The root logger starts at DEBUG; the XML configuration may set it to another level.
        final Hierarchy hierarchy = new Hierarchy(new RootLogger(Level.DEBUG));
        final InputStream config = servletContext.getResourceAsStream(CONFIG_LOCATION);
        new DOMConfigurator().doConfigure(config, hierarchy);

        repositories.put(Thread.currentThread().getContextClassLoader(), hierarchy);
    }

    public static Map<ClassLoader, LoggerRepository> getRepositories() {
        return repositories;
    }

    public LoggerRepository getLoggerRepository() {
        final LoggerRepository repository = repositories.get(Thread.currentThread().getContextClassLoader());
        if (repository == null) {
            return defaultRepository;
        }
        return repository;
    }
}
