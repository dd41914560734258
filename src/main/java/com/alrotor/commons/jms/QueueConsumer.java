/*
 * Starts a JMS queue listener when the web application starts and closes it when the application
 * stops. Start-up reads the connection factory and queue JNDI names, the credentials and the
 * listener class name from context init parameters. It wires a receiver to a listener created by
 * reflection, then starts delivery. The connection field is the only state shared by the two
 * callbacks.
 */
package com.alrotor.commons.jms;

import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.InitialContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;

/**
 * A ServletContextListener that can be configured for consuming messages off
 * Queue's.
 */

public class QueueConsumer implements ServletContextListener {

	/**
	 * These constants are the context init-parameter names read through getProperty.
	 */
	public static final String CONNECTION_FACTORY_NAME = "connection.factory.name";

	public static final String QUEUE_DESTINATION = "queue.destination";

	public static final String MESSAGE_LISTENER = "queue.message.listener";

	public static final String USER_NAME = "queue.user.name";

	public static final String USER_ROLE = "queue.user.role";

	private Logger logger = Logger.getLogger(getClass());

	private QueueConnection connection;

	public void contextDestroyed(ServletContextEvent servletContextEvent) {

		try {
			// If start-up failed before the connection was made, this throws, and the exception is
			// logged at info level below.
			connection.close();
			connection = null;
		} catch (Exception e) {
			logger
					.info("Unable to close JMS queue consumer connection cleanly"
							+ ": " + e.getMessage());
		}
	}

	public void contextInitialized(ServletContextEvent servletContextEvent) {

		try {
			InitialContext ctx = new InitialContext();

			QueueConnectionFactory cf = (QueueConnectionFactory) ctx
					.lookup(getProperty(CONNECTION_FACTORY_NAME,
							servletContextEvent.getServletContext()));

			Queue destination = (Queue) ctx.lookup(getProperty(
					QUEUE_DESTINATION, servletContextEvent.getServletContext()));

			// The role parameter goes in as the second argument of createQueueConnection, which
			// the JMS API takes as the password.
			connection = cf.createQueueConnection(getProperty(USER_NAME,
					servletContextEvent.getServletContext()), getProperty(
					USER_ROLE, servletContextEvent.getServletContext()));

			// Non-transacted with auto-acknowledge, so each message is acknowledged once the
			// listener's onMessage returns.
			QueueSession session = connection.createQueueSession(false,
					Session.AUTO_ACKNOWLEDGE);

			QueueReceiver receiver = session.createReceiver(destination);

			String listenerClassName = getProperty(MESSAGE_LISTENER,
					servletContextEvent.getServletContext());
			Class<MessageListener> listenerClass = (Class<MessageListener>) Class
					.forName(listenerClassName);
			// The listener class needs a public no-argument constructor, as Class.newInstance
			// requires.
			MessageListener listener = listenerClass.newInstance();

			receiver.setMessageListener(listener);

			// Delivery begins only here, after the listener is attached.
			connection.start();

		} catch (Exception e) {
			// Any failure is only logged, so the web application still starts without a consumer.
			logger
					.error("Unable to initialise JMS email queue listner: "
							+ e.getMessage());
		}
	}

	private String getProperty(String propertyName,
			ServletContext servletContext) {
		return servletContext.getInitParameter(propertyName);
	}

}
