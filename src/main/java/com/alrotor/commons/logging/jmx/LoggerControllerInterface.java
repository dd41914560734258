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

	public String fetchCurrentLoggingLevel(String fetchFor);

	public String changeLoggingLevel(String changeFor, String changeType);

	public String fetchCurrentPeople();

	public String addPerson(String addFor, String roleFor, String email);

	public String removePerson(String removeFrom, String roleFor,
			String emailFor);


}
