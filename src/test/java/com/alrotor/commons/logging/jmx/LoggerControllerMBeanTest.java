/*
 * Starts logging for a mock web application whose FILE appender writes to a temporary file. It
 * then exports LoggerControllerMBean through Spring into a private MBeanServer and drives its
 * operations by name over JMX. All tests share this one setup, so levels, people and appender
 * settings changed by one test stay in place for the others. Every operation returns a String, and
 * errors come back as text in that String.
 */
package com.alrotor.commons.logging.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrotor.commons.logging.log4j.JMSQueueAppender;
import com.alrotor.commons.logging.log4j.LoggingContextListener;

import java.io.File;
import java.nio.file.Files;

import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.ObjectName;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter;
import org.springframework.mock.web.MockServletContext;

public class LoggerControllerMBeanTest {

    private static File logFile;

    private static GenericApplicationContext spring;

    /**
     * A server of its own rather than the platform one, so the registrations made here never clash
     * with others in the JVM.
     */
    private static final MBeanServer server = MBeanServerFactory.newMBeanServer();

    @BeforeClass
    public static void startApplication() throws Exception {
        logFile = File.createTempFile("commons", ".log");
        // Set before the listener runs so the logging configuration it loads can name the
        // temporary file; the FILE appender's path is asserted later.
        System.setProperty("test.log.file", logFile.getPath());
        // MockServletContext resolves resources, such as the logging configuration, under the
        // webapp base path.
        new LoggingContextListener().contextInitialized(new ServletContextEvent(new MockServletContext("webapp")));

        spring = new GenericApplicationContext();
        // FILE is the name the logging configuration gives its file appender, as the details
        // assertion below shows.
        spring.registerBean(LoggerControllerMBean.class, bd -> bd.getPropertyValues().add("rootAppenderName", "FILE"));
        // When the context is refreshed, the exporter registers the annotated controller on the
        // private server.
        spring.registerBean(AnnotationMBeanExporter.class, bd -> bd.getPropertyValues().add("server", server));
        spring.refresh();
    }

    @AfterClass
    public static void stop() {
        spring.close();
        logFile.delete();
    }

    /**
     * Every operation here takes only Strings, so the signature repeats that class name once per
     * argument, and the result is cast back to String.
     */
    private static String invoke(String operation, String... args) throws Exception {
        final String[] signature = new String[args.length];
        java.util.Arrays.fill(signature, String.class.getName());
        return (String) server.invoke(new ObjectName("Virgin Money:name=logger-controller"), operation, args, signature);
    }

    @Test
    public void applicationLogsThroughItsOwnRepository() throws Exception {
        Logger.getLogger("com.example.app").info("hello from the application");
        // Reads the whole file; the text is there only if the application logger writes through
        // the configured file appender.
        assertTrue(new String(Files.readAllBytes(logFile.toPath())).contains("hello from the application"));
    }

    @Test
    public void administersTheRepositoryOverJMX() throws Exception {
        // New level first, then logger name.
        invoke("changeLoggingLevel", "DEBUG", "com.example.app");
        assertEquals("DEBUG", invoke("fetchCurrentLoggingLevel", "com.example.app"));
        assertTrue(invoke("fetchAllDetails").contains("FILE: " + logFile.getPath()));

        assertEquals("Person C123 successfully added.", invoke("addPerson", "", "", "C123"));
        assertTrue(invoke("fetchCurrentPeople").contains("C123/C123"));
        invoke("removePerson", "", "", "C123");
        assertFalse(invoke("fetchCurrentPeople").contains("C123"));

        // The size is given as 4 and reported as 4194304, which is 4 × 1024 × 1024, so FILESIZE is
        // read in megabytes.
        invoke("changeAppenderDetails", "", "FILE", "FILESIZE", "4");
        invoke("changeAppenderDetails", "", "FILE", "MAXFILES", "20");
        final String details = invoke("fetchAppenderDetails", "", "FILE");
        assertTrue(details.contains("Maximum File Size: 4194304"));
        assertTrue(details.contains("Maximum Backup files: 20"));
    }

    @Test
    public void reportsBadRequestsAsText() throws Exception {
        // A missing level comes back as returned text rather than an exception.
        assertEquals("ERROR: New Level must be specified.", invoke("changeLoggingLevel", "", "com.example.app"));
        assertEquals("No Appender (NONE) found for: ", invoke("fetchAppenderDetails", "", "NONE"));
        // big is not a number, so setting FILESIZE fails and the error text is returned.
        assertTrue(invoke("changeAppenderDetails", "", "FILE", "FILESIZE", "big").startsWith("Error setting Param (FILESIZE)"));
        assertEquals("Parameter COLOUR is not an option.", invoke("changeAppenderDetails", "", "FILE", "COLOUR", "red"));
    }

    @Test
    public void doesNotShowTheQueuePassword() throws Exception {
        // Never activated: it needs only a name and a password to show up in the listings.
        final JMSQueueAppender queue = new JMSQueueAppender();
        queue.setName("QUEUE");
        queue.setPassword("secret");
        final Logger jms = Logger.getLogger("com.example.jms");
        jms.setLevel(Level.INFO);
        jms.addAppender(queue);
        // Both the single-appender listing and the full listing must leave the password out.
        assertFalse(invoke("fetchAppenderDetails", "com.example.jms", "QUEUE").contains("secret"));
        assertFalse(invoke("fetchAllDetails").contains("secret"));
    }
}
