/*
 * Wraps each call to a method marked with the SystemTransactionParticipant annotation. The call's
 * first argument goes to AuditHeaderHandler, which prepares the WebServiceAuditContext. The system
 * transaction UUID read from that context is then placed in both the MDC and the NDC, so log lines
 * written during the call carry it. The finally block removes both entries and resets the audit
 * context whether the call returns or throws.
 */
package com.alrotor.commons.system.aop;

import com.alrotor.commons.logging.MDCKey;
import com.alrotor.commons.system.AuditHeaderHandler;
import com.alrotor.commons.system.WebServiceAuditContext;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

/**
 * Handles addition, propagation and removal of SystemTransaction rooted NDC and MDC on service calls.
 */
@Aspect
public class SystemTransactionAspect {

  protected static final Logger logger = Logger.getLogger(SystemTransactionAspect.class);

  /**
   * The args(webParam,..) clause matches only calls with at least one argument, and binds the
   * first of them, whatever its type, to webParam.
   */
  @Around(value = "@annotation(com.alrotor.commons.system.aop.SystemTransactionParticipant) && args(webParam,..)")
  public Object participateWithinSystemTransaction(ProceedingJoinPoint pjp, Object webParam) throws Throwable {

    if (logger.isTraceEnabled()) {
      logger.trace("system transaction participant preparing");
    }

    if (logger.isDebugEnabled()) {
      logger.debug("system transaction participant - first parameter was " + webParam.getClass().getName());
    }

    AuditHeaderHandler.handleAuditHeader(webParam);
    if (logger.isTraceEnabled()) {
      logger.debug("WebServiceAuditContext setup completed");
    }

    // Read after handleAuditHeader so the UUID comes from the context that call prepared; the same
    // value feeds both diagnostic contexts.
    String stid = WebServiceAuditContext.getCurrentContext().getSystemTransactionData().getSystemTransactionUUID();
    MDC.put(MDCKey.MDC_SYSTEM_TRANSACTION, stid);
    NDC.push(stid);

    if (logger.isTraceEnabled()) {
      logger.trace("NCD and MCD added to logging context");
    }

    Object result = null;
    try {
      result = pjp.proceed();

      if (logger.isTraceEnabled()) {
        logger.trace("system transaction participant returned");
      }
    } finally {
      // Popping here balances the push above, so each call leaves the thread's NDC stack as it
      // found it.
      NDC.pop();
      MDC.remove(MDCKey.MDC_SYSTEM_TRANSACTION);

      if (logger.isTraceEnabled()) {
        logger.trace("NCD and MCD removed from logging context");
      }

      // Runs after the logging context is cleared, also when the call throws, so a later call
      // starts from a fresh audit context.
      WebServiceAuditContext.reset();

      if (logger.isTraceEnabled()) {
        logger.trace("WebServiceAuditContext reset");
      }
    }

    return result;
  }
}
