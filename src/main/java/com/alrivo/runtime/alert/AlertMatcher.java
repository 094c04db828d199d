/*
 * Matches a batch of monitor events against the alert rules held in the metadata cache and returns
 * one property map for each alert that fires. Each map holds the rule, the object, the metric
 * values, the rendered message and, for email rules, a subject and body. Rules are grouped by
 * event type, with user defined rules ahead of system defined ones. For each event the object is
 * resolved, then each rule is filtered by object name pattern, adapter name, overrides and a
 * snooze memory kept per rule and object pair before its comparator runs. A fire records the batch
 * time, is logged and, unless its medium is internal, is published as a notification; both normal
 * exits write a batch acknowledgement into a cluster map.
 */
package com.alrivo.runtime.alert;

import com.google.common.base.Charsets;
import com.google.common.io.Resources;
import com.hazelcast.core.IMap;
import com.alrivo.analytics.utilities.tuples.Pair;
import com.alrivo.analytics.utilities.tuples.Triple;
import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MDLocalCache;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.meta.MetaInfo.Source;
import com.alrivo.runtime.meta.MetaInfo.SysAlertRule;
import com.alrivo.runtime.meta.MetaInfo.Target;
import com.alrivo.runtime.monitor.BatchAcknowledgementEvent;
import com.alrivo.runtime.monitor.MonitorBatchEvent;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorModel;
import com.alrivo.runtime.notification.NotificationEvent;
import com.alrivo.runtime.notification.NotificationEvent.MessageType;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;
import com.alrivo.web.api.ADSAlertHelper;

import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jtwig.JtwigModel;
import org.jtwig.JtwigTemplate;

/**
 * Responsible for filtering relevant alerts for the monitor events, validating whether the alert criteria are satisfied
 * and building the alert message and, for email alerts, the email subject and body.
 */
public class AlertMatcher {

	private static final Logger logger = LogManager.getLogger(AlertMatcher.class);

	public static final String AP_ALERT_NAME = "alertName";
	public static final String AP_OBJECT_NAME = "objectName";
	public static final String AP_ENTITY_NAME = "entityName";
	public static final String AP_ENTITY_TYPE = "entityType";
	public static final String AP_METRIC_NAME = "metricName";
	public static final String AP_METRIC_UNIT = "metricUnit";
	public static final String AP_COMPARATOR = "comparator";
	public static final String AP_ALERT_VALUE = "alertValue";
	public static final String AP_METRIC_VALUE = "metricValue";
	public static final String AP_ADAPTER_NAME = "adapterName";
	public static final String AP_MEDIUM = "medium";
	public static final String AP_ADDRESS = "address";
	public static final String AP_INTERVAL = "snoozeSec";
	public static final String AP_MESSAGE = "message";
	public static final String AP_EMAIL_SUBJ = "emailSubject";
	public static final String AP_EMAIL_BODY = "emailBody";
	
	/**
	 * Source of the metadata objects looked up by entity id and of the alert rule set read on
	 * every batch.
	 */
	private final MDLocalCache mdCache;
	
	// match memory for the alert interval
	// key: alert UUID, object UUID  matched timestamps in memory map
	private Map<Pair<UUID, UUID>, Long> matchTimestamps;

	// singleton pattern
	private static class SingletonHolder {
		/**
		 * Built once, when get() first touches the holder class, so every caller shares the same
		 * snooze memory and template state.
		 */
		private static final AlertMatcher instance = new AlertMatcher();
	}

	public static AlertMatcher get() {
		return SingletonHolder.instance;
	}

	private AlertMatcher() {
		mdCache = MDLocalCache.getInstance();
		// Maps each rule and object pair to the batch timestamp of its last fire; the snooze check
		// reads it, and entries are written only after an alert is added to the result.
		matchTimestamps = new ConcurrentHashMap<Pair<UUID, UUID>, Long>();
	}
	
