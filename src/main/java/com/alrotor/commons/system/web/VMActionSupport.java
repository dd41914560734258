package com.alrotor.commons.system.web;

import com.opensymphony.xwork2.ActionSupport;
import com.alrotor.commons.system.web.exception.ResourceNotFoundException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VMActionSupport extends ActionSupport {

  /**
   * This is used to fetch a UIField (resource bundle key) associated with a ServiceField (the value) specified within a resource bundle. If
   * pageName is set to null then pageName will not be considered.
   * 
   * Replacement in the resource bundle is as follows..
   * 
   * when a value of a resource bundle is seen to be [#] - the return field will have [#] replaced with [x].
   * 
   * @param resourceBundleName
   * @param pageName can be specified as null hence it is optional
   * @param serviceFieldName
   * @return
   * @throws ResourceNotFoundException
   */
  @SuppressWarnings("unchecked")
  public List<String> getUIField(String resourceBundleName, String pageName, String serviceFieldName) throws ResourceNotFoundException {

    List<String> uiFieldNames = new ArrayList<String>();

    ResourceBundle resources = getTexts(resourceBundleName);

    // A missing bundle raises ResourceNotFoundException rather than returning an empty list.
    if (resources == null) {
      throw new ResourceNotFoundException();
    }

    String matchedSequence = null;

    // Matches an index of any number of digits in brackets, such as "[3]" or "[12]".
    String serviceFieldFormat = "\\[[0-9]+\\]";

    Pattern pattern = Pattern.compile(serviceFieldFormat);
    Matcher matcher = pattern.matcher(serviceFieldName);

    boolean collectionFound = matcher.find();

    if (collectionFound) {
      // Only the first index is kept, so "addresses[2].line[5]" gives "[2]".
      matchedSequence = serviceFieldName.substring(matcher.start(),matcher.end());
    }
    
    Enumeration<String> e = resources.getKeys();
    while (e.hasMoreElements()) {
      boolean keyValueReplaced = false;
      String key = e.nextElement();
      String keyValue = (String) resources.getObject(key);
      
      //do some find and replace on key value
      
      if(collectionFound){
        
        String keyValueFormat = "\\[\\#\\]";
        pattern = Pattern.compile(keyValueFormat);
        // Every "[#]" in the value is replaced before comparing. For example, the value
        // "addresses[#].line1" then matches the service field "addresses[2].line1".
        matcher = pattern.matcher(keyValue);
        
        if(matcher.find()){
          keyValueReplaced = true;
          keyValue = keyValue.replace("[#]", matchedSequence);
        }
        
      }
      
      // ok to include ignore case as we can assume value will be correct case in property file
      if (serviceFieldName.equalsIgnoreCase(keyValue)) {
        
        // The actual field name on the page will be prepended by the page name, for example :
        // packageRegistration.startDateLeisure.
        // If the page name is null, assume that we are not going to use it to strip from the key
        String uiField = null;
        
        if (pageName != null){
          // Drops pageName.length() + 1 characters from the start of the key. For example,
          // "packageRegistration.startDateLeisure" with page "packageRegistration" gives
          // "startDateLeisure". Keys that do not start with the page name and a dot are skipped.
          if(key.startsWith(pageName + ".")){
            uiField = key.substring(pageName.length() + 1);
          }
        }
        else{
          uiField = key;
        }
        
        // For example, "addresses[#].line1" becomes "addresses[2].line1".
        if(keyValueReplaced && uiField != null){
          //ensure we put [x] rather than [0] etc in the return value
          uiField = uiField.replace("[#]",matchedSequence);
        }
        
        if(uiField != null){
          uiFieldNames.add(uiField);
        }
      }
    }

    // Several keys may match; the list is empty when none do.
    return uiFieldNames;
  }
}
