package com.alrotor.commons.logging.web;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.spi.Filter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Log4j filter that passes only events whose NDC maps to a registered person id. Ids are stored
 * upper-cased, so every lookup ignores case.
 */
public class Log4jPersonalisationFilter extends Filter {

    // Read by logging threads while JMX operations change it.
    private Map<String,String> personalisationMap = new ConcurrentHashMap<String,String>();

    private LoggingPersonaliser personaliser;

    private boolean rejectIfEmpty;


    /**
     * Allows personalisation
     * @param personalId
     */
    public void addPerson(String personalId) {
        if (personalId != null) {
            // With one argument the id maps to itself, e.g. "abc" is stored as ABC -> ABC.
            this.personalisationMap.put(personalId.toUpperCase(), personalId.toUpperCase());
        }
    }

    public void addPerson(String  personalId, String userId) {
        if (personalId != null) {
            // Only the person id is checked for null; userId must be non-null too.
            this.personalisationMap.put(personalId.toUpperCase(), userId.toUpperCase());
        }
    }

    public boolean checkPersonExists(String personalId) {
        if (personalId == null) {
            return false;
        }

        return personalisationMap.containsKey(personalId.toUpperCase());
    }
    /**
     * Configures whether the log4j filter should reject or allow
     * diagnostic contexts when no contexts have been added.
     *
     * The default setting is false (i.e. when the filter contains no diagnostic
     * contexts, the filter will accept log events for all diagnostic contexts.
     *
     * Set it to true if you wish the filter to filter out all contexts when it
     * contains no contexts).
     * @return
     */
    public boolean isRejectIfEmpty() {
        return rejectIfEmpty;
    }

    public void setRejectIfEmpty(boolean rejectIfEmpty) {
        this.rejectIfEmpty = rejectIfEmpty;
    }

    public void removePerson(String personalId) {
        if (personalId != null) {
            // "DELETEALL" is a reserved id that clears every entry instead of removing one.
            if(personalId.toUpperCase().equalsIgnoreCase("DELETEALL")) {
                this.personalisationMap.clear();
            } else {
                if(this.personalisationMap.containsKey(personalId.toUpperCase())){
                    this.personalisationMap.remove(personalId.toUpperCase());
                    // Also drops any other person whose user id equals this id, ignoring case.
                    deletePersonByUserId(personalId);
                }

            }
        }
    }

    /**
     * Extracts all the configuration from the log4jPersonalisationFilter
     * @return
     */
    public String getAllPeople() {
        return buildString();
    }
    public String getUserId(String customerId) {

        // A null id yields "", while an unknown id yields null.
        String result = "";
        if(customerId != null){
            result= personalisationMap.get(customerId.toUpperCase());
        }
        return result;
    }

    public int decide(LoggingEvent event) {
        String ndc = event.getNDC();
        try {

            // With no people registered, rejectIfEmpty alone decides: DENY, or NEUTRAL to leave
            // the event to later filters.
            if (personalisationMap.size() < 1) {
                if (isRejectIfEmpty()) {
                    return DENY;
                }
                return NEUTRAL;
            }

            // Any exception below falls through to NEUTRAL.
            if(checkNDCTagged(ndc)) {
                return ACCEPT;
            }
            else {
                return DENY;
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        return NEUTRAL;
    }

    private String buildString() {

        final StringBuilder sb = new StringBuilder();

        sb.append("<li>");
        sb.append("Customer IDs:");

        sb.append("<ul>");

        // Entries come out in hash order, not insertion order; one entry "ABC" gives
        // "<li>Customer IDs:<ul><li>ABC/ABC</li></ul></li>".
        Iterator<String> itr = this.personalisationMap.keySet().iterator();

        while (itr.hasNext()) {
            String key = itr.next();
            String val = personalisationMap.get(key);
            sb.append("<li>");
            sb.append(key + "/" + val);
            sb.append("</li>");

        }

        sb.append("</ul>");

        sb.append("</li>");
        return sb.toString();
    }



    private boolean checkNDCTagged(String ndc) {
        // Once any person is registered, events with no NDC are denied.
        if(ndc == null){
            return false;
        }

        // A registered "ADDALL" id accepts every event that has an NDC.
        if(personalisationMap.containsKey("ADDALL")){
            return true;
        }

        // Personalisations are kept under the session id, which is one entry of the NDC among
        // others (STID, action name, customer). An event of a session with no personalisation is
        // denied.
        for (String entry : ndc.split(" ")) {
            Object personalisation = LoggingPersonaliser.getPersonalisation(entry);
            if (personalisation != null) {
                return personalisationMap.containsKey(personalisation.toString().toUpperCase());
            }
        }
        return false;
    }

    private void deletePersonByUserId(String userId){
        if(userId == null){
            return;
        }
        String user = userId.toUpperCase();

        if(personalisationMap.containsValue(user)){

            Collection<String> col = personalisationMap.values();
            Iterator<String> itr = col.iterator();
            while(itr.hasNext()){
                String val = itr.next();
                if(val.equalsIgnoreCase(user)){
                    itr.remove();
                }
            }

        }
    }


    /**
     * @param personaliser
     */
    public void setPersonaliser(LoggingPersonaliser personaliser) {
        this.personaliser = personaliser;
    }
}