	/**
	 * Returns an empty list when no rules exist, and skips events whose type has no rules or whose
	 * entity cannot be found among live objects or dead servers. Comparator failures are logged
	 * inside matchMetricsValues and count as no match, so one bad rule does not stop the batch.
	 */
	public ArrayList<HashMap<String, String>> matchMonitorEventsToAlerts(MonitorBatchEvent monEvents) throws MetaDataRepositoryException {

		ArrayList<HashMap<String, String>> matchedAlerts = new ArrayList<>();

		Map<String, List<SysAlertRule>> alertRulesByMetrics = getAlertRulesByMetrics();
		if(alertRulesByMetrics == null || alertRulesByMetrics.isEmpty()) {
			logger.warn("No alerts defined.");
			// The batch is still acknowledged on this early exit, the same as at the end of the
			// method.
			acknowledgeMonitorBatchCompletion(monEvents);
			return matchedAlerts;
		}

		// for each monitor event, match monitor events against defined alerts
		for (MonitorEvent monEvent : monEvents.events) {
			
			// Rules are keyed by the event type's enum name, which must equal a rule's eventType
			// string for the rule to be considered.
			List<SysAlertRule> relevantRules = alertRulesByMetrics.get(monEvent.getType().name());
			if (relevantRules == null || relevantRules.isEmpty()) {
				continue;
			}

			// figuring out the object on which the monitor event occurred
			UUID entityId = monEvent.getEntityID();
			MetaObject obj = mdCache.getMetaObjectByUUID(entityId);
			if (obj == null) {
				// Dead servers are checked as a fallback, so events for a server that is no longer
				// live can still match rules.
				obj = mdCache.getDeadServer(entityId);
				if (obj == null) {
					logger.debug("Entity Id: {} not found", entityId);
					continue;
				}
			}

			//
			// matching passed monitor events against system defined and user defined alerts
			//
			// User defined rules come before system defined rules, so a user defined rule that
			// overrides a system defined rule is seen first and the overridden rule is then
			// skipped for the same object.
			//

			// overriddenRules: { UUID of the overridden alert --> matching objects ids }
			Map<UUID, Set<UUID>> overriddenRules = new HashMap<>();

			// The override map is rebuilt for each event; it relies on getAlertRulesByMetrics
			// placing user defined rules before system ones in every list.
			for (SysAlertRule alertRule : relevantRules) {

				// matching alerts to the object that they belong to
				if (!obj.getFQN().matches(alertRule.objectName)) {
					// String.matches needs the whole FQN to match the rule's objectName as a
					// regular expression; for a FQN a.b, the pattern a.* matches but b does not.
					continue;
				}

				// for sources and targets, alerts with an adapter name must also match the object's adapterName
				if (alertRule.adapterName != null && !alertRule.adapterName.isEmpty()) {
					if (obj instanceof Source) {
						// A missing adapter property defaults to an empty string, so a rule with a
						// non-empty adapter name never matches such a source. Objects that are
						// neither sources nor targets skip this check.
						Object adapter = ((Source) obj).getProperties().getOrDefault(AP_ADAPTER_NAME, "");
						if (!alertRule.adapterName.equalsIgnoreCase((String) adapter)) {
							continue;
						}
					} else if (obj instanceof Target) {
						Object adapter = ((Target) obj).getProperties().getOrDefault(AP_ADAPTER_NAME, "");
						if (!alertRule.adapterName.equalsIgnoreCase((String) adapter)) {
							continue;
						}
					}
				}

				// if the alert has been overridden previously, skip matching
				if (alertRule.isSysDefined) {
					// A system rule is skipped for this object once a user rule naming it as
					// overriddenAlert was seen earlier in the same list.
					Set<UUID> overridingObjs = overriddenRules.get(alertRule.uuid);
					if (overridingObjs != null && overridingObjs.contains(obj.uuid)) {
						continue;
					}
				} else if (alertRule.overriddenAlert != null) {
					// The override is recorded before the enabled check, so a disabled overriding
					// rule still suppresses the system rule it replaces while never firing itself.
					Set<UUID> overridingObjs = overriddenRules.get(alertRule.overriddenAlert);
					if (overridingObjs == null) {
						overridingObjs = new HashSet<UUID>();
						overridingObjs.add(obj.uuid);
						overriddenRules.put(alertRule.overriddenAlert, overridingObjs);
					} else {
						overridingObjs.add(obj.uuid);
					}

					if (!alertRule.isEnabled) {
						continue;
					}
				}

				// if an alert with the same matching criteria has recently fired, skip matching
				Pair<UUID, UUID> matchKey = new Pair<>(alertRule.uuid, obj.uuid);
				Long lastMatchTime = matchTimestamps.get(matchKey);
				long currentBatchTime = monEvents.timeStamp;
				// Snooze check: the interval value is divided by 1000 and added to the last fire
				// time. Example: last fire at 500 and interval value 60000 skip batches up to 559.
				// The equality test also blocks a second fire within the same batch time when the
				// interval is below 1000.
				if (lastMatchTime != null
						&& (currentBatchTime == lastMatchTime
						|| currentBatchTime < (lastMatchTime + (alertRule.alertInterval.value / 1000)))) {
					continue;
				}

				// now, match monitor events against defined alerts and fire if needed
				Triple<Boolean, String, String> matched = matchMetricsValues(monEvent, alertRule);

				// The triple carries the match flag, the formatted monitor value and the formatted
				// rule value; both strings are null unless the flag is true.
				if (matched.first) {
					// The formatted values overwrite the raw ones from createAlertProps before the
					// message is built, so the message and template see the formatted numbers.
					HashMap<String, String> alertProps = createAlertProps(monEvent, alertRule, obj);
					alertProps.put(AP_METRIC_VALUE, matched.second);
					alertProps.put(AP_ALERT_VALUE, matched.third);

					// The message must be stored before buildAlertEmail runs, because the email
					// body is taken from AP_MESSAGE.
					String message = buildAlertMessage(alertRule.alertMessage, alertProps);
					alertProps.put(AP_MESSAGE, message);

					// creating email subject and body
					if (alertRule.alertType == SysAlertRule.ALERT_TYPE.EMAIL) {
						Pair<String, String> email = buildAlertEmail(alertProps);

						// A null email result drops this fire, and because no timestamp is
						// recorded the same pair can fire on a later batch.
						if (email == null) {
							continue; // skip this alert fire
						}

						alertProps.put(AP_EMAIL_SUBJ, email.first);
						alertProps.put(AP_EMAIL_BODY, email.second);
					}

					matchedAlerts.add(alertProps);
					matchTimestamps.put(matchKey, currentBatchTime);

					String toAddress = "";
					// The address is appended to the log line only for media that require one.
					if (alertRule.alertType.isAddressRequired()) {
						toAddress = " (" + alertRule.toAddress + ")";
					}
					String logMessage = String.format("Alert Matched: %s, Medium: %s%s, Message: %s",
							alertRule.name, alertRule.alertType.toString(), toAddress, message);

					logger.warn(logMessage);

					// publish to notification stream
					if (!alertRule.alertType.isInternal()) {

						NotificationEvent notificationEvent = new NotificationEvent("Alerting App", alertRule.uuid,
								"Alert Issued", logMessage, MessageType.warning, "none");

						BaseServer.getBaseServer().publishToNotificationStream(notificationEvent);
					}
				}
			}

		} // For each monEvent
		
		acknowledgeMonitorBatchCompletion(monEvents);
		return matchedAlerts;
	}

