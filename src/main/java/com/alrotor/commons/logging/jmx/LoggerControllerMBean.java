/*
 * Exposes the Log4j setup of one application over JMX, letting an operator read and change logger
 * levels, rolling file settings and the people held by personalisation filters on appenders. Every
 * operation resolves its logger through getLogger, which picks the repository bound to the class
 * loader captured when the bean was built. Lookup, validation and failure all end in a returned
 * status or HTML-list string, never a thrown exception, except where the shown code lets a runtime
 * error escape. The private builders turn the repository's loggers and appenders into nested
 * unordered lists for display.
 */
package com.alrotor.commons.logging.jmx;

import com.alrotor.commons.logging.log4j.AppRepositorySelector;
import com.alrotor.commons.logging.log4j.JMSQueueAppender;
import com.alrotor.commons.logging.web.Log4jPersonalisationFilter;

import java.util.Enumeration;

import org.apache.log4j.Appender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.RollingFileAppender;
import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggerRepository;
import org.springframework.jmx.export.annotation.ManagedOperation;
import org.springframework.jmx.export.annotation.ManagedOperationParameter;
import org.springframework.jmx.export.annotation.ManagedOperationParameters;
import org.springframework.jmx.export.annotation.ManagedResource;

@ManagedResource(objectName = "Virgin Money:name=logger-controller", description = "Provides management access to the Log4J Configurer")
public class LoggerControllerMBean implements LoggerControllerInterface {

    /**
     * Class-wide logger for this bean's own diagnostics, kept apart from the managed repository
     * the operations act on.
     */
    private static Logger logger = Logger.getLogger(LoggerControllerMBean.class);
    private Log4jPersonalisationFilter filter;
    private String rootAppenderName;
    /**
     * Captured once at construction, so the bean stays tied to the class loader of the thread that
     * created it, even when JMX calls arrive on other threads with other context loaders.
     */
    private ClassLoader loader = Thread.currentThread().getContextClassLoader();

    public LoggerControllerMBean() {
        logger.debug("Creating LoggerControllerMBean for ClassLoader: " + loader);
    }

    /**
     * Names the appender that addPerson and removePerson use when no appender is given.
     */
    public void setRootAppenderName(String rootAppenderName) {
        this.rootAppenderName = rootAppenderName;
    }

    // Root logger of the repository bound to this class loader, or the global root logger if none is bound.
    private Logger getLogger() {
        // The class loader is the key into the selector's map, so two applications sharing one
        // server each see their own logging tree.
        LoggerRepository repository = AppRepositorySelector.getRepositories().get(loader);
        if (repository == null) {
            return Logger.getRootLogger();
        }
        return repository.getRootLogger();
    }

    @ManagedOperation(description = "Retrieve current logging configuration details.")
    public String fetchAllDetails() {
        return buildString(getLogger());
    }

