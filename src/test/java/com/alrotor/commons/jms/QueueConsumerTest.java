/*
 * Runs QueueConsumer as a servlet context listener configured from init parameters. Events are fed
 * to it through JMSQueueAppender over an in-JVM ActiveMQ broker. The first test checks that the
 * MessageListener class named in the parameters receives the events in order, with their caller
 * location. A second test checks that a listener class that cannot be loaded does not stop
 * initialisation or shutdown from returning.
 */
package com.alrotor.commons.jms;

import static org.junit.Assert.assertEquals;

import com.alrotor.commons.logging.log4j.JMSQueueAppender;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.servlet.ServletContextEvent;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;
import org.springframework.mock.web.MockServletContext;

public class QueueConsumerTest {

    public static class Collector implements MessageListener {
        /**
         * Static because the consumer creates its own listener from the class name, so the test
         * can reach what arrived only through the class.
         */
        static final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

        public void onMessage(Message message) {
            received.add(message);
        }
    }

    /**
     * Builds the start-up event: JNDI names for the factory and queue, the user and role, and the
     * listener given by class name.
     */
    private static ServletContextEvent application(String listenerClass) {
        final MockServletContext context = new MockServletContext();
        context.addInitParameter(QueueConsumer.CONNECTION_FACTORY_NAME, "QueueConnectionFactory");
        context.addInitParameter(QueueConsumer.QUEUE_DESTINATION, "logQueue");
        context.addInitParameter(QueueConsumer.USER_NAME, "consumer");
        context.addInitParameter(QueueConsumer.USER_ROLE, "reader");
        context.addInitParameter(QueueConsumer.MESSAGE_LISTENER, listenerClass);
        return new ServletContextEvent(context);
    }

    @Test
    public void logEventsReachTheConfiguredListener() throws Exception {
        final QueueConsumer consumer = new QueueConsumer();
        consumer.contextInitialized(application(Collector.class.getName()));

        final JMSQueueAppender appender = new JMSQueueAppender();
        appender.setInitialContextFactoryName("org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        appender.setProviderURL("vm://localhost?broker.persistent=false&broker.useJmx=false");
        appender.setQcfBindingName("QueueConnectionFactory");
        appender.setQueueBindingName("logQueue");
        // Needed for the location assertion below: the location is resolved here, before the event
        // is serialised.
        appender.setLocationInfo(true);
        // Must follow the setters, because this is where the JNDI lookups and the connection
        // happen.
        appender.activateOptions();
        final Logger logger = Logger.getLogger("com.example.queued");
        logger.addAppender(appender);

        logger.info("first event");
        logger.warn("second event");

        // poll gives null after ten seconds with nothing received, so a lost event fails here with
        // NullPointerException instead of hanging.
        final LoggingEvent first = (LoggingEvent) ((ObjectMessage) Collector.received.poll(10, TimeUnit.SECONDS)).getObject();
        final LoggingEvent second = (LoggingEvent) ((ObjectMessage) Collector.received.poll(10, TimeUnit.SECONDS)).getObject();
        assertEquals("first event", first.getMessage());
        // The location names this test class, because logger.info was called from it.
        assertEquals(getClass().getName(), first.getLocationInformation().getClassName());
        assertEquals("second event", second.getMessage());

        appender.close();
        // Passes null, so contextDestroyed must not rely on its event argument.
        consumer.contextDestroyed(null);
    }

    @Test
    public void missingListenerClassLeavesTheApplicationRunning() {
        final QueueConsumer consumer = new QueueConsumer();
        // The test passes as long as neither call throws.
        consumer.contextInitialized(application("com.example.NoSuchListener"));
        consumer.contextDestroyed(null);
    }
}