	/**
	 * Returns null when the cache has no rules. Disabled rules are dropped unless they name an
	 * overridden alert, because the matcher still needs them to suppress that alert.
	 */
	private Map<String, List<SysAlertRule>> getAlertRulesByMetrics() throws MetaDataRepositoryException {

		// getting all defined alerts
		Set<SysAlertRule> allAlertRules;
		AuthToken token = WASecurityManager.get().getTOKEN();
		allAlertRules = (Set<SysAlertRule>) mdCache.getByEntityType(EntityType.SYSALERTRULE, token);

		if (allAlertRules == null || allAlertRules.isEmpty()) {
			logger.warn("No alerts defined.");
			return null;
		}

		// split alerts into system defined alerts and user defined alerts
		List<SysAlertRule> sysDefinedRules = new ArrayList<>();
		// alert rules grouped by the metric they apply to
		Map<String, List<SysAlertRule>> alertRulesByMetrics = new HashMap<String, List<SysAlertRule>>();

		for (SysAlertRule alertRule : allAlertRules) {
			// Example: a disabled user rule with overriddenAlert set is kept, while a disabled
			// rule without one is discarded here.
			if (!alertRule.isEnabled && (alertRule.overriddenAlert == null)) {
				continue;
			}
			// System rules are held back and appended after all user rules, which is the ordering
			// the override map in the matcher depends on.
			if (alertRule.isSysDefined) {
				sysDefinedRules.add(alertRule);
				continue;
			}

			String metric = alertRule.eventType;
			List<SysAlertRule> alertRules = alertRulesByMetrics.get(metric);
			if (alertRules == null) {
				alertRules = new ArrayList<SysAlertRule>();
				alertRules.add(alertRule);
				alertRulesByMetrics.put(metric, alertRules);
			} else {
				alertRules.add(alertRule);
			}

		}

		// add system defined alerts last
		for (SysAlertRule alertRule : sysDefinedRules) {

			// Appending to an existing list keeps every user rule for that event type ahead of the
			// system rules.
			String metric = alertRule.eventType;
			List<SysAlertRule> alertRules = alertRulesByMetrics.get(metric);
			if (alertRules == null) {
				alertRules = new ArrayList<SysAlertRule>();
				alertRules.add(alertRule);
				alertRulesByMetrics.put(metric, alertRules);
			} else {
				alertRules.add(alertRule);
			}
		}
		return alertRulesByMetrics;
	}