    @ManagedOperation(description = "Retrieve current logging level details.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "logger", description = "Logger to look for (NULL=Root).")})
    public String fetchCurrentLoggingLevel(String logger) {
        // Starts empty so that appending a level object turns it into text; a logger that inherits
        // its level has a null level, and "" + null yields the string "null".
        String level = "";
        if (logger != null && logger.length() >= 1) {
            // Named lookups go through the repository that owns the resolved root, not through the
            // global Logger.getLogger, so the name is resolved in the application's own tree.
            Logger lgr = this.getLogger().getLoggerRepository().getLogger(logger);
            if (lgr == null) {
                level = "No logger found for: " + logger;
            } else {
                level += lgr.getLevel();
            }
        } else {
            Logger lgr = this.getLogger();
            level += lgr.getLevel();
        }
        return level;
    }

    @ManagedOperation(description = "Change the logging level.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "level", description = "New logging level."),
        @ManagedOperationParameter(name = "logger", description = "Logger to change (NULL=Root).")})
    public String changeLoggingLevel(String newLevel, String logger) {
        // A blank level is rejected before any logger is touched, so nothing changes on this path.
        if (newLevel == null || newLevel.length() < 1) {
            return "ERROR: New Level must be specified.";
        }

        String result = "";
        String oldLevel = "";

        // Kept apart from the parameter so the reply can say "ROOT" when no name is given, while
        // the failure message still echoes the raw argument.
        String log = logger;
        // Text the Level class cannot parse falls back to INFO rather than failing, so "VERBOSE"
        // silently sets INFO; parsing ignores case, so "warn" gives WARN.
        Level level = Level.toLevel(newLevel, Level.INFO);

        Logger lg = null;
        if (logger != null && logger.length() >= 1) {
            lg = getLogger().getLoggerRepository().getLogger(logger);
        } else {
            lg = getLogger();
            log = "ROOT";
        }

        if (lg != null) {
            // Concatenation records an inherited (null) level as "null" in the reply rather than
            // throwing.
            oldLevel = lg.getLevel() + "";
            lg.setLevel(level);
            // Reads the level back after setting it, so the message shows what the logger actually
            // holds.
            result = "Level changed for logger: " + log + ". Old level = " + oldLevel + ", New Level = " + lg.getLevel();
        } else {
            result = "Failed to change level for logger: " + logger;
        }

        return result;
    }

    @ManagedOperation(description = "Retrieve All Personalisations.")
    public String fetchCurrentPeople() {
        String people = "";

        try {
            // Any runtime failure while walking loggers, appenders or filters is turned into an
            // error string for the JMX client instead of propagating.
            people = buildCustomerList(getLogger());

        } catch (Exception e) {
            return "Error fetching people: " + e.getMessage();
        }

        return people;
    }

