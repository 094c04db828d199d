/*
 * Decides whether a monitoring event, given as a map of named fields, should raise an alert. The
 * event's value is compared with its alert value by the event's comparator. A passing result is
 * then rate-limited per alert rule, using the rule that the caller's function returns and the last
 * publish times held in this instance. Under a data-product licence, an extension class found by a
 * classpath scan can also veto the alert, and the two answers are ANDed.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.license.LicenseManager;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.reflections.Reflections;

public class AlertMonitoringEventEvaluator {
	private static final Logger logger = LogManager.getLogger(AlertMonitoringEvent.class);
	
	/**
	 * Per-rule time, in epoch milliseconds, of the last alert let through. It lasts for the life
	 * of this evaluator and is written only when an alert passes, so suppressed events never
	 * extend the window.
	 */
	protected HashMap<UUID, Long> latestPublishTime = new HashMap<UUID, Long>();
	
	/**
	 * Returns false at once when any of the six required fields is missing, and getSysAlertFunc is
	 * applied only after the comparison passes. For GT and LT an unparsable value is not caught,
	 * so the ParseException leaves through throws Exception.
	 */
	public Boolean isAlertRequired(Map<String, Object> event, Function<Map<String,Object>,MetaInfo.SysAlertRule> getSysAlertFunc) throws Exception{

        Boolean isAlertRequired = false;
		if(event.get("comparator") != null && event.get("alertValue") != null && event.get("value") != null &&
                event.get("alertID") != null && event.get("entityName") != null && event.get("eventType") != null) {
		
			// Parsing follows the JVM default locale's separators and reads only the leading
			// number, so "12abc" parses as 12.
			NumberFormat numberFormat = NumberFormat.getInstance();
			
			String comparator = String.valueOf(event.get("comparator"));
			
			if(logger.isDebugEnabled())
				logger.debug(new StringBuilder("\n-------->QUALIFIED FOR ALERT SEARCH : ")
					.append(event.get("alertID")).append(" -  ").append(event.get("value")).append(" ")
					.append(comparator).append(" ").append(event.get("alertValue")));
			
			// Comparator strings must match the enum names exactly; any other comparator leaves
			// the result false and skips suppression.
			if(comparator.equals(MetaInfo.SysAlertRule.COMPARATORTYPES.GT.name())) {
				Double currentValue = numberFormat.parse(String.valueOf(event.get("value"))).doubleValue();
					
				Double targetValue = numberFormat.parse(String.valueOf(event.get("alertValue"))).doubleValue();
				
				isAlertRequired = (currentValue > targetValue);
            } else if(comparator.equals(MetaInfo.SysAlertRule.COMPARATORTYPES.LT.name())) {
				Double currentValue = numberFormat.parse(String.valueOf(event.get("value"))).doubleValue();
					
				Double targetValue = numberFormat.parse(String.valueOf(event.get("alertValue"))).doubleValue();
				
				isAlertRequired = (currentValue < targetValue);
							
            } else if(comparator.equals(MetaInfo.SysAlertRule.COMPARATORTYPES.EQ.name())) {
				String currentValue = String.valueOf(event.get("value"));
						
				String targetValue = String.valueOf(event.get("alertValue"));

                    // The numeric comparison comes first so that "5" and "5.0" match; if either
                    // side fails to parse, exact string equality decides.
                    try{
                        Double currentValueDouble = numberFormat.parse(currentValue).doubleValue();
                        Double targetValueDouble = numberFormat.parse(targetValue).doubleValue();
                        isAlertRequired = currentValueDouble.equals(targetValueDouble);
                    }catch(NumberFormatException | ParseException nfe){
                        //Or it is not a number..
                        isAlertRequired = currentValue.equals(targetValue);
                    }
			} else if(comparator.equals(MetaInfo.SysAlertRule.COMPARATORTYPES.LIKE.name())) {
				String currentValue = String.valueOf(event.get("value"));
						
				String targetValue = String.valueOf(event.get("alertValue"));

				// A plain case-sensitive substring test with no wildcards: "disk full" against
				// "full" alerts.
				isAlertRequired = currentValue.indexOf(targetValue) != -1; 
			}
			
			if(logger.isDebugEnabled()) logger.debug(new StringBuilder("\n--------> Alert required = ").append(isAlertRequired));
			
			if(isAlertRequired){
				//Now we have to check if the alert needs to be suppressed or not...
				
				MetaInfo.SysAlertRule alertRule = getSysAlertFunc.apply(event);
		
				UUID key = alertRule.uuid;
				Long curr_time = System.currentTimeMillis();
				
				// The interval is held in microseconds, so it is divided by 1000 before being added
				// to a millisecond timestamp. A rule never seen before always passes and starts its
				// window.
				if (latestPublishTime.get(key) != null && (curr_time  < (alertRule.alertInterval.value / 1000) + latestPublishTime.get(key))) {
					isAlertRequired = false;
				} else{
					latestPublishTime.put(key, curr_time);
				}
			}

            //The result isAlertRequired is used with an AND operator with the extension function result to check whether an alert should really be sent.
            //Hence setting it true and later checking it along with the license for a wrapper.
            Boolean adsCheckIsAlertRequired = true;
            if(LicenseManager.get().isADSDataProductLicense()){
                // The scan runs on every call, and of the subtypes it finds only the one matching
                // the name below, ignoring case, is used.
                Reflections taldadexReflections = new Reflections("com.taldadex.ads.notification");
                Set<Class<? extends SubjectAndBodyForEmailAlert>> classes = new HashSet<>();
                classes.addAll(taldadexReflections.getSubTypesOf(SubjectAndBodyForEmailAlert.class));
                for (Class<? extends SubjectAndBodyForEmailAlert> reflectedClass : classes) {
                    try {
                        if(reflectedClass.getName().equalsIgnoreCase("com.taldadex.ads.notification.AlertManagerContentProvider")){
                            // Needs a public no-argument constructor; failures here are caught
                            // below and leave the veto at true.
                            SubjectAndBodyForEmailAlert reflectedObj = reflectedClass.newInstance();
                            if (reflectedObj == null) {
                                logger.error("Reflection is not working as expected for: {}", reflectedClass.getName());
                            } else {
                                String appName = (String) event.get("appName");

                                if(appName != null) {
                                    adsCheckIsAlertRequired = reflectedObj.shouldAlertBeSent(WASecurityManager.get().getTOKEN(), appName);
                                }

                            }
                        }

                    } catch (Exception e) {
                        logger.error("Taldadex extension module {} cannot be called", reflectedClass.getName(), e);
                    }
                }
            }
            return (isAlertRequired && adsCheckIsAlertRequired);
        }
		return false;
	}
}
