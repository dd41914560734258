/*
 * Holds the string keys under which session, transaction, customer and user values are stored in
 * the logging diagnostic context.
 */
package com.alrotor.commons.logging;

/**
 *  The custom User session keys
 *
 *
 */
public interface MDCKey {
	public static final String MDC_SESSION_ID = "SESSION_ID";
	public static final String MDC_SYSTEM_TRANSACTION = "SYSTEM_TRANSACTION";
	public static final String MDC_CUSTOMER_PERSONALISATION = "CUSTOMER_IDENTITY";
	public static final String MDC_USER_PERSONALISATION = "USER_IDENTITY";

}