	/**
	 * Dispatches on the rule's comparator and returns a no-match triple for unsupported
	 * comparators or when the comparator throws IllegalArgumentException.
	 */
	private Triple<Boolean, String, String> matchMetricsValues(MonitorEvent monEvent, SysAlertRule alertRule) {

		// This default is returned unchanged when the comparator is unsupported or a parse error
		// is caught.
		Triple<Boolean, String, String> matched = new Triple<Boolean, String, String>(false, null, null);

		Object monValue = monEvent.getValue();
		String ruleValue = alertRule.alertValue;
		try {
			switch (alertRule.comparator) {
			case GT:
				matched = matchComparatorGT(monValue, ruleValue);
				break;

			case LT:
				matched = matchComparatorLT(monValue, ruleValue);
				break;

			case EQ:
				matched = matchComparatorEQ(monValue, ruleValue);
				break;

			case LIKE:
				matched = matchComparatorLIKE(monValue, ruleValue);
				break;

			default:
				logger.warn("Metrics comparator {} is not supported in alerts.", alertRule.comparator.toString());
				break;
			}
		} catch (IllegalArgumentException e) {
			// Wrong value types and unparsable rule values both arrive here as
			// IllegalArgumentException and end as no match.
			logger.warn("Unable to match metrics values for alert: {}", alertRule.name, e);
		}

		return matched;
	}

	/**
	 * NumberFormat uses the default locale for parsing rule values and formatting output. Values
	 * like "1,000" parse as 1000 in an English locale. The instance is shared, so the methods that
	 * use it are synchronized.
	 */
	private NumberFormat numFormat = NumberFormat.getInstance();

