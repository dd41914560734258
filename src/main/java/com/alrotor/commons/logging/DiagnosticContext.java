package com.alrotor.commons.logging;

/**
 *  A Diagnostic Context is any usefull information to store for the duration of a logging event,
 *  will be associated with the current thread which is where the message is logged from.
 *
 *
 */
public interface DiagnosticContext {
	/*
	 * Return a string to store.
	 */
	public String getDiagnosticContext();
}
