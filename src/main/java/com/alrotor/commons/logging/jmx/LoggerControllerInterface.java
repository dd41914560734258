package com.alrotor.commons.logging.jmx;

/**
 * This interface serves as a JMX interface for allowing the adminstration of the distribution lists in jmx.
 *
 *
 */
public interface LoggerControllerInterface {

	/**
	 * Every operation returns its result as a String for display in a JMX console.
	 */
	public String fetchAllDetails();

	public String fetchCurrentLoggingLevel(String logger);

	public String changeLoggingLevel(String newLevel, String logger);

	public String fetchCurrentPeople();

	public String addPerson(String logger, String appender, String personalIdentifier);

	public String removePerson(String logger, String appender,
			String personalIdentifier);


}