	/**
	 * Integers and longs are compared as longs, so the parsed rule value is truncated: a monitor
	 * value of 11 against the rule 10.7 compares 11 with 10 and matches. Floats, doubles and
	 * ratios compare as doubles; any other type throws.
	 */
	private synchronized Triple<Boolean, String, String> matchComparatorGT(Object monValue, String ruleValue) {
		Boolean matched = false;
		String monValStr = null;
		String rulValStr = null;

		try {
			if (monValue instanceof Integer || monValue instanceof Long) {
				final long monVal = ((Number) monValue).longValue();
				final long rulVal = numFormat.parse(ruleValue).longValue();

				if (monVal > rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof Float || monValue instanceof Double) {
				final double monVal = ((Number) monValue).doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				if (monVal > rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof MonitorEvent.Ratio) {
				final MonitorEvent.Ratio ratio = ((MonitorEvent.Ratio) monValue);

				// A ratio is compared as first divided by second: 3 over 4 gives 0.75, which
				// against the rule 0.5 is a match.
				final double monVal = ratio.first.doubleValue() / ratio.second.doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				if (monVal > rulVal) {
					matched = true;
					// Formatting goes through the shared NumberFormat, which in an English locale
					// groups digits and keeps up to three fraction digits, so 1234.5678 becomes
					// 1,234.568.
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}

			} else {
				throw new ParseException("error in arg", 2);
			}
		} catch (ParseException e) {
			// The parse exception is rethrown unchecked so matchMetricsValues can catch one
			// exception type for every comparator.
			throw new IllegalArgumentException("Operator GT only works on numeric data.");
		}

		return new Triple<Boolean, String, String>(matched, monValStr, rulValStr);
	}

	/**
	 * Same type handling and truncation as the GT comparator, with a strict less than test.
	 */
	private synchronized Triple<Boolean, String, String> matchComparatorLT(Object monValue, String ruleValue) {
		Boolean matched = false;
		String monValStr = null;
		String rulValStr = null;

		try {
			if (monValue instanceof Integer || monValue instanceof Long) {
				final long monVal = ((Number) monValue).longValue();
				final long rulVal = numFormat.parse(ruleValue).longValue();

				if (monVal < rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof Float || monValue instanceof Double) {
				final double monVal = ((Number) monValue).doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				if (monVal < rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof MonitorEvent.Ratio) {
				final MonitorEvent.Ratio ratio = ((MonitorEvent.Ratio) monValue);

				final double monVal = ratio.first.doubleValue() / ratio.second.doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				if (monVal < rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else {
				throw new ParseException("error in arg", 1);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException("Operator LT only works on numeric data.");
		}

		return new Triple<Boolean, String, String>(matched, monValStr, rulValStr);
	}

	/**
	 * Same numeric handling as GT and LT with exact equality, plus exact string equality for
	 * string values; any other type throws.
	 */
	private synchronized Triple<Boolean, String, String> matchComparatorEQ(Object monValue, String ruleValue) {
		Boolean matched = false;
		String monValStr = null;
		String rulValStr = null;

		try {
			if (monValue instanceof Integer || monValue instanceof Long) {
				final long monVal = ((Number) monValue).longValue();
				final long rulVal = numFormat.parse(ruleValue).longValue();

				if (monVal == rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof Float || monValue instanceof Double) {
				final double monVal = ((Number) monValue).doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				// Doubles must be exactly equal, so a ratio of 1 over 3 only matches a rule value
				// that parses to the same double.
				if (monVal == rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}
			} else if (monValue instanceof MonitorEvent.Ratio) {
				final MonitorEvent.Ratio ratio = ((MonitorEvent.Ratio) monValue);

				final double monVal = ratio.first.doubleValue() / ratio.second.doubleValue();
				final double rulVal = numFormat.parse(ruleValue).doubleValue();

				if (monVal == rulVal) {
					matched = true;
					monValStr = numFormat.format(monVal);
					rulValStr = numFormat.format(rulVal);
				}

			} else if (monValue instanceof String) {
				final String monVal = (String) monValue;

				// String comparison is case sensitive and uses the raw rule text without number
				// parsing.
				if (monVal.equals(ruleValue)) {
					matched = true;
					monValStr = monVal;
					rulValStr = ruleValue;
				}
			} else {
				throw new ParseException("error in arg", 1);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException("Operator EQ only works on numeric or string data.");
		}

		return new Triple<Boolean, String, String>(matched, monValStr, rulValStr);
	}

	/**
	 * Matches when the rule value appears anywhere in the string, as a plain substring and not a
	 * pattern. It uses no NumberFormat, which is why it is not synchronized.
	 */
	private Triple<Boolean, String, String> matchComparatorLIKE(Object monValue, String ruleValue) {
		Boolean matched = false;
		String monValStr = null;
		String rulValStr = null;

		try {
			if (monValue instanceof String) {
				final String monVal = (String) monValue;

				if (monVal.contains(ruleValue)) {
					matched = true;
					monValStr = monVal;
					rulValStr = ruleValue;
				}
			} else {
				throw new ParseException("error in arg", 1);
			}
		} catch (ParseException e) {
			throw new IllegalArgumentException("Operator LIKE only works on string data.");
		}

		return new Triple<Boolean, String, String>(matched, monValStr, rulValStr);
	}

	/**
	 * Builds the properties that message and email templates can reference; every value is a
	 * string, and enum values use their names.
	 */
	private HashMap<String, String> createAlertProps(MonitorEvent monEvent, SysAlertRule alertRule,
			MetaObject obj) {

		HashMap<String, String> alertProps = new HashMap<String, String>();
		alertProps.put(AP_ALERT_NAME, alertRule.name);
		alertProps.put(AP_OBJECT_NAME, alertRule.objectName);
		alertProps.put(AP_ENTITY_NAME, obj.getFullName());
		alertProps.put(AP_ENTITY_TYPE, obj.getType().name());
		alertProps.put(AP_METRIC_NAME, monEvent.getType().name()); // enum
		alertProps.put(AP_METRIC_UNIT, monEvent.getType().getUnits());
		alertProps.put(AP_COMPARATOR, alertRule.comparator.name()); // enum
		alertProps.put(AP_ALERT_VALUE, alertRule.alertValue);
		// The raw metric and rule values set here are replaced by formatted strings in the matcher
		// after a successful comparison.
		alertProps.put(AP_METRIC_VALUE, monEvent.getValue().toString());
		alertProps.put(AP_ADAPTER_NAME, alertRule.adapterName);
		alertProps.put(AP_MEDIUM, alertRule.alertType.name()); // enum
		alertProps.put(AP_ADDRESS, alertRule.toAddress);
		// The snooze interval is stored in human readable form for use in templates.
		alertProps.put(AP_INTERVAL, alertRule.alertInterval.toHumanReadable());

		return alertProps;
	}

	/**
	 * An empty or null rule message falls back to the fixed text from createAlertMessage.
	 * Otherwise the message is rendered as an inline Jtwig template with every alert property as a
	 * model variable.
	 */
	private String buildAlertMessage(String msgTemplate, HashMap<String, String> alertProps) {
		String message;
		if (msgTemplate == null || msgTemplate.isEmpty()) {
			message = createAlertMessage(alertProps);
		} else {
			// The rule's template is compiled again on each fire and is not cached.
			JtwigTemplate template = JtwigTemplate.inlineTemplate(msgTemplate);
			JtwigModel model = JtwigModel.newModel();

			// populate alert properties
			for (Map.Entry<String, String> propEntry : alertProps.entrySet()) {
				model.with(propEntry.getKey(), propEntry.getValue());
			}

			message = template.render(model);
		}

		return message;
	}

	/**
	 * Builds entity type, name and metric name, then a clause chosen by the comparator name:
	 * numeric comparators show the value and unit, and LIKE shows the searched text in quotes.
	 */
	private String createAlertMessage(HashMap<String, String> alertProps) {
		StringBuilder message = new StringBuilder();
		message.append(alertProps.get(AP_ENTITY_TYPE)).append(" ").append(alertProps.get(AP_ENTITY_NAME))
				.append(": Value for metrics ").append(alertProps.get(AP_METRIC_NAME));

		// Example: comparator GT with value 95 and unit % gives the clause is 95 %.
		switch (alertProps.get(AP_COMPARATOR)) {
		case "GT":
		case "LT":
		case "EQ":
			message.append(" is ").append(alertProps.get(AP_METRIC_VALUE)).append(" ")
					.append(alertProps.get(AP_METRIC_UNIT)).append(".");
			break;
		case "LIKE":
			message.append(" matches \"").append(alertProps.get(AP_ALERT_VALUE)).append("\".");
			break;

		// Unknown comparator names are written as name followed by the rule value.
		default:
			message.append(" ").append(alertProps.get(AP_COMPARATOR)).append(" ").append(alertProps.get(AP_ALERT_VALUE))
					.append(".");
			break;
		}

		return message.toString();
	}
	
	/**
	 * Null means the email template has not been tried yet; true or false records the one load
	 * attempt, so a failed load is not retried.
	 */
	private Boolean emailTemplateLoaded = null;
	private JtwigTemplate emailTemplate = null;

	/**
	 * Licensed data product installations delegate subject and body to ADSAlertHelper, and only
	 * that branch can yield the null that makes the caller drop the alert. Otherwise the subject
	 * is a fixed prefix plus the alert name and the body starts as the rendered message.
	 */
	private Pair<String, String> buildAlertEmail(HashMap<String, String> alertProps) {
		String subject, body;

		if (LicenseManager.get().isADSDataProductLicense()) {
			return ADSAlertHelper.composeSubjectAndEmailBody(alertProps);
		} else {
			subject = "Taldadex Alert: " + alertProps.get(AP_ALERT_NAME);
			body = alertProps.get(AP_MESSAGE);

			// The template is read from the classpath and compiled on the first email only, then
			// reused for later emails.
			if (emailTemplateLoaded == null) {
				try {
					URL url = Resources.getResource("alert.template.twig");
					String bodyTemplate = Resources.toString(url, Charsets.UTF_8);
					emailTemplate = JtwigTemplate.inlineTemplate(bodyTemplate);
					emailTemplateLoaded = true;
				} catch (IOException e) {
					emailTemplateLoaded = false;

					// send the email body as is
					logger.warn("Alerting email template could not be loaded.", e);
				}
			}

			// When loading failed the plain message is sent unchanged as the body.
			if (emailTemplateLoaded) {
				// Format the body with line breaks;
				body = body.replace("\n", "<br />");

				JtwigModel model = JtwigModel.newModel();
				model.with("ALERT_NAME", alertProps.get(AP_ALERT_NAME));
				model.with("ALERT_BODY", body);
				// The line breaks are converted before rendering, so a multi-line message keeps
				// its layout inside the HTML template.
				body = emailTemplate.render(model);
			}
		}

		return new Pair<String, String>(subject, body);
	}

	/**
	 * Records in the batch acknowledgement map that the monitor event batch has been processed,
	 * keyed by the UUID of the server the batch came from.
	 */
	private void acknowledgeMonitorBatchCompletion(MonitorBatchEvent monEvents) {
		// The acknowledgement is written only when the cluster returns a map.
		IMap<UUID, BatchAcknowledgementEvent> monBatchAckMap = HazelcastSingleton.get()
				.getMap("#NodeBatchAcknowledgementMap");
		if (monBatchAckMap != null) {
			// XXX: this assumes the same timestamp for the whole monitor event
			// batch
			UUID batchServerId = null;
			long batchTimestamp = monEvents.timeStamp;
			// The first event whose server id is not the rollup id or one of the two special
			// server ids in MonitorModel decides the key; if every event carries such an id,
			// nothing is written.
			for (MonitorEvent monEvent : monEvents.events) {
				UUID serverId = monEvent.getServerID();
				if (!serverId.equals(MonitorEvent.RollupUUID) && !serverId.equals(MonitorModel.KAFKA_SERVER_UUID)
						&& !serverId.equals(MonitorModel.ES_SERVER_UUID)) {
					batchServerId = monEvent.getServerID();
					break;
				}
			}

			if (batchServerId != null) {
				monBatchAckMap.put(batchServerId,
						new BatchAcknowledgementEvent(batchServerId, batchTimestamp));
			}
		}
	}
}
