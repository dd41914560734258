package com.alrotor.commons.logging;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;

/**
 *  This diagnostic context will fetch the requested session id from the current http request and return it as a String for use in logging.
 *
 *
 */
public class SessionIdDisgnosticContext implements DiagnosticContext {

	/**
	 * Returns the session id the client sent, which is null when the request carries none. Needs a
	 * Struts 2 request on the current thread.
	 */
	public String getDiagnosticContext() {
		// Get the http servlet request
		HttpServletRequest request = ServletActionContext.getRequest();

		//Get the session id
		String sessionId = request.getRequestedSessionId();
		return sessionId;
	}

}
