package com.alrotor.commons.system.aop;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Defines (in conjunction with {@link SystemTransactionAspect}) a join point.
 * Methods should be annotated to be included within a SystemTransaction.
 * All methods should declare the following:
 * <ul>
 * <li>{@link SystemTransactionParticipant} annotation</li>
 * <li>AuditServiceHeader as the first method parameter</li> 
 * </ul>
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SystemTransactionParticipant {
}
