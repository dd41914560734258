/*
 * Keeps a single, lazily created, process-wide map from diagnostic context ids to personalisation
 * objects. Writers store a personalisation under whatever id the configured DiagnosticContext
 * returns at call time; readers such as the interceptor and the filter look it up by session id.
 * The static methods route every call through getInstance, so all callers share one map.
 */
package com.alrotor.commons.logging.web;

import com.alrotor.commons.logging.DiagnosticContext;
import com.alrotor.commons.logging.SessionIdDisgnosticContext;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class LoggingPersonaliser {

    protected static final Logger logger = Logger.getLogger(LoggingPersonaliser.class);

    private static LoggingPersonaliser instance;

    private DiagnosticContext diagnosticContext = new SessionIdDisgnosticContext();

    // Shared by every request thread.
    private Map<String, Object> personalisations = Collections.synchronizedMap(new HashMap<String, Object>());

    private LoggingPersonaliser() {}

    public void personaliseLogContextInst(Object personalisation) {
        // The key is read when this method is called, and a second put under the same key replaces
        // the earlier personalisation.
        final String contextId = diagnosticContext.getDiagnosticContext();
        personalisations.put(contextId, personalisation);
        if (logger.isInfoEnabled()) {
            logger.info("personalise context " + contextId + " for " + personalisation.toString());
        }
    }

    public Object getPersonalisationInst(String diagnosticContext) {
        return personalisations.get(diagnosticContext);

    }

    /**
     * Swapping the context changes the keys of later puts only; entries already stored keep their
     * old keys.
     */
    public void setDiagnosticContext(DiagnosticContext diagnosticContext) {
        this.diagnosticContext = diagnosticContext;
    }

    /**
     * Synchronized so that threads calling this for the first time at once still get one shared
     * instance.
     */
    public static synchronized LoggingPersonaliser getInstance() {
        if (instance == null) {
            instance = new LoggingPersonaliser();
        }

        return instance;
    }

    public static void personaliseLogContext(Object personalisation) {
        LoggingPersonaliser.getInstance().personaliseLogContextInst(personalisation);
    }

    public static Object getPersonalisation(String diagnosticContext) {
        return LoggingPersonaliser.getInstance().getPersonalisationInst(diagnosticContext);
    }

}
