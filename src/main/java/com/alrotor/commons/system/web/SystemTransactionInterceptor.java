/*
 * Wraps each Struts action invocation in a system transaction. It reads the systemComponent,
 * systemProcess and systemSubProcess params from the action's configuration and takes the session
 * id and client address from the servlet request. It then asks SystemTransactionContext to start a
 * new transaction for that session. When both component and process are configured, an audit
 * header is sent through a lazily created proxy. The transaction id is placed in the MDC and NDC
 * for the rest of the chain, and the finally block clears both and resets the transaction context.
 */
package com.alrotor.commons.system.web;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.config.entities.ActionConfig;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.alrotor.commons.logging.MDCKey;
import com.alrotor.commons.system.SystemTransactionContext;
import com.alrotor.crumb.audit.client.proxy.AuditServiceProxy;
import com.alrotor.crumb.audit.client.proxy.AuditServiceProxyImpl;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.struts2.ServletActionContext;

/**
 * Handles addition, propagation and removal of SystemTransaction rooted NDC and MDC on a service call.
 */
public class SystemTransactionInterceptor extends AbstractInterceptor {

  protected static final Logger logger = Logger.getLogger(SystemTransactionInterceptor.class);

  /**
   * Created on first use by findProxy and reused for every later request through this interceptor
   * instance.
   */
  private AuditServiceProxyImpl auditProxy;

  private static String SYSTEM_COMPONENT_PARAM_NAME = "systemComponent";
  private static String SYSTEM_PROCESS_PARAM_NAME = "systemProcess";
  private static String SYSTEM_SUB_PROCESS_PARAM_NAME = "systemSubProcess";


  /**
   * @param invocation the ActionInvocation
   * @return the result of the action.
   * @throws Exception
   */
  public String intercept(ActionInvocation invocation) throws Exception {

    logger.trace("intercepting");

    ActionConfig config = invocation.getProxy().getConfig();

    Map<String, Object> parameters = config.getParams();

    // A param missing from the action configuration gives null here; a non-string value would fail
    // the cast.
    String systemComponent = (String)parameters.get(SYSTEM_COMPONENT_PARAM_NAME);
    String systemProcess = (String)parameters.get(SYSTEM_PROCESS_PARAM_NAME);
    String systemSubProcess = (String)parameters.get(SYSTEM_SUB_PROCESS_PARAM_NAME);

    HttpServletRequest request = ServletActionContext.getRequest();

    // This is the id the client sent, so it is null when the request carried none.
    String sessionId = request.getRequestedSessionId();

    if (logger.isDebugEnabled()) {
      logger.debug("session id: " + sessionId);
    }

    String ipAddress = request.getRemoteAddr();

    if (logger.isDebugEnabled()) {
      logger.debug("ip address: " + ipAddress);
    }

    if (logger.isDebugEnabled()) {
      logger.debug("system process: " + systemProcess);
    }

    // configure audit details
    String systemTransactionID = SystemTransactionContext.initialiseNewSystemTransaction(sessionId);

    if (logger.isDebugEnabled()) {
      logger.debug("generated systemTransactionID : " + systemTransactionID);
    }

    // Auditing needs both component and process, while sub-process may be null. Without them the
    // transaction id is still generated and put in the logging context.
    if (systemComponent != null && systemProcess != null) {

      findProxy().createAuditHeader(sessionId, systemTransactionID, null, null, new Date(), ipAddress, null, systemComponent, systemProcess,
          systemSubProcess);

      if (logger.isTraceEnabled()) {
        logger.trace("registered systemTransaction");
      }

    } else if (logger.isTraceEnabled()) {
      logger.trace("action not configurated to register systemTransaction");
    }

    MDC.put(MDCKey.MDC_SYSTEM_TRANSACTION, systemTransactionID);
    NDC.push(systemTransactionID);

    if (logger.isTraceEnabled()) {
      logger.trace("added system transaction diagnostic context");
    }

    String result = null;
    try {
      result = invocation.invoke();

      if (logger.isTraceEnabled()) {
        logger.trace("returned from invocation");
      }
    } finally {
      NDC.pop();
      MDC.remove(MDCKey.MDC_SYSTEM_TRANSACTION);

      if (logger.isTraceEnabled()) {
        logger.trace("removed system transaction diagnostic context");
      }

      // Runs after the action returns or throws, so the next request initialises a new system
      // transaction.
      SystemTransactionContext.reset();
    }

    return result;
  }


  /**
   * Synchronized so concurrent requests through one interceptor instance create at most one proxy.
   */
  private synchronized AuditServiceProxy findProxy() {
    if (auditProxy == null) {
      if (logger.isDebugEnabled()) {
        logger.debug("creating new AuditServiceProxyImpl");
      }
      auditProxy = new AuditServiceProxyImpl();
    }

    return auditProxy;
  }
}