    @ManagedOperation(description = "Add a new person to list.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "logger", description = "Logger (NULL=Root Logger)."),
        @ManagedOperationParameter(name = "appender", description = "Appender (NULL=Root Appender)."),
        @ManagedOperationParameter(name = "personalIdentifier", description = "The identifier of the person to add (ADDALL=All people).")})
    public String addPerson(String logger, String appender, String personalIdentifier) {
        String result = "";

        try {
            Logger lgr = null;

            // Blank or null logger means the root of the bound repository, the same rule used by
            // every operation here.
            if (logger != null && logger.length() >= 1) {
                lgr = getLogger().getLoggerRepository().getLogger(logger);
            } else {
                lgr = getLogger();
            }

            if (lgr == null) {
                return "Invalid Logger ...";
            }

            Appender app = null;

            if (appender != null && appender.length() >= 1) {
                app = lgr.getAppender(appender);
            } else {
                // Falls back to the configured default appender name; until setRootAppenderName is
                // called that name is null.
                app = lgr.getAppender(rootAppenderName);
            }

            if (app == null) {
                return "Invalid Appender for this logger ...";
            }

            // Only the appender's first filter is used. If it is some other Filter type the cast
            // throws ClassCastException, and if the appender has no filter the next line throws
            // NullPointerException; both are caught below and reported as "Error adding person: "
            // plus the message.
            Log4jPersonalisationFilter filter = (Log4jPersonalisationFilter) app.getFilter();

            // How the identifier is stored, including any special value such as the one named in
            // the parameter description, is decided inside the filter.
            filter.addPerson(personalIdentifier);
            result = "Person " + personalIdentifier + " successfully added.";

        } catch (Exception e) {
            return "Error adding person: " + e.getMessage();
        }

        return result;
    }

    @ManagedOperation(description = "Delete a person from the list.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "logger", description = "Logger (NULL=Root Logger)."),
        @ManagedOperationParameter(name = "appender", description = "Appender (NULL=Root Appender)."),
        @ManagedOperationParameter(name = "personalIdentifier", description = " The identifier of the person to Delete (DELETEALL = Delete all People).")})
    public String removePerson(String logger, String appender, String personalIdentifier) {
        String result = "";

        try {
            Logger lgr = null;

            // Same resolution and appender fallback as addPerson, so add and remove always act on
            // the same filter for the same arguments.
            if (logger != null && logger.length() >= 1) {
                lgr = getLogger().getLoggerRepository().getLogger(logger);
            } else {
                lgr = getLogger();
            }

            if (lgr == null) {
                return "Invalid Logger ...";
            }

            Appender app = null;

            if (appender != null && appender.length() >= 1) {
                app = lgr.getAppender(appender);
            } else {
                app = lgr.getAppender(rootAppenderName);
            }

            if (app == null) {
                return "Invalid Appender for this logger ...";
            }

            // Same first-filter cast as addPerson; a missing or different filter ends in the catch
            // block with "Error removing person: ".
            Log4jPersonalisationFilter filter = (Log4jPersonalisationFilter) app.getFilter();
            filter.removePerson(personalIdentifier);

            // The success text is built from the argument alone, so it reads the same whether or
            // not the identifier was present in the filter.
            result = "Customer " + personalIdentifier + " successfully removed.";

        } catch (Exception e) {
            return "Error removing person: " + e.getMessage();
        }

        return result;
    }

    @ManagedOperation(description = "Retrieve Details for the specified Logger and Appender.")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "logger", description = "Logger to retrieve (NULL=Root)."),
        @ManagedOperationParameter(name = "appender", description = "Appender to retrieve.")})
    public String fetchAppenderDetails(String logger, String appender) {
        Logger lgr = null;

        // The logger is resolved before the appender check, but a null result only matters once an
        // appender name is given.
        if (logger != null && logger.length() >= 1) {
            lgr = getLogger().getLoggerRepository().getLogger(logger);
        } else {
            lgr = this.getLogger();
        }

        if (appender != null && appender.length() >= 1) {
            if (lgr == null) {
                return "No logger found for: " + logger;
            }

            Appender app = lgr.getAppender(appender);
            if (app == null) {
                return "No Appender (" + appender + ") found for: " + logger;
            }

            // Shares the formatter used by fetchAllDetails, so a single appender is shown exactly
            // as it appears in the full listing.
            return this.buildAppenderDetails(app);
        } else {
            return "Appender must be specified.";
        }
    }

    @ManagedOperation(description = "Change a parameter for the specified Logger and"
            + "Appender. Available parameters/values are: <br/>"
            + "<ul><li>FILESIZE/Size in MB (e.g. 4)</li>"
            + "<li>MAXFILES/Integer number (e.g. 20)</li>"
            + "<li>APPEND/TRUE or FALSE</li><li>THRESHOLD/Level (e.g. WARN)<br/>"
            + "Note: These Appenders have specific Threshold Level values:<br/>"
            + "<ul><li>EMAIL: START-EMAIL or OFF</li>"
            + "<li>SECURITY_SERVICE_LOGINS_LOG: START-LOGINS or OFF</li>"
            + "<li>SECURITY_SERVICE_TIMING_LOG: START-TIMING or OFF</li></ul><br/>"
            + "Note (2): Appender EMAIL can have the following additional parameters:<br/>"
            + "<ul><li>EMAILTYPE</li>"
            + "<li>SEND-TO</li></ul>"
            + "</li></ul>")
    @ManagedOperationParameters({@ManagedOperationParameter(name = "logger", description = "Logger (NULL=Root)."),
        @ManagedOperationParameter(name = "appender", description = "Appender to update."),
        @ManagedOperationParameter(name = "parameter", description = "Parameter name."),
        @ManagedOperationParameter(name = "value", description = "New value.")})
    public String changeAppenderDetails(String logger, String appender, String parameter, String value) {
        Logger lgr = null;

        // The logger is looked up first, but the missing-argument checks below are answered before
        // a null logger is reported, in the order appender, parameter, value.
        if (logger != null && logger.length() >= 1) {
            lgr = getLogger().getLoggerRepository().getLogger(logger);
        } else {
            lgr = this.getLogger();
        }

        if (appender != null && appender.length() >= 1) {
            if (parameter != null && parameter.length() >= 1) {
                if (value != null && value.length() >= 1) {
                    if (lgr == null) {
                        return "No logger found for: " + logger;
                    }

                    Appender app = lgr.getAppender(appender);
                    if (app == null) {
                        return "No Appender (" + appender + ") found for: " + logger;
                    }

                    // Only rolling file appenders can be changed here; any other appender type,
                    // whatever its name, is refused before a parameter is looked at.
                    if (!(app instanceof RollingFileAppender)) {
                        return "Appender (" + appender + ") is NOT a File Appender. Cannot change parameters.";
                    }

                    // Both the parameter name and the accepted values are matched without regard
                    // to case, so "filesize" and "FileSize" select the same branch.
                    String pName = parameter.toUpperCase();
                    if (app instanceof RollingFileAppender) {
                        RollingFileAppender rfa = (RollingFileAppender) app;
                        if (pName.equalsIgnoreCase("FILESIZE")) {
                            try {
                                // The value is whole megabytes: "4" becomes the size string "4MB",
                                // which the appender turns into a byte limit. A value such as
                                // "4.5" or "4MB" fails parseInt and its NumberFormatException
                                // message is returned.
                                int fSize = Integer.parseInt(value);
                                rfa.setMaxFileSize(fSize + "MB");
                            } catch (Exception e) {
                                return "Error setting Param (" + parameter + ")/value (" + value + ")-Error=" + e.getMessage();

                            }
                        } else if (pName.equalsIgnoreCase("MAXFILES")) {
                            try {
                                int maxFiles = Integer.parseInt(value);
                                // Sets how many rolled-over backup files are kept beside the
                                // active file; "20" keeps up to twenty.
                                rfa.setMaxBackupIndex(maxFiles);
                            } catch (Exception e) {
                                return "Error setting Param (" + parameter + ")/value (" + value + ")-Error=" + e.getMessage();

                            }
                        } else if (pName.equalsIgnoreCase("APPEND")) {
                            // Only the words TRUE and FALSE, in any case, are accepted; "yes" or
                            // "1" is rejected without touching the appender.
                            if (value.equalsIgnoreCase("TRUE")) {
                                rfa.setAppend(true);
                            } else if (value.equalsIgnoreCase("FALSE")) {
                                rfa.setAppend(false);
                            } else {
                                return "Error setting Param (" + parameter + ")/value (" + value + ")-Error=Invalid value for this parameter.";
                            }
                        } else if (pName.equalsIgnoreCase("THRESHOLD")) {
                            // An explicit list keeps the threshold to these six levels; any other
                            // word, including TRACE or ALL, is refused instead of being passed to
                            // Level parsing with a default.
                            if (value.equalsIgnoreCase("DEBUG")) {
                                rfa.setThreshold(Level.DEBUG);
                            } else if (value.equalsIgnoreCase("INFO")) {
                                rfa.setThreshold(Level.INFO);
                            } else if (value.equalsIgnoreCase("WARN")) {
                                rfa.setThreshold(Level.WARN);
                            } else if (value.equalsIgnoreCase("ERROR")) {
                                rfa.setThreshold(Level.ERROR);
                            } else if (value.equalsIgnoreCase("FATAL")) {
                                rfa.setThreshold(Level.FATAL);
                            } else if (value.equalsIgnoreCase("OFF")) {
                                rfa.setThreshold(Level.OFF);
                            } else {
                                return "Error setting Param (" + parameter + ")/value (" + value + ")-Error=Invalid value for this parameter.";
                            }

                        } else {
                            // Unknown parameter names are reported without changing the appender,
                            // so a typo never partly applies.
                            return "Parameter " + parameter + " is not an option.";
                        }
                    }

                    // Reached only after one of the four branches has applied its change.
                    return "Completed setting Parameter (" + parameter + ") to new value (" + value + ").";
                } else {
                    return "New value must be specified.";
                }
            } else {
                return "Parameter must be specified.";
            }
        } else {
            return "Appender must be specified.";
        }
    }

    /**
     * Builds the HTML list behind fetchAllDetails: first the given root's name, level and
     * appenders, with the file path for any file appender, then each logger in its repository.
     */
    private String buildString(Logger logger) {
        StringBuilder sb = new StringBuilder();

        // Taken before any output is written; it yields the loggers the repository currently
        // holds, which the second half of the list walks.
        Enumeration enumeration = logger.getLoggerRepository().getCurrentLoggers();

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Default: " + logger.getName());
        sb.append(": " + logger.getLevel());
        sb.append("</li>");

        Enumeration appenders = logger.getAllAppenders();

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Appenders:");
        sb.append("</li>");
        sb.append("<ul>");
        // Only the root's own appenders are listed here; file appenders add their path, e.g.
        // "FILE: /logs/app.log".
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();

            sb.append("<li>");
            sb.append(appender.getName());

            if (appender instanceof FileAppender) {
                FileAppender fileApp = (FileAppender) appender;
                sb.append(": " + fileApp.getFile());
            }

            sb.append("</li>");

        }
        sb.append("</ul>");
        sb.append("</ul>");

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Loggers: ");
        sb.append("</li>");
        sb.append("<ul>");
        while (enumeration.hasMoreElements()) {
            Logger c = (Logger) enumeration.nextElement();

            // Loggers without an explicit level inherit one and are left out, so the list shows
            // only loggers whose level was set by configuration or by changeLoggingLevel.
            if (c.getLevel() != null) {

                sb.append("<li>");
                sb.append(c.getName());
                sb.append(": " + c.getLevel());

                Enumeration loggerAppenders = c.getAllAppenders();
                sb.append("<ul>");
                sb.append("<li>");
                sb.append("Appenders:");
                sb.append("</li>");

                sb.append("<ul>");
                while (loggerAppenders.hasMoreElements()) {
                    Appender loggerAppender = (Appender) loggerAppenders.nextElement();

                    // Each appender of a listed logger is rendered in full by
                    // buildAppenderDetails, giving its own nested list.
                    sb.append(this.buildAppenderDetails(loggerAppender));

                }
                sb.append("</ul>");
                sb.append("</ul>");


                sb.append("</li>");
            }
        }
        // These three closings match the Loggers list, the list that wraps it and the outermost
        // list opened at the start.
        sb.append("</ul>");
        sb.append("</ul>");
        sb.append("</ul>");
        return sb.toString();
    }

    /**
     * Renders one appender as a nested list: its name always, then a block of rolling-file
     * settings and a block of JMS queue settings for appenders of those types. The two type checks
     * are independent, and an appender of neither type shows only its name.
     */
    private String buildAppenderDetails(Appender appender) {
        StringBuilder sb = new StringBuilder();
        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Appender name: " + appender.getName());
        sb.append("</li>");

        if (appender instanceof RollingFileAppender) {
            sb.append("<ul>");
            RollingFileAppender fileApp = (RollingFileAppender) appender;

            sb.append("<li>");
            sb.append("Appender File: ").append(fileApp.getFile());
            sb.append("</li>");

            sb.append("<li>");
            // The maximum size is shown in bytes as the appender holds it, so a FILESIZE of "4"
            // set through changeAppenderDetails shows here as 4194304.
            sb.append("Maximum File Size: " + fileApp.getMaximumFileSize());
            sb.append("</li>");

            sb.append("<li>");
            sb.append("Maximum Backup files: " + fileApp.getMaxBackupIndex());
            sb.append("</li>");

            sb.append("<li>");
            sb.append("Append?: " + fileApp.getAppend());
            sb.append("</li>");

            sb.append("<li>");
            sb.append("Threshold: " + fileApp.getThreshold());
            sb.append("</li>");

            // Only the class of the first filter in the chain is named; the filter's contents are
            // listed by buildCustomerList instead.
            if (fileApp.getFilter() != null) {
                sb.append("<li>");
                sb.append("Filter: " + fileApp.getFilter().getClass());
                sb.append("</li>");
            }

            sb.append("</ul>");
        }

        if (appender instanceof JMSQueueAppender) {
            sb.append("<ul>");
            JMSQueueAppender qApp = (JMSQueueAppender) appender;

            // Queue appender connection settings are shown as the appender returns them.
            sb.append("<li>InitialContextFactoryName: ").append(qApp.getInitialContextFactoryName()).append("</li>");
            sb.append("<li>ProviderURL: ").append(qApp.getProviderURL()).append("</li>");
            sb.append("<li>QueueConnectionFactoryBindingName: ").append(qApp.getQcfBindingName()).append("</li>");
            sb.append("<li>queueBindingName: ").append(qApp.getQueueBindingName()).append("</li>");
            sb.append("<li>UserName: ").append(qApp.getUserName()).append("</li>");
            // The password itself is never shown to the management client, only whether one is set.
            sb.append("<li>Password: ").append(qApp.getPassword() == null ? null : "********").append("</li>");
            // Whether the queue appender records location information, as returned by the
            // appender.
            sb.append("<li>LocationInfo: ").append(qApp.getLocationInfo()).append("</li>");

            sb.append("</ul>");
        }

        sb.append("</ul>");

        return sb.toString();
    }

    /**
     * Builds the HTML behind fetchCurrentPeople, with the same walk as buildString but listing the
     * people held by personalisation filters instead of file settings.
     */
    private String buildCustomerList(Logger logger) {
        StringBuilder sb = new StringBuilder();

        Enumeration enumeration = logger.getLoggerRepository().getCurrentLoggers();

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Default: " + logger.getName());
        sb.append("</li>");

        Enumeration appenders = logger.getAllAppenders();

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Appenders:");
        sb.append("</li>");
        sb.append("<ul>");
        while (appenders.hasMoreElements()) {
            Appender appender = (Appender) appenders.nextElement();

            sb.append("<li>");
            sb.append(appender.getName());

            Filter filter = appender.getFilter();

            // The instanceof test means appenders with no filter, or a different first filter, are
            // listed by name only, unlike addPerson, which casts unconditionally.
            if (filter instanceof Log4jPersonalisationFilter) {
                Log4jPersonalisationFilter personalisationFilter = (Log4jPersonalisationFilter) filter;
                // For the root's appenders the filter's people text is appended right after the
                // appender name, inside the same item, with no list wrapped around it.
                sb.append(personalisationFilter.getAllPeople());
            }

            sb.append("</li>");
        }
        sb.append("</ul>");
        sb.append("</ul>");

        sb.append("<ul>");
        sb.append("<li>");
        sb.append("Loggers: ");
        sb.append("</li>");
        sb.append("<ul>");
        while (enumeration.hasMoreElements()) {
            Logger c = (Logger) enumeration.nextElement();

            // As in buildString, only loggers with an explicitly set level appear.
            if (c.getLevel() != null) {

                sb.append("<li>");
                sb.append(c.getName());
                sb.append(": " + c.getLevel());

                Enumeration loggerAppenders = c.getAllAppenders();
                sb.append("<ul>");

                while (loggerAppenders.hasMoreElements()) {
                    Appender loggerAppender = (Appender) loggerAppenders.nextElement();

                    sb.append("<li>");
                    sb.append("Appender: " + loggerAppender.getName());

                    Filter filter = loggerAppender.getFilter();

                    if (filter instanceof Log4jPersonalisationFilter) {
                        Log4jPersonalisationFilter personalisationFilter = (Log4jPersonalisationFilter) filter;
                        // For loggers other than the root, the people text sits in its own nested
                        // list under the appender name.
                        sb.append("<ul>");
                        sb.append("<li>");

                        sb.append(personalisationFilter.getAllPeople());

                        sb.append("</li>");
                        sb.append("</ul>");
                    }

                    sb.append("</li>");
                }
                sb.append("</ul>");
                sb.append("</li>");
            }
        }
        // Closes the Loggers list, its wrapper and the outermost list, matching the openings
        // above.
        sb.append("</ul>");
        sb.append("</ul>");
        sb.append("</ul>");
        return sb.toString();
    }
}
