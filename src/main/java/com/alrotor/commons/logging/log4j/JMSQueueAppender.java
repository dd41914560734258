/*
 * Log4j appender that serialises each logging event into a JMS ObjectMessage on a queue. Log4j
 * calls the bean setters before activateOptions, and that method uses them for the JNDI lookups.
 * It opens one connection, session and sender, which every later append reuses. If activation
 * fails the appender stays attached but reports each event to its error handler instead of sending
 * it. close shuts the connection once and marks the appender closed.
 */
package com.alrotor.commons.logging.log4j;

import java.util.Hashtable;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.helpers.LogLog;
import org.apache.log4j.spi.ErrorCode;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j appender that sends each logging event as an ObjectMessage to a JMS queue found through
 * JNDI. No layout is used.
 */
public class JMSQueueAppender extends AppenderSkeleton {

    /**
     * When null, InitialContext falls back to the environment's defaults, such as jndi.properties
     * or system properties.
     */
    private String initialContextFactoryName;

    private String providerURL;

    /**
     * JNDI name looked up and cast to QueueConnectionFactory.
     */
    private String qcfBindingName;

    /**
     * JNDI name looked up and cast to Queue.
     */
    private String queueBindingName;

    /**
     * When null the connection is opened without credentials, and password is not used.
     */
    private String userName;

    private String password;

    /**
     * When true, the caller's location is resolved before the event is serialised.
     */
    private boolean locationInfo;

    /**
     * Opened by activateOptions and shared by every append; closing the connection also closes the
     * session and sender created from it.
     */
    private QueueConnection connection;

    private QueueSession session;

    private QueueSender sender;

    /**
     * Looks up the connection factory and the queue, and opens the connection, session and sender.
     * A failure is reported to the error handler and leaves the appender without a sender.
     */
    public void activateOptions() {
        try {
            final Hashtable<String, String> env = new Hashtable<String, String>();
            // Only options that are set are added, so an unset one leaves JNDI to its defaults;
            // Hashtable would reject a null value.
            if (initialContextFactoryName != null) {
                env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactoryName);
            }
            if (providerURL != null) {
                env.put(Context.PROVIDER_URL, providerURL);
            }
            final InitialContext ctx = new InitialContext(env);

            // A binding of the wrong type raises ClassCastException, caught below along with the
            // JNDI and JMS failures.
            final QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup(qcfBindingName);
            final Queue queue = (Queue) ctx.lookup(queueBindingName);

            if (userName != null) {
                connection = factory.createQueueConnection(userName, password);
            } else {
                connection = factory.createQueueConnection();
            }
            // false makes the session non-transacted, so each send is delivered without a commit.
            session = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            sender = session.createSender(queue);
        } catch (Exception e) {
            // A failure at any step leaves sender null, so append reports every event instead of
            // sending it; a connection opened before the failure is still closed by close.
            errorHandler.error("Error activating JMSQueueAppender [" + name + "]", e, ErrorCode.GENERIC_FAILURE);
        }
    }

    protected void append(LoggingEvent event) {
        // Covers use without a successful activateOptions.
        if (sender == null) {
            errorHandler.error("JMSQueueAppender [" + name + "] has no queue sender");
            return;
        }
        try {
            if (locationInfo) {
                // The result is discarded: the call fills the event's cached location so that it
                // travels in the serialised event, since the receiving side cannot recover the
                // caller's stack.
                event.getLocationInformation();
            }
            // ObjectMessage carries the whole serialised LoggingEvent; no layout is applied, which
            // is why requiresLayout returns false.
            sender.send(session.createObjectMessage(event));
        } catch (JMSException e) {
            errorHandler.error("Error sending logging event to queue", e, ErrorCode.WRITE_FAILURE);
        }
    }

    public synchronized void close() {
        // closed comes from AppenderSkeleton; the check turns a second close into a no-op.
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (JMSException e) {
            // LogLog writes to log4j's internal diagnostics, not through any appender.
            LogLog.error("Error closing JMSQueueAppender [" + name + "]", e);
        }
    }

    public boolean requiresLayout() {
        return false;
    }

    public String getInitialContextFactoryName() {
        return initialContextFactoryName;
    }

    public void setInitialContextFactoryName(String initialContextFactoryName) {
        this.initialContextFactoryName = initialContextFactoryName;
    }

    public String getProviderURL() {
        return providerURL;
    }

    public void setProviderURL(String providerURL) {
        this.providerURL = providerURL;
    }

    public String getQcfBindingName() {
        return qcfBindingName;
    }

    public void setQcfBindingName(String qcfBindingName) {
        this.qcfBindingName = qcfBindingName;
    }

    public String getQueueBindingName() {
        return queueBindingName;
    }

    public void setQueueBindingName(String queueBindingName) {
        this.queueBindingName = queueBindingName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean getLocationInfo() {
        return locationInfo;
    }

    public void setLocationInfo(boolean locationInfo) {
        this.locationInfo = locationInfo;
    }
}
