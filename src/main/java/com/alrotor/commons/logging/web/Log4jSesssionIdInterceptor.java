/*
 * For each Struts action whose request carries a session id, it tags the thread's system
 * transaction with that id, puts the id into the log4j MDC, and pushes the session id, the action
 * name and any registered personalisation onto the NDC before running the action. A finally block
 * pops and removes these entries and resets the thread's transaction context, even when the action
 * throws. Requests without a session id run the action with none of this context.
 * Log4jPersonalisationFilter splits the NDC text built here on spaces to find the session id.
 */
package com.alrotor.commons.logging.web;

import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.interceptor.AbstractInterceptor;
import com.alrotor.commons.logging.MDCKey;
import com.alrotor.commons.system.SystemTransactionContext;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.log4j.MDC;
import org.apache.log4j.NDC;
import org.apache.struts2.ServletActionContext;

public class Log4jSesssionIdInterceptor extends AbstractInterceptor {

    protected static final Logger logger = Logger.getLogger(Log4jSesssionIdInterceptor.class);

    public Log4jSesssionIdInterceptor() {}

    @Override
    public String intercept(ActionInvocation invocation) throws Exception {

    	logger.trace("intercepting");
    	
    	final HttpServletRequest request = ServletActionContext.getRequest();

        // The id the client asked for, which may be null when the request named no session; this
        // check decides which branch runs.
        final String sessionId = request.getRequestedSessionId();

        if (sessionId != null) {
        	if(logger.isDebugEnabled()) {
        		logger.debug("located session id: " + sessionId);
        	}
        	
        	// With forceNew false, the thread's current STID (created on first access if absent)
        	// is kept and only gets this session id attached.
        	SystemTransactionContext.initialiseNewSystemTransaction(sessionId);
            
        	MDC.put(MDCKey.MDC_SESSION_ID, sessionId);
        	
        	NDC.push(sessionId);

            final String actionName = invocation.getInvocationContext().getName();
            
            NDC.push(actionName);
            
            if(logger.isTraceEnabled()) {
        		logger.trace("put SESSION_ID, " + actionName + " diagnostic context");
        	}
            
            // The lookup is keyed by the raw session id, so a personalisation is found only if it
            // was stored under exactly this string.
            final Object personalisation = LoggingPersonaliser.getPersonalisation(sessionId); 

            if (personalisation != null) {
                NDC.push(personalisation.toString());
                MDC.put(MDCKey.MDC_CUSTOMER_PERSONALISATION, personalisation.toString());
            }

            String result = null;
            try {
                result = invocation.invoke();

                if(logger.isTraceEnabled()) {
            		logger.trace("returned from action invocation");
            	}
            } finally {
                // Pops must match pushes: two always, plus one when a personalisation was pushed;
                // an extra pop would remove an entry pushed before this interceptor ran.
                if (personalisation != null) {
                    NDC.pop();
                    MDC.remove(MDCKey.MDC_CUSTOMER_PERSONALISATION);
                }

                NDC.pop();
            
                NDC.pop();
            
                MDC.remove(MDCKey.MDC_SESSION_ID);

                if(logger.isTraceEnabled()) {
            		logger.trace("removed SESSION_ID diagnostic context");
            	}
            
                // Clears the thread's STID, also when the action throws, so the next request on a
                // pooled thread gets a fresh one.
                SystemTransactionContext.reset();
            }
            
            return result;
        }
        else {
           // No MDC, NDC or transaction changes are made here, so nothing needs resetting.
           return invocation.invoke();
        }
    }

}
