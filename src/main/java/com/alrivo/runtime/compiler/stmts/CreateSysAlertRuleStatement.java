/*
 * Captures a statement that defines an alert rule, turning its text arguments into typed values
 * once, at construction. The comparator and alert type strings become enum constants, the interval
 * number becomes an Interval, and an optional override reference is resolved to a UUID. After that
 * the object is immutable, and execute passes it to the compiler, which reads it back through the
 * getters.
 */
package com.alrivo.runtime.compiler.stmts;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.Interval;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

public class CreateSysAlertRuleStatement extends Stmt {

	private final Boolean doReplace;
	private final String name;
	private final String objectName;
	private final String adapterName;
	private final String eventType;
	private final MetaInfo.SysAlertRule.COMPARATORTYPES comparator;
	private final String alertValue;
	private final MetaInfo.SysAlertRule.ALERT_TYPE alertType;
	private final Interval alertInterval;
	private final String toAddress;
	private final String alertMessage;
	private final Boolean isEnabled;
	private final Boolean isSysDefined;
	private final UUID overriddenAlert;

	public CreateSysAlertRuleStatement(Boolean doReplace, String name, String objectName, 
			String adapterName, String eventType, String comparator, String alertValue, String alertType,
			Long alertInterval, String toAddress, String alertMessage, Boolean isEnabled, Boolean isSysDefined, String override) {
		super();
		this.doReplace = doReplace;
		this.name = name;
		this.objectName = objectName;
		this.adapterName = adapterName;
		this.eventType = eventType;
		// valueOf needs an exact, case-sensitive match with a constant name, so unknown text makes
		// construction throw IllegalArgumentException and null throws NullPointerException; the
		// same holds for alertType below.
		this.comparator = MetaInfo.SysAlertRule.COMPARATORTYPES.valueOf(comparator);
		this.alertValue = alertValue;
		this.alertType = MetaInfo.SysAlertRule.ALERT_TYPE.valueOf(alertType);
		this.alertInterval = new Interval(alertInterval);
		this.toAddress = toAddress;
		this.alertMessage = alertMessage;
		this.isEnabled = isEnabled;
		this.isSysDefined = isSysDefined;
		// Without an override reference the rule overrides nothing, and getOverriddenAlert returns
		// null.
		if(override == null)
			overriddenAlert = null;
		else {
			MetaInfo.MetaObject obj = null;
			try {
				// The override is first treated as a rule name, looked up under the "admin"
				// namespace with the current session's token.
				obj = MetadataRepository.getINSTANCE()
						.getMetaObjectByName(EntityType.SYSALERTRULE, "admin", override, null, WASecurityManager.get().getTOKEN());
			} catch (MetaDataRepositoryException e) {
				// A repository failure is handled like a name that matched nothing, so control
				// falls through to the UUID branch.
				obj = null;
			}
			// A found rule supplies its own uuid, so an override given by name and one given by id
			// end up stored the same way.
			if(obj != null) {
				overriddenAlert = obj.uuid;
			}
			else {
				// When no rule has that name, the override text itself is taken as a UUID string.
				overriddenAlert = new UUID(override);
			}
		}
	}

	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler c) throws MetaDataRepositoryException {
		// The compiler method chosen here creates the rule from this statement's getters and
		// returns its result.
		return c.compileCreateSysAlertRuleStatement(this);
	}

	public String getName() {
		return name;
	}

	public String getObjectName() {
		return objectName;
	}

	public String getAdapterName() {
		return adapterName;
	}

	public String getEventType() {
		return eventType;
	}

	public MetaInfo.SysAlertRule.COMPARATORTYPES getComparator() {
		return comparator;
	}

	public String getAlertValue() {
		return alertValue;
	}

	public String getToAddress() {
		return toAddress;
	}

	public String getAlertMessage() {
		return alertMessage;
	}

	public Boolean getEnabled() {
		return isEnabled;
	}

	public Boolean getSysDefined() {
		return isSysDefined;
	}

	public MetaInfo.SysAlertRule.ALERT_TYPE getAlertType() {
		return alertType;
	}

	public Interval getAlertInterval() {
		return alertInterval;
	}

	public Boolean getDoReplace() {
		return doReplace;
	}

	public UUID getOverriddenAlert() {
		return overriddenAlert;
	}
}
