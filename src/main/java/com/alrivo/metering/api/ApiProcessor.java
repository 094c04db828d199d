/*
 * Serves the metering API: each public method checks the caller's access with verifySecurity,
 * reads entities through the protected getDb* lookups on the shared MeteringDb, and turns them
 * into response DTOs. The put methods parse Jackson payloads, validate them and save entities
 * back. Lookups report "nothing found" by throwing NoSuchElementException through
 * exceptionNoSuchElement; callers either let that propagate or catch it to turn missing data into
 * empty lists or zero totals. Configs.isSmsProduct() splits the API: some endpoints serve only the
 * SMS product, some only the other product, and some branch between the two. Usage reports merge
 * UsageSummary rows and break totals down from UsageCumulative rows for each billing cycle.
 */
package com.alrivo.metering.api;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.alrivo.classloading.ModuleClassLoader;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.kafka.KafkaException;
import com.alrivo.kafka.KafkaUtilsIntf;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.metering.api.dto.AdapterDto;
import com.alrivo.metering.api.dto.AdapterRateDto;
import com.alrivo.metering.api.dto.AdapterRateReqDto;
import com.alrivo.metering.api.dto.ApiBaseDto;
import com.alrivo.metering.api.dto.ApplicationDto;
import com.alrivo.metering.api.dto.BillingCycleDto;
import com.alrivo.metering.api.dto.ComponentDto;
import com.alrivo.metering.api.dto.ConfigKafkaDto;
import com.alrivo.metering.api.dto.ConsumptionAggregatedDto;
import com.alrivo.metering.api.dto.ConsumptionComponentDto;
import com.alrivo.metering.api.dto.ConsumptionDrilledDto;
import com.alrivo.metering.api.dto.CreditAppliedDto;
import com.alrivo.metering.api.dto.CreditAwardDto;
import com.alrivo.metering.api.dto.CreditAwardReqDto;
import com.alrivo.metering.api.dto.CreditDepletionDto;
import com.alrivo.metering.api.dto.CreditUtilizationDto;
import com.alrivo.metering.api.dto.CreditsDto;
import com.alrivo.metering.api.dto.FeatureRateDto;
import com.alrivo.metering.api.dto.ItemRateDto;
import com.alrivo.metering.api.dto.MeteringCycleDto;
import com.alrivo.metering.api.dto.ProjectDto;
import com.alrivo.metering.api.dto.SmsRateDto;
import com.alrivo.metering.api.dto.SmsRateReqDto;
import com.alrivo.metering.api.dto.StorageRateDto;
import com.alrivo.metering.api.dto.UsageItemDto;
import com.alrivo.metering.api.dto.UsageSmsCycleDto;
import com.alrivo.metering.api.dto.UsageSmsProjectDto;
import com.alrivo.metering.api.dto.UsageStrmAppDto;
import com.alrivo.metering.api.dto.UsageStrmCycleDto;
import com.alrivo.metering.api.dto.UsageSummaryDto;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.Constants;
import com.alrivo.metering.common.EnumTypes;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.Adapter;
import com.alrivo.metering.persistence.dao.AdapterRate;
import com.alrivo.metering.persistence.dao.Application;
import com.alrivo.metering.persistence.dao.BillingCycle;
import com.alrivo.metering.persistence.dao.BillingTier;
import com.alrivo.metering.persistence.dao.Component;
import com.alrivo.metering.persistence.dao.ConsumptionCumulative;
import com.alrivo.metering.persistence.dao.ConsumptionIncremental;
import com.alrivo.metering.persistence.dao.CreditAllocation;
import com.alrivo.metering.persistence.dao.CreditConsumption;
import com.alrivo.metering.persistence.dao.CreditUsage;
import com.alrivo.metering.persistence.dao.MeteringCycle;
import com.alrivo.metering.persistence.dao.PropertyValue;
import com.alrivo.metering.persistence.dao.SmsRate;
import com.alrivo.metering.persistence.dao.UsageCumulative;
import com.alrivo.metering.persistence.dao.UsageSummary;
import com.alrivo.runtime.KafkaStreamUtils;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.segmentation.FeatureState;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps no state between calls apart from the logger and the database handle taken at
 * construction. Every public endpoint either throws or returns a fully built DTO.
 */
public class ApiProcessor
{
	/**
	 * Used only to warn when a name lookup matches more than one project, application or
	 * component.
	 */
	private static final Logger logger = LogManager.getLogger(ApiProcessor.class);

	/**
	 * Shared handle for every query, find and save below; it is fetched once in the constructor.
	 */
	private final MeteringDb meteringDb;

	/**
	 * Access levels for verifySecurity. SAASADMIN is the strictest, ADMIN also accepts SaaS
	 * admins, USER also accepts a per-object read permission, and ALL needs only a valid
	 * authenticated user.
	 */
	public enum AccessType {SAASADMIN, ADMIN, USER, ALL}


	public ApiProcessor()
	{
		// Obtains the shared database accessor once, so every method of this instance works on the
		// same MeteringDb.
		meteringDb = MeteringDb.get();
	}


	/**
	 * Throws com.alrivo.exception.SecurityException when the check fails and returns normally when
	 * it passes. objectId is only read for USER access and may be null for the other levels.
	 */
	protected void verifySecurity(AccessType accessType, UUID objectId, AuthToken token)
	{
		try {
			// Runs before the switch, so even ALL access rejects a call that has no token.
			if (token == null)
				throw new com.alrivo.exception.SecurityException("Unauthorized access: No valid token passed.");

			// Resolves the token to its user; a null result means the token does not map to
			// anyone, and that is rejected for every access type.
			MetaInfo.User user = WASecurityManager.get().getAuthenticatedUser(token);
			if (user == null)
				throw new com.alrivo.exception.SecurityException("Unauthorized access: No valid user in token.");

			List<MetaInfo.Role> roles = user.getRoles();
			boolean userIsSaasAdmin = false;
			boolean userIsAdmin = false;
			// Scans every role and matches the two global role names without regard to case. A
			// user holding both roles sets both flags, so either flag alone is enough for the
			// ADMIN check.
			for (MetaInfo.Role role : roles) {
				if (role.getRole().equalsIgnoreCase("Global:saasadmin")) {
					userIsSaasAdmin = true;
				} else if (role.getRole().equalsIgnoreCase("Global:admin")) {
					userIsAdmin = true;
				}
			}

			// Each case either falls through to break (access granted) or throws. No case returns
			// early, so the MDR catch below covers the permission lookup too.
			switch (accessType) {
				case SAASADMIN:
					// no unauthenticated access. SaaSAdmin role required
					if (!userIsSaasAdmin)
						throw new com.alrivo.exception.SecurityException("Unauthorized access: User does not have SaasAdmin role privilege.");
					break;

				case ADMIN:
					// no unauthenticated access. Admin role required
					if (!userIsAdmin && !userIsSaasAdmin)
						throw new com.alrivo.exception.SecurityException("Unauthorized access: User does not have Admin role privilege.");
					break;

				case USER:
					// Global admins and SaaS admins bypass the per-object check. An ordinary user
					// needs a non-null objectId and read permission on it; a null objectId is
					// always rejected for such users.
					if (userIsAdmin || userIsSaasAdmin)
						break;	// authenticated Admin (or SaaSAdmin) has access

					// authenticated user must check for permission to access this UUID
					if (objectId == null || !PermissionUtility.checkPermission(objectId, ObjectPermission.Action.read, token, false))
						throw new com.alrivo.exception.SecurityException("Unauthorized access: User does not have access to the object.");
					break;

				// "Open" here still means authenticated: the token and user checks above have
				// already run.
				case ALL:
					// open access
					break;
			}

		} catch (MetaDataRepositoryException e) {
			// Any repository failure during the security lookups becomes a SecurityException, so
			// callers see an access failure rather than a repository error.
			throw new com.alrivo.exception.SecurityException("Unable to access MDR to obtain security data.");
		}
	}


	/**
	 * Looks up the property row by its name as the primary key. exceptionNoSuchElement always
	 * throws, so the return line is reached only when the row exists.
	 */
	protected String getDbPropertyValue(String prop)
	{
		PropertyValue propVal = meteringDb.findObject(PropertyValue.class, prop);
		if (propVal == null)
			exceptionNoSuchElement("Value for property: " + prop + " not found.");
		return propVal.value;
	}


	protected List<Application> getDbProjects()
	{
		// Lists every project except the built-in default project, ordered by appId. The default
		// project is still reachable by id through getDbProject.
		String query = "SELECT a FROM Application a WHERE a.appType = :appType AND "
					+ "  a.appId != :projectId ORDER BY a.appId";
		Map<String, Object> params = new HashMap<>();
		params.put("appType", EnumTypes.AppType.Project);
		params.put("projectId", Constants.ProjectId_DefaultProject);

		List<Application> projects = (List<Application>) meteringDb.runQuery(query, params);
		if (projects.isEmpty())
			exceptionNoSuchElement("No project found.");
		return projects;
	}


	/**
	 * Rejects ids that belong to non-project applications as well as ids with no row, so both
	 * cases give the same not-found error.
	 */
	protected Application getDbProject(UUID projectId)
	{
		Application project = meteringDb.findObject(Application.class, projectId);
		if (project == null || project.appType != EnumTypes.AppType.Project)
			exceptionNoSuchElement("Project with id: " + projectId + " not found.");
		return project;
	}


	/**
	 * Accepts either a UUID string or a project name. Any exception from the UUID path starts the
	 * name search: a malformed UUID, and also a well-formed UUID that is missing or is not a
	 * project.
	 */
	protected Application getDbProject(String projectId)
	{
		Application project = null;
		try {
			// A name that does not parse as a UUID throws from the constructor and is handled by
			// the name search in the catch block.
			project = getDbProject(new UUID(projectId));

		} catch (Exception e) {
			// search by name
			String query = "SELECT a FROM Application a WHERE a.appType = :appType AND "
						+ "  UPPER(a.appName) = UPPER(:projectName) ";
			Map<String, Object> params = new HashMap<>();
			params.put("appType", EnumTypes.AppType.Project);
			params.put("projectName", projectId);

			List<Application> projects = (List<Application>) meteringDb.runQuery(query, params);
			if (projects.isEmpty())
				exceptionNoSuchElement("Project with id/name: " + projectId + " not found.");
			// On duplicate names the list is sorted by appId in descending order, so the project
			// with the greatest appId wins. For example, ids 1 and 3 named alike give 3.
			if (projects.size() > 1) {
				logger.warn("More than one project with name: {} found.", projectId);
				projects.sort((a1, a2) -> (a2.appId.compareTo(a1.appId)));
			}
			project = projects.get(0);
		}
		return project;
	}


	protected List<Application> getDbApplications()
	{
		// Everything whose appType is not Project counts as an application, ordered by name.
		String query = "SELECT a FROM Application a WHERE a.appType != :appType ORDER BY a.appName";
		Map<String, Object> params = new HashMap<>();
		params.put("appType", EnumTypes.AppType.Project);

		List<Application> applications = (List<Application>) meteringDb.runQuery(query, params);
		if (applications.isEmpty())
			exceptionNoSuchElement("No application found.");
		return applications;
	}


	/**
	 * Mirror of getDbProject(UUID): a project id passed here is reported as not found.
	 */
	protected Application getDbApplication(UUID appId)
	{
		Application app = meteringDb.findObject(Application.class, appId);
		if (app == null || app.appType == EnumTypes.AppType.Project)
			exceptionNoSuchElement("Application with id: " + appId + " not found.");
		return app;
	}


	/**
	 * Same fallback as getDbProject(String): any failure on the UUID path, including "not found",
	 * leads to a case-insensitive name search, and duplicates resolve to the greatest appId.
	 */
	protected Application getDbApplication(String appId)
	{
		Application app = null;
		try {
			app = getDbApplication(new UUID(appId));

		} catch (Exception e) {
			// search by name
			String query = "SELECT a FROM Application a WHERE a.appType != :appType AND "
					+ "  UPPER(a.appName) = UPPER(:appName) ";
			Map<String, Object> params = new HashMap<>();
			params.put("appType", EnumTypes.AppType.Project);
			params.put("appName", appId);

			List<Application> apps = (List<Application>) meteringDb.runQuery(query, params);
			if (apps.isEmpty())
				exceptionNoSuchElement("Application with id/name: " + appId + " not found.");
			if (apps.size() > 1) {
				logger.warn("More than one application with name: {} found.", appId);
				apps.sort((a1, a2) -> (a2.appId.compareTo(a1.appId)));
			}
			app = apps.get(0);
		}
		return app;
	}


	/**
	 * Looks the adapter up by its integer primary key; the API exposes this key as the item id.
	 */
	protected Adapter getDbAdapter(int adapterId)
	{
		Adapter adapter = meteringDb.findObject(Adapter.class, adapterId);
		if (adapter == null)
			exceptionNoSuchElement("Adapter with id: " + adapterId + " not found.");
		return adapter;
	}


	/**
	 * Name resolution is left to MeteringDb.getAdapterByName; only a null result is treated as not
	 * found here.
	 */
	protected Adapter getDbAdapter(String adapterName)
	{
		Adapter adapter = meteringDb.getAdapterByName(adapterName);
		if (adapter == null)
			exceptionNoSuchElement("Adapter with name: " + adapterName + " not found.");
		return adapter;
	}


	protected List<Adapter> getDbAdapters(EnumTypes.ItemType type)
	{
		// Filters through the adapter's componentType, for example Feature or PersistentStream,
		// ordered by adapterId.
		String query = "SELECT a FROM Adapter a WHERE a.componentType.type = :type ORDER BY a.adapterId ";
		Map<String, Object> params = new HashMap<>();
		params.put("type", type);

		List<Adapter> adapters = (List<Adapter>) meteringDb.runQuery(query, params);
		if (adapters.isEmpty())
			exceptionNoSuchElement("Adapter with type: " + type.toString() + " not found.");
		return adapters;
	}


	protected List<Adapter> getDbAdapters(EnumTypes.AppType type)
	{
		// Same lookup keyed by the adapter's appType; an empty result throws rather than returning
		// an empty list.
		String query = "SELECT a FROM Adapter a WHERE a.appType = :type ORDER BY a.adapterId ";
		Map<String, Object> params = new HashMap<>();
		params.put("type", type);

		List<Adapter> adapters = (List<Adapter>) meteringDb.runQuery(query, params);
		if (adapters.isEmpty())
			exceptionNoSuchElement("Adapter with app type: " + type.toString() + " not found.");
		return adapters;
	}


	/**
	 * Requires both the app type and the consumption unit of the component type to match.
	 * getAdapters uses this to pick Events and Storage adapters separately.
	 */
	protected List<Adapter> getDbAdapters(EnumTypes.AppType appType, EnumTypes.ConsumptionUnit unitType)
	{
		String query = "SELECT a FROM Adapter a WHERE a.appType = :appType AND "
					+ "  a.componentType.unit = :unitType ORDER BY a.adapterId ";
		Map<String, Object> params = new HashMap<>();
		params.put("appType", appType);
		params.put("unitType", unitType);

		List<Adapter> adapters = (List<Adapter>) meteringDb.runQuery(query, params);
		if (adapters.isEmpty())
			exceptionNoSuchElement("Adapter with app type: " + appType.toString() + ", unit type: " + unitType.toString() + " not found.");
		return adapters;
	}


    protected List<Adapter> getDbUsedAdapters()
    {
        // Finds adapters referenced by at least one component that is not tombstoned; DISTINCT
        // makes an adapter shared by many components appear once.
        String query = "SELECT DISTINCT(c.adapter) FROM Component c WHERE c.tombstone = :tombstone ORDER BY c.adapter.adapterId ";
        Map<String, Object> params = new HashMap<>();
        params.put("tombstone", false);
        List<Adapter> adapters = (List<Adapter>) meteringDb.runQuery(query, params);
        if (adapters.isEmpty())
            exceptionNoSuchElement("No used adapter found.");
        return adapters;
    }


	protected Component getDbComponent(UUID componentId)
	{
		Component component = meteringDb.findObject(Component.class, componentId);
		if (component == null)
			exceptionNoSuchElement("Component with id: " + componentId + " not found.");
		return component;
	}


	/**
	 * Same id-or-name resolution as the project and application variants, except that the name
	 * search spans all components, tombstoned ones included.
	 */
	protected Component getDbComponent(String componentId)
	{
		Component component = null;
		try {
			component = getDbComponent(new UUID(componentId));

		} catch (Exception e) {
			// search by name
			String query = "SELECT c FROM Component c WHERE UPPER(c.componentName) = UPPER(:componentName) ";
			Map<String, Object> params = new HashMap<>();
			params.put("componentName", componentId);

			List<Component> components = (List<Component>) meteringDb.runQuery(query, params);
			if (components.isEmpty())
				exceptionNoSuchElement("Component with id/name: " + componentId + " not found.");
			if (components.size() > 1) {
				logger.warn("More than one component with name: {} found.", componentId);
				components.sort((c1, c2) -> (c2.componentId.compareTo(c1.componentId)));
			}
			component = components.get(0);
		}
		return component;
	}


	protected List<Component> getDbComponents()
	{
		String query = "SELECT c FROM Component c ORDER BY c.application.appName, c.adapter.adapterId, c.componentName ";

		// A null parameter map is passed because this query has no named parameters.
		List<Component> components = (List<Component>) meteringDb.runQuery(query, null);
		if (components.isEmpty())
			exceptionNoSuchElement("No component found.");
		return components;
	}


	protected List<Component> getDbActiveComponents()
	{
		// Same ordering as getDbComponents, but rows with the tombstone flag set are excluded.
		String query = "SELECT c FROM Component c WHERE c.tombstone = :tombstone ORDER BY c.application.appName, c.adapter.adapterId, c.componentName ";
		Map<String, Object> params = new HashMap<>();
		params.put("tombstone", false);

		List<Component> components = (List<Component>) meteringDb.runQuery(query, params);
		if (components.isEmpty())
			exceptionNoSuchElement("No component found.");
		return components;
	}


	protected List<AdapterRate> getDbAdapterRates()
	{
		// NonTiered rows are excluded and the rest are returned in tier order, so the list holds
		// only tiered rates.
		String query = "SELECT r FROM AdapterRate r WHERE r.tier != :tier ORDER BY r.tier ";
		Map<String, Object> params = new HashMap<>();
		params.put("tier", EnumTypes.AdapterTier.NonTiered);

		List<AdapterRate> adapterRates = (List<AdapterRate>) meteringDb.runQuery(query, params);
		if (adapterRates.isEmpty())
			exceptionNoSuchElement("No adapter rate data found.");
		return adapterRates;
	}


	protected SmsRate getDbSmsRate()
	{
		// Reads the SmsRate row with primary key 1; no other row is ever read here.
		SmsRate smsRate = meteringDb.findObject(SmsRate.class, 1);
		if (smsRate == null)
			exceptionNoSuchElement("No SMS rate data found.");
		return smsRate;
	}


	protected List<BillingCycle> getDbBillingCycles()
	{
		// Only ids above zero are listed. putBillingCycles rejects ids at or below zero, so these
		// are the cycles the API can create.
		String query = "SELECT c FROM BillingCycle c WHERE c.billingId > 0 ORDER BY c.billingId ";
		List<BillingCycle> billingCycles = (List<BillingCycle>) meteringDb.runQuery(query, null);
		if (billingCycles.isEmpty())
			exceptionNoSuchElement("No billing cycle found.");
		return billingCycles;
	}


	protected BillingCycle getDbBillingCycle(long billingId)
	{
		BillingCycle billingCycle = meteringDb.findObject(BillingCycle.class, billingId);
		if (billingCycle == null)
			exceptionNoSuchElement("Billing cycle with id: " + billingId + " not found.");
		return billingCycle;
	}


	/**
	 * currentTime must be in the same unit as the stored cycle bounds; getCurrentUsage passes
	 * epoch milliseconds.
	 */
	protected BillingCycle getDbCurrentBillingCycle(long currentTime)
	{
		// A cycle contains the time when startTime <= time < endTime, so at an exact boundary the
		// later cycle wins. If several match, the one ending latest, then starting latest, is
		// returned.
		String query = "SELECT c FROM BillingCycle c WHERE c.startTime <= :currentTime1 AND " +
				"  c.endTime > :currentTime2 ORDER BY c.endTime desc, c.startTime desc";
		Map<String, Object> params = new HashMap<>();
		// The same value is bound under two names because the query uses two separate
		// placeholders.
		params.put("currentTime1", currentTime);
		params.put("currentTime2", currentTime);

		List<BillingCycle> billingCycle = (List<BillingCycle>) meteringDb.runQuery(query, params);
		if (billingCycle.isEmpty())
			exceptionNoSuchElement("Billing cycle not found for current time: " + currentTime);
		return billingCycle.get(0);
	}


	protected List<MeteringCycle> getDbMeteringCycles(long billingId)
	{
		String query = "SELECT c FROM MeteringCycle c WHERE c.billingCycle.billingId = :billingId ORDER BY c.meteringId ";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);

		List<MeteringCycle> meteringCycles = (List<MeteringCycle>) meteringDb.runQuery(query, params);
		// Drops cycles that are not closed. The loop runs backwards so that removing an element
		// does not shift the indexes still to be visited.
		for (int i = meteringCycles.size() - 1; i >= 0; i --) {
			if ( ! meteringCycles.get(i).isClosed())
				meteringCycles.remove(i);
		}

		// The emptiness check runs after filtering, so a billing cycle whose metering cycles are
		// all still open is reported as not found.
		if (meteringCycles.isEmpty())
			exceptionNoSuchElement("Metering cycle for billingId: " + billingId + " not found.");
		return meteringCycles;
	}


	protected MeteringCycle getDbMeteringCycle(long meteringId)
	{
		MeteringCycle meteringCycle = meteringDb.findObject(MeteringCycle.class, meteringId);
		if (meteringCycle == null)
			exceptionNoSuchElement("Metering cycle with id: " + meteringId + " not found.");
		return meteringCycle;
	}


	protected List<UsageSummary> getDbUsageSummaries()
	{
		// Every summary row across all cycles and applications; the two summary endpoints merge
		// them per cycle.
		String query = "SELECT u FROM UsageSummary u ORDER BY u.summaryId ";
		List<UsageSummary> usageSummaries = (List<UsageSummary>) meteringDb.runQuery(query, null);
		if (usageSummaries.isEmpty())
			exceptionNoSuchElement("No usage summary data found.");
		return usageSummaries;
	}


	protected List<UsageSummary> getDbUsageSummaries(long billingId)
	{
		// Several rows per cycle are expected, typically one per application or project.
		String query = "SELECT u FROM UsageSummary u WHERE u.billingCycle.billingId = :billingId ORDER BY u.summaryId ";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);

		List<UsageSummary> usageSummaries = (List<UsageSummary>) meteringDb.runQuery(query, params);
		if (usageSummaries.isEmpty())
			exceptionNoSuchElement("Usage summary for billingId: " + billingId + " not found.");
		return usageSummaries;
	}


	protected List<UsageSummary> getDbUsageSummaries(UUID appId)
	{
		// The appId may be a project or an application id; the caller decides which kind it
		// resolved.
		String query = "SELECT u FROM UsageSummary u WHERE u.application.appId = :appId ORDER BY u.summaryId ";
		Map<String, Object> params = new HashMap<>();
		params.put("appId", appId);

		List<UsageSummary> usageSummaries = (List<UsageSummary>) meteringDb.runQuery(query, params);
		if (usageSummaries.isEmpty())
			exceptionNoSuchElement("Usage summary for projectId/appId: " + appId + " not found.");
		return usageSummaries;
	}


	/**
	 * Returns only the first match, with no ordering; the query expects at most one summary per
	 * cycle and application.
	 */
	protected UsageSummary getDbUsageSummary(long billingId, UUID appId)
	{
		String query = "SELECT u FROM UsageSummary u WHERE u.billingCycle.billingId = :billingId AND "
					+ "  u.application.appId = :appId ";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("appId", appId);

		List<UsageSummary> usageSummaries = (List<UsageSummary>) meteringDb.runQuery(query, params);
		if (usageSummaries.isEmpty())
			exceptionNoSuchElement("Usage summary for billingId: " + billingId + ", projectId/appId: " + appId + " not found.");
		return usageSummaries.get(0);	// get only 1
	}


	protected List<UsageCumulative> getDbUsageCumulatives(long billingId)
	{
		// Ordered by application name and then adapter id, so each application's rows are
		// adjacent.
		String query = "SELECT u FROM UsageCumulative u WHERE u.billingCycle.billingId = :billingId ORDER BY u.application.appName, u.adapter.adapterId";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);

		List<UsageCumulative> usageCumulatives = (List<UsageCumulative>) meteringDb.runQuery(query, params);
		if (usageCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative usage for billingId: " + billingId + " not found.");
		return usageCumulatives;
	}


	protected List<UsageCumulative> getDbUsageCumulatives(long billingId, int adapterId)
	{
		// One adapter in one cycle across all applications; getAggregatedConsumption adds these
		// rows into a single total.
		String query = "SELECT u FROM UsageCumulative u WHERE u.billingCycle.billingId = :billingId AND "
					+ "  u.adapter.adapterId = :adapterId ORDER BY u.application.appName";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("adapterId", adapterId);

		List<UsageCumulative> usageCumulatives = (List<UsageCumulative>) meteringDb.runQuery(query, params);
		if (usageCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative usage for billingId: " + billingId + ", adapterId: " + adapterId + " not found.");
		return usageCumulatives;
	}


	protected List<UsageCumulative> getDbUsageCumulatives(long billingId, UUID appId)
	{
		// Used by the breakdown helpers for each application or project; a NoSuchElementException
		// here is caught there and yields zero totals.
		String query = "SELECT u FROM UsageCumulative u WHERE u.billingCycle.billingId = :billingId AND "
					+ "  u.application.appId = :appId ORDER BY u.adapter.adapterId";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("appId", appId);

		List<UsageCumulative> usageCumulatives = (List<UsageCumulative>) meteringDb.runQuery(query, params);
		if (usageCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative usage for billingId: " + billingId + ", projectId/appId: " + appId + " not found.");
		return usageCumulatives;
	}


	/**
	 * Narrowest filter: cycle, adapter and application together. The ORDER BY on adapterId has no
	 * effect here because the adapter is fixed.
	 */
	protected List<UsageCumulative> getDbUsageCumulatives(long billingId, int adapterId, UUID appId)
	{
		String query = "SELECT u FROM UsageCumulative u WHERE u.billingCycle.billingId = :billingId AND "
					+ "  u.adapter.adapterId = :adapterId AND "
					+ "  u.application.appId = :appId ORDER BY u.adapter.adapterId";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("adapterId", adapterId);
		params.put("appId", appId);

		List<UsageCumulative> usageCumulatives = (List<UsageCumulative>) meteringDb.runQuery(query, params);
		if (usageCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative usage for billingId: " + billingId + ", adapterId: " + adapterId + ", projectId/appId: " + appId + " not found.");
		return usageCumulatives;
	}


	protected List<ConsumptionCumulative> getDbConsumptionCumulatives(long billingId, int adapterId)
	{
		// Component totals for one adapter in one cycle, grouped by application name and then
		// component name.
		String query = "SELECT c FROM ConsumptionCumulative c WHERE c.billingCycle.billingId = :billingId AND "
					+ "  c.component.adapter.adapterId = :adapterId ORDER BY c.component.application.appName, c.component.componentName";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("adapterId", adapterId);

		List<ConsumptionCumulative> consumpCumulatives = (List<ConsumptionCumulative>) meteringDb.runQuery(query, params);
		if (consumpCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative consumption for billingId: " + billingId + ", adapterId: " + adapterId + " not found.");
		return consumpCumulatives;
	}


	/**
	 * Adds the application filter to the query above, so only that application's components are
	 * listed.
	 */
	protected List<ConsumptionCumulative> getDbConsumptionCumulatives(long billingId, int adapterId, UUID appId)
	{
		String query = "SELECT c FROM ConsumptionCumulative c WHERE c.billingCycle.billingId = :billingId AND "
					+ "  c.component.adapter.adapterId = :adapterId AND "
					+ "  c.component.application.appId = :appId ORDER BY c.component.componentName";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("adapterId", adapterId);
		params.put("appId", appId);

		List<ConsumptionCumulative> consumpCumulatives = (List<ConsumptionCumulative>) meteringDb.runQuery(query, params);
		if (consumpCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative consumption for billingId: " + billingId + ", adapterId: " + adapterId + ", projectId/appId: " + appId + " not found.");
		return consumpCumulatives;
	}


	/**
	 * Takes the first row; one cumulative consumption row per component and cycle is expected.
	 */
	protected ConsumptionCumulative getDbConsumptionCumulative(long billingId, UUID componentId)
	{
		String query = "SELECT c FROM ConsumptionCumulative c WHERE c.billingCycle.billingId = :billingId AND "
					+ "  c.component.componentId = :componentId";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("componentId", componentId);

		List<ConsumptionCumulative> consumpCumulatives = (List<ConsumptionCumulative>) meteringDb.runQuery(query, params);
		if (consumpCumulatives.isEmpty())
			exceptionNoSuchElement("Cumulative consumption for billingId: " + billingId + ", componentId: " + componentId + " not found.");
		return consumpCumulatives.get(0);
	}


	protected List<ConsumptionIncremental> getDbConsumptionIncrementals(long billingId, UUID componentId)
	{
		// Joins through the metering cycle to its billing cycle, so the rows are the component's
		// per-metering-cycle increments in metering order.
		String query = "SELECT c FROM ConsumptionIncremental c WHERE c.meteringCycle.billingCycle.billingId = :billingId AND "
					+ "  c.component.componentId = :componentId ORDER BY c.meteringCycle.meteringId";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("componentId", componentId);

		List<ConsumptionIncremental> consumpIncrs = (List<ConsumptionIncremental>) meteringDb.runQuery(query, params);
		if (consumpIncrs.isEmpty())
			exceptionNoSuchElement("Incremental consumption for billingId: " + billingId + ", componentId: " + componentId + " not found.");
		return consumpIncrs;
	}


	/**
	 * Primary-key lookup; the two credit kinds live in separate tables with separate id spaces.
	 */
	protected CreditUsage getDbUsageCredit(long creditId)
	{
		CreditUsage creditUsage = meteringDb.findObject(CreditUsage.class, creditId);
		if (creditUsage == null)
			exceptionNoSuchElement("Usage credit with id: " + creditId + " not found.");
		return creditUsage;
	}


	protected CreditConsumption getDbConsumptionCredit(long creditId)
	{
		CreditConsumption creditConsump = meteringDb.findObject(CreditConsumption.class, creditId);
		if (creditConsump == null)
			exceptionNoSuchElement("Consumption credit with id: " + creditId + " not found.");
		return creditConsump;
	}


	/**
	 * With remain set, only credits with a balance above zero are returned, ordered by credit id.
	 */
	protected List<CreditUsage> getDbUsageCredits(UUID projectId, boolean remain)
	{
		String query;
		if (remain) {
			query = "SELECT c FROM CreditUsage c WHERE c.project.appId = :projectId AND "
					+ "  c.creditRemain > 0.0 ORDER BY c.usageCreditId ";
		} else {
			query = "SELECT c FROM CreditUsage c WHERE c.project.appId = :projectId ORDER BY c.usageCreditId ";
		}
		Map<String, Object> params = new HashMap<>();
		params.put("projectId", projectId);

		@SuppressWarnings("unchecked")
		List<CreditUsage> creditUsages = (List<CreditUsage>) meteringDb.runQuery(query, params);
		// The project id is left out of the message for the default project, because callers
		// outside the SMS product never name a project.
		if (creditUsages.isEmpty())
			exceptionNoSuchElement("Usage credit"
						+ (projectId.equals(Constants.ProjectId_DefaultProject) ? "" : " for projectId: " + projectId)
						+ " not found.");
		return creditUsages;
	}


	/**
	 * Same remain filter as usage credits, but ordered by adapter first, since each consumption
	 * credit is tied to one adapter.
	 */
	protected List<CreditConsumption> getDbConsumptionCredits(UUID projectId, boolean remain)
	{
		String query;
		if (remain) {
			query = "SELECT c FROM CreditConsumption c WHERE c.project.appId = :projectId AND "
					+ "  c.creditRemain > 0.0 ORDER BY c.adapter.adapterId, c.consumpCreditId ";
		} else {
			query = "SELECT c FROM CreditConsumption c WHERE c.project.appId = :projectId ORDER BY c.adapter.adapterId, c.consumpCreditId ";
		}
		Map<String, Object> params = new HashMap<>();
		params.put("projectId", projectId);

		@SuppressWarnings("unchecked")
		List<CreditConsumption> creditConsumps = (List<CreditConsumption>) meteringDb.runQuery(query, params);
		if (creditConsumps.isEmpty())
			exceptionNoSuchElement("Consumption credit"
					+ (projectId.equals(Constants.ProjectId_DefaultProject) ? "" : " for projectId: " + projectId)
					+ " not found.");
		return creditConsumps;
	}


	protected List<CreditAllocation> getDbUsageCreditAllocations(long creditId)
	{
		// Allocations can point at either credit kind; the IS NOT NULL guard keeps only those
		// drawn from a usage credit.
		String query = "SELECT a FROM CreditAllocation a WHERE a.creditUsage IS NOT NULL AND "
					+ "  a.creditUsage.usageCreditId = :creditId ORDER BY a.allocationId ";
		Map<String, Object> params = new HashMap<>();
		params.put("creditId", creditId);

		List<CreditAllocation> creditAllocs = (List<CreditAllocation>) meteringDb.runQuery(query, params);
		if (creditAllocs.isEmpty())
			exceptionNoSuchElement("Usage credit allocation for creditId: " + creditId + " not found.");
		return creditAllocs;
	}


	protected List<CreditAllocation> getDbConsumptionCreditAllocations(long creditId)
	{
		// Counterpart of the usage variant: only allocations drawn from a consumption credit are
		// kept.
		String query = "SELECT a FROM CreditAllocation a WHERE a.creditConsump IS NOT NULL AND "
					+ "  a.creditConsump.consumpCreditId = :creditId ORDER BY a.allocationId ";
		Map<String, Object> params = new HashMap<>();
		params.put("creditId", creditId);

		List<CreditAllocation> creditAllocs = (List<CreditAllocation>) meteringDb.runQuery(query, params);
		if (creditAllocs.isEmpty())
			exceptionNoSuchElement("Consumption credit allocation for creditId: " + creditId + " not found.");
		return creditAllocs;
	}


	protected List<CreditAllocation> getDbCreditAllocations(long billingId, UUID projectId)
	{
		// Finds allocations through the incremental usage they were applied to: that increment's
		// metering cycle gives the billing cycle, and its application gives the project.
		String query = "SELECT a FROM CreditAllocation a WHERE a.usageIncr.meteringCycle.billingCycle.billingId = :billingId AND "
					+ "  a.usageIncr.application.project.appId = :projectId ORDER BY a.allocationId ";
		Map<String, Object> params = new HashMap<>();
		params.put("billingId", billingId);
		params.put("projectId", projectId);

		List<CreditAllocation> creditAllocs = (List<CreditAllocation>) meteringDb.runQuery(query, params);
		if (creditAllocs.isEmpty())
			exceptionNoSuchElement("Credit allocation for billingId: " + billingId
										+ (projectId.equals(Constants.ProjectId_DefaultProject) ? "" : ", projectId: " + projectId)
										+ " not found.");
		return creditAllocs;
	}


	/**
	 * Declared to return Object but always throws, so the code after a call runs only when the
	 * guarding condition was false. The helpers below follow the same pattern.
	 */
	public Object exceptionUnsupportedOperation()
	{
		throw new UnsupportedOperationException("Unsupported API.");
	}


	/**
	 * The standard not-found signal used across this class; several callers catch
	 * NoSuchElementException on purpose to treat absent data as empty.
	 */
	public Object exceptionNoSuchElement(String cause)
	{
		throw new NoSuchElementException(cause);
	}


	public Object exceptionIllegalArgument(String cause)
	{
		throw new IllegalArgumentException(cause);
	}


	/**
	 * Prefixes the cause so that every payload error carries the same lead-in text.
	 */
	public Object exceptionInvalidPayload(String cause)
	{
		throw new IllegalArgumentException("Invalid Json Payload. " + cause);
	}


	/**
	 * Puts the offending cycle id in the message; the id may be null when the payload omitted it.
	 */
	public Object exceptionInvalidBillingCycle(Long id, String cause)
	{
		throw new IllegalArgumentException("Billing cycle id: " + id + ". " + cause);
	}


	/**
	 * Raised when a save returns null, as opposed to bad input or missing data.
	 */
	public Object exceptionGenericError(String cause)
	{
		throw new MeteringException(cause);
	}


	/**
	 * Whitespace-only strings count as empty, so "  " is treated the same as null.
	 */
	public boolean isNullOrEmpty(String val)
	{
		return val == null || val.trim().isEmpty();
	}


	/**
	 * SMS product: a project name or id is required, and a blank value throws
	 * UnsupportedOperationException. Otherwise: the value must be blank, and the default project
	 * is returned, while any given value throws. The result is never null.
	 */
	public Application resolveProject(String projectId)
	{
		Application project = null;
		if (Configs.isSmsProduct()) {
			if (isNullOrEmpty(projectId)) {
				exceptionUnsupportedOperation();
			} else {
				project = getDbProject(projectId);
			}
		} else {
			if (isNullOrEmpty(projectId)) {
				project = getDbProject(Constants.ProjectId_DefaultProject);
			} else {
				exceptionUnsupportedOperation();
			}
		}
		return project;
	}


	public ApiBaseDto getApiBaseMessage(String[] endpoints, AuthToken token)
	{
		// ALL still requires a valid authenticated user.
		verifySecurity(AccessType.ALL, null, token);

		ApiBaseDto apiBaseDto = new ApiBaseDto();
		apiBaseDto.endpoints = endpoints;
		return apiBaseDto;
	}


	/**
	 * MetaDataRepositoryException can only come from the feature-state lookup, since
	 * verifySecurity converts its own repository errors.
	 */
	public List<FeatureRateDto> getFeatureRates(AuthToken token)
			throws MetaDataRepositoryException
	{
		verifySecurity(AccessType.ALL, null, token);	// any authenticated

		// Features are not offered in the SMS product, so the call is refused before any lookup.
		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		List<Adapter> features = getDbAdapters(EnumTypes.ItemType.Feature);
		Map<String, FeatureState> featureStates = SegmentationHelper.getFeatureStates();
		List<FeatureRateDto> dtoFeatureRates = new ArrayList<>();
		for (Adapter feature : features) {
			String subscription = null;
			// Feature states are keyed by upper-cased adapter name, with "*" as a fallback for
			// features that have no entry of their own.
			FeatureState state = featureStates.get(feature.adapterName.toUpperCase());
			if (state == null)
				state = featureStates.get("*");
			// When neither key has a state, subscription stays null and the DTO is built without a
			// subscription label.
			if (state != null) {
				switch (state) {
					case DEFAULT:
						subscription = "Included";
						break;
					case NOTAPPLICABLE:
						subscription = "Not Available";
						break;
					case ADDON_ENABLED:
						subscription = "Subscribed";
						break;
					case ADDON_DISABLED:
						subscription = "Not Subscribed";
						break;
				}
			}
			FeatureRateDto dtoFeatureRate = new FeatureRateDto(feature, subscription);
			dtoFeatureRates.add(dtoFeatureRate);
		}
		return dtoFeatureRates;
	}


	public List<StorageRateDto> getStorageRates(AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		List<Adapter> adapters = new ArrayList<>();
		// Both storage types must have at least one adapter: getDbAdapters throws when empty, so a
		// missing type fails the whole call rather than giving a partial list.
		adapters.addAll(getDbAdapters(EnumTypes.ItemType.PersistentStream));
		adapters.addAll(getDbAdapters(EnumTypes.ItemType.WactionStore));
		List<StorageRateDto> dtoStorageRates = new ArrayList<>();
		for (Adapter adapter : adapters) {
			StorageRateDto dtoStorageRate = new StorageRateDto(adapter);
			dtoStorageRates.add(dtoStorageRate);
		}
		return dtoStorageRates;
	}


	public List<AdapterRateDto> getAdapterRates(AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		// Only tiered rates are returned; see the NonTiered filter in getDbAdapterRates.
		List<AdapterRate> adapterRates = getDbAdapterRates();
		List<AdapterRateDto> dtoAdapterRates = new ArrayList<>();
		for (AdapterRate adapterRate : adapterRates) {
			AdapterRateDto dtoAdapterRate = new AdapterRateDto(adapterRate);
			dtoAdapterRates.add(dtoAdapterRate);
		}
		return dtoAdapterRates;
	}


	public List<AdapterRateReqDto> putAdapterRates(JsonNode payload, AuthToken token)
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		// The request is re-serialized to a JSON string and parsing, validation and saving are
		// left to MeteringDb; the returned DTOs come from it.
		List<AdapterRateReqDto> dtoRateReqs = meteringDb.processAdapterRateReqs(payload.toString(), true);
		return dtoRateReqs;
	}


	public SmsRateDto getSmsRate(AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		if ( ! Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		// The SMS rate is a single row, so the response is one DTO rather than a list.
		SmsRate smsRate = getDbSmsRate();
		SmsRateDto dtoSmsRate = new SmsRateDto(smsRate);
		return dtoSmsRate;
	}


	public SmsRateReqDto putSmsRate(JsonNode payload, AuthToken token)
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		if ( ! Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		// Like putAdapterRates, the JSON text is handed to MeteringDb, which returns the resulting
		// request DTO.
		SmsRateReqDto dtoRateReq = meteringDb.processSmsRateReq(payload.toString(), true);
		return dtoRateReq;
	}


	/**
	 * Has no check of its own; both targets require SaaS admin, so the access rule is the same for
	 * either product.
	 */
	public Object putPlanRates(JsonNode payload, AuthToken token)
	{
		if (Configs.isSmsProduct())
			return putSmsRate(payload, token);
		return putAdapterRates(payload, token);
	}


	public ItemRateDto getItemRate(int itemId, AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		// -1 denotes the overall usage item
		if (itemId == -1) {
			// Item id -1 is answered before the product check, so this synthetic overall-usage
			// item is available in both products and has a fixed rate of 1.0.
			ItemRateDto dtoItemRate = new ItemRateDto();
			dtoItemRate.itemId = itemId;
			dtoItemRate.itemName = "Usage";
			dtoItemRate.rate = 1.0d;
			dtoItemRate.unit = "TaldadexUnits";
			return dtoItemRate;
		}

		// Any real item id is refused in the SMS product.
		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		Adapter adapter = getDbAdapter(itemId);
		ItemRateDto dtoItemRate;
		// The reported rate depends on the unit: Events takes the adapter's rate row, Storage the
		// storage rate, and License the feature accelerator.
		switch (adapter.componentType.unit) {
			case Events:
				AdapterRateDto dtoAdapterRate = new AdapterRateDto(adapter.rate);
				dtoItemRate = new ItemRateDto(adapter, dtoAdapterRate.rate.doubleValue(), dtoAdapterRate.rateUnit);
				break;
			case Storage:
				StorageRateDto dtoStorageRate = new StorageRateDto(adapter);
				dtoItemRate = new ItemRateDto(adapter, dtoStorageRate.rate.doubleValue(), dtoStorageRate.unit);
				break;
			case License:
				FeatureRateDto dtoFeatureRate = new FeatureRateDto(adapter, null);
				dtoItemRate = new ItemRateDto(adapter, dtoFeatureRate.accelerator.doubleValue(), dtoFeatureRate.unit);
				break;
			// Any other unit yields rate 0 with the Unknown unit name instead of an error.
			default:
				dtoItemRate = new ItemRateDto(adapter, 0d, EnumTypes.ConsumptionUnit.Unknown.toString());
				break;
		}
		return dtoItemRate;
	}


	public List<ProjectDto> getProjects(AuthToken token)
	{
		// Project listing is for admins and is offered only in the SMS product.
		verifySecurity(AccessType.ADMIN, null, token);

		if ( ! Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		List<Application> projects = getDbProjects();
		List<ProjectDto> dtoProjects = new ArrayList<>();
		for (Application project : projects) {
			ProjectDto dtoProject = new ProjectDto(project);
			dtoProjects.add(dtoProject);
		}
		return dtoProjects;
	}


	public List<ApplicationDto> getApplications(AuthToken token)
	{
		// Application listing is for admins and is offered only outside the SMS product.
		verifySecurity(AccessType.ADMIN, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();
		List<Application> apps = getDbApplications();
		List<ApplicationDto> dtoApps = new ArrayList<>();
		for (Application app : apps) {
			ApplicationDto dtoApp = new ApplicationDto(app);
			dtoApps.add(dtoApp);
		}
		return dtoApps;
	}


    /**
     * activeOnly leaves out tombstoned components; either way an empty result throws instead of
     * returning an empty list.
     */
    public List<ComponentDto> getComponents(boolean activeOnly, AuthToken token)
    {
        verifySecurity(AccessType.ADMIN, null, token);

        List<Component> components;
        if (activeOnly) {
            components = getDbActiveComponents();
        } else {
            components = getDbComponents();
        }
        List<ComponentDto> dtoComponents = new ArrayList<>();
        for (Component component : components) {
            ComponentDto dtoComponent = new ComponentDto(component);
            dtoComponents.add(dtoComponent);
        }
        return dtoComponents;
    }


    public List<AdapterDto> getAdapters(boolean usedOnly, AuthToken token)
    {
        verifySecurity(AccessType.ADMIN, null, token);

        List<Adapter> adapters;
        // usedOnly lists adapters referenced by live components, regardless of product.
        if (usedOnly) {
            adapters = getDbUsedAdapters();
        } else {
            adapters = new ArrayList<>();
            // In the SMS product, migration and replication adapters are listed in that order;
            // each group must be non-empty or the call throws.
            if (Configs.isSmsProduct()) {
                adapters.addAll(getDbAdapters(EnumTypes.AppType.SmsMigration));
                adapters.addAll(getDbAdapters(EnumTypes.AppType.SmsReplication));
            } else {
                // Outside SMS, only Events and Storage adapters of the app type are listed, so
                // feature adapters with License units are left out.
                adapters.addAll(getDbAdapters(EnumTypes.AppType.TaldadexApp, EnumTypes.ConsumptionUnit.Events));
                adapters.addAll(getDbAdapters(EnumTypes.AppType.TaldadexApp, EnumTypes.ConsumptionUnit.Storage));
            }
        }
        List<AdapterDto> dtoAdapters = new ArrayList<>();
        for (Adapter adapter : adapters) {
            AdapterDto dtoAdapter = new AdapterDto(adapter);
            dtoAdapters.add(dtoAdapter);
        }
        return dtoAdapters;
    }


	/**
	 * Lists only cycles with positive ids, as returned by getDbBillingCycles.
	 */
	public List<BillingCycleDto> getBillingCycles(AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		List<BillingCycle> billingCycles = getDbBillingCycles();
		List<BillingCycleDto> dtoBillingCycles = new ArrayList<>();
		for (BillingCycle billingCycle : billingCycles) {
			BillingCycleDto dtoBillingCycle = new BillingCycleDto(billingCycle);
			dtoBillingCycles.add(dtoBillingCycle);
		}
		return dtoBillingCycles;
	}


	private boolean isCycleOverlapping(BillingCycleDto dtoCycle1, BillingCycleDto dtoCycle2)
	{
		// Treats cycles as half-open ranges [start, end) and tests containment both ways. For
		// [0,10) and [5,15) the first clause holds; for [0,10) and [10,20) every clause fails, so
		// adjacent cycles do not overlap.
		return (dtoCycle1.startTime.compareTo(dtoCycle2.startTime) <= 0 && dtoCycle2.startTime.compareTo(dtoCycle1.endTime) < 0)
			|| (dtoCycle1.startTime.compareTo(dtoCycle2.endTime) < 0 && dtoCycle2.endTime.compareTo(dtoCycle1.endTime) <= 0)
			|| (dtoCycle2.startTime.compareTo(dtoCycle1.startTime) <= 0 && dtoCycle1.startTime.compareTo(dtoCycle2.endTime) < 0)
			|| (dtoCycle2.startTime.compareTo(dtoCycle1.endTime) < 0 && dtoCycle1.endTime.compareTo(dtoCycle2.endTime) <= 0);
	}


	private BillingCycleDto isCycleOverlapping(BillingCycleDto dtoNewCycle, AuthToken token)
	{
		try {
			// Goes through the public getBillingCycles, which checks security again and throws
			// when no cycle exists. That case is caught below and means no overlap.
			List<BillingCycleDto> dtoCycles = getBillingCycles(token);
			for (BillingCycleDto dtoCycle : dtoCycles) {
				// Skips the stored cycle with the same id, so resubmitting a cycle with new times
				// is not reported as overlapping with itself.
				if (isCycleOverlapping(dtoCycle, dtoNewCycle)
						&& ! dtoNewCycle.billingID.equals(dtoCycle.billingID))
					return dtoCycle;
			}

		} catch (NoSuchElementException e) {
			return null;
		}
		return null;
	}


	/**
	 * Accepts one cycle or an array. Each entry is checked and saved in turn, so entries before a
	 * failing one have already been saved when the exception is thrown.
	 */
	public List<BillingCycleDto> putBillingCycles(JsonNode payload, AuthToken token)
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		List<BillingCycleDto> dtoCycles = validateBillingCycleReqs(payload);
		// Every cycle saved by this call is linked to the billing tier configured for the product.
		BillingTier billingTier = meteringDb.findObject(BillingTier.class, Configs.getProductTier());
		for (BillingCycleDto dtoCycle : dtoCycles) {
			// Set only when the id already exists and is not in use, so the save replaces the row
			// instead of inserting it.
			boolean overwrite = false;
			if (dtoCycle.billingID == null || dtoCycle.cycleLabel == null
					|| dtoCycle.startTime == null || dtoCycle.endTime == null) {
				exceptionInvalidBillingCycle(dtoCycle.billingID, "Missing required field.");

			} else if (dtoCycle.billingID <= 0) {
				// Zero and negative ids are refused; such cycles would also be hidden by
				// getBillingCycles.
				exceptionInvalidBillingCycle(dtoCycle.billingID, "Invalid billingID.");

			} else if (dtoCycle.startTime >= dtoCycle.endTime) {
				// Requires start strictly before end; a cycle with equal times would be empty.
				exceptionInvalidBillingCycle(dtoCycle.billingID, "Invalid start and end time.");

			} else {
				try {
					BillingCycle billingCycle = getDbBillingCycle(dtoCycle.billingID);
					// A cycle already in use can be resent only with its stored start and end
					// times. In that case it is skipped without saving, so a label change on it is
					// not applied.
					if (billingCycle.isUsed()) {
						if (billingCycle.startTime != dtoCycle.startTime || billingCycle.endTime != dtoCycle.endTime)
							exceptionInvalidBillingCycle(dtoCycle.billingID, "Unable to modify a cycle already in use.");
						continue;
					} else {
						overwrite = true;
					}
				} catch (NoSuchElementException e) {
				}
				// Overlap is checked against every stored cycle except this id, which lets an
				// existing unused cycle be moved.
				BillingCycleDto dtoOverlapping = isCycleOverlapping(dtoCycle, token);
				if (dtoOverlapping != null)
					exceptionInvalidBillingCycle(dtoCycle.billingID, "Cycle overlaps with an existing cycle id: " + dtoOverlapping.billingID);
				// The new entity is built from the request values; a null result from the save is
				// reported as a failed save.
				BillingCycle billingCycle = new BillingCycle(dtoCycle.billingID, dtoCycle.cycleLabel, dtoCycle.startTime, dtoCycle.endTime, billingTier);
				billingCycle = meteringDb.saveObject(billingCycle, overwrite);
				if (billingCycle == null)
					exceptionInvalidBillingCycle(dtoCycle.billingID, "Unable to save cycle.");
			}
		}
		return dtoCycles;
	}


	private List<BillingCycleDto> validateBillingCycleReqs(JsonNode cycleReq)
	{
		List<BillingCycleDto> dtoCycles = null;
		try {
			// A JSON array maps to several cycles and any other node to a single cycle, so callers
			// always receive a list.
			if (cycleReq instanceof ArrayNode) {
				BillingCycleDto[] arrCycles = ObjectMapperFactory.getFullInstance().treeToValue(cycleReq, BillingCycleDto[].class);
				// Arrays.asList gives a fixed-size list; callers iterate it and never add to it.
				dtoCycles = Arrays.asList(arrCycles);
			} else {
				BillingCycleDto objCycle = ObjectMapperFactory.getFullInstance().treeToValue(cycleReq, BillingCycleDto.class);
				dtoCycles = Arrays.asList(objCycle);
			}

		} catch (JsonProcessingException e) {
			exceptionInvalidPayload(e.getMessage());
		}

		// Catches payloads that map to nothing, such as an empty array.
		if (dtoCycles == null || dtoCycles.isEmpty())
			exceptionInvalidPayload("No data found.");
		return dtoCycles;
	}


	public BillingCycleDto getMeteringCycles(long billingId, AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		BillingCycle billingCycle = getDbBillingCycle(billingId);
		BillingCycleDto dtoBillingCycle = new BillingCycleDto(billingCycle);
		// Only closed metering cycles are attached, and a billing cycle without any closed one
		// makes the call throw not found.
		List<MeteringCycle> meteringCycles = getDbMeteringCycles(billingCycle.billingId);
		List<MeteringCycleDto> dtoMeteringCycles = new ArrayList<>();
		for (MeteringCycle meteringCycle : meteringCycles) {
			MeteringCycleDto dtoMeteringCycle = new MeteringCycleDto(meteringCycle);
			dtoMeteringCycles.add(dtoMeteringCycle);
		}
		dtoBillingCycle.setMeteringCycles(dtoMeteringCycles);
		return dtoBillingCycle;
	}


	/**
	 * Admin only; the result type depends on the product, which is why the list is declared with a
	 * wildcard.
	 */
	public List<?> getUsageSummaries(AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		if (Configs.isSmsProduct())
			return getSmsSummaries(token);
		return getTaldadexSummaries(token);
	}


	public List<UsageSummaryDto> getTaldadexSummaries(AuthToken token)
	{
		// Checks admin access again because it is also public on its own.
		verifySecurity(AccessType.ADMIN, null, token);

		List<UsageSummary> usageSummaries;
		// No summaries at all gives an empty list rather than a not-found error.
		try {
			usageSummaries = getDbUsageSummaries();
		} catch (NoSuchElementException e) {
			usageSummaries = new ArrayList<>();
		}

		// The TreeMap key is the billing id, so the output is in ascending cycle order. For
		// example, rows (cycle 3, app A), (cycle 1, app A) and (cycle 3, app B) give [cycle 1: A,
		// cycle 3: A+B].
		Map<Long, UsageSummaryDto> dtoSummaryByCycle = new TreeMap<>();		// sort by cycle in ascending order
		for (UsageSummary usageSummary : usageSummaries) {
			UsageSummaryDto dtoUsageSummary = dtoSummaryByCycle.get(usageSummary.billingCycle.billingId);
			if (dtoUsageSummary == null) {
				dtoUsageSummary = new UsageSummaryDto(usageSummary);
				dtoSummaryByCycle.put(usageSummary.billingCycle.billingId, dtoUsageSummary);
			} else {
				// Later rows of the same cycle are added into the first DTO built for it.
				dtoUsageSummary.plus(usageSummary);
			}
		}

		List<UsageSummaryDto> dtoUsageSummaries = new ArrayList<>(dtoSummaryByCycle.values());

		return dtoUsageSummaries;
	}


	public List<UsageSmsCycleDto> getSmsSummaries(AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		List<UsageSummary> usageSummaries;
		try {
			usageSummaries = getDbUsageSummaries();
		} catch (NoSuchElementException e) {
			usageSummaries = new ArrayList<>();
		}

		Map<Long, UsageSmsCycleDto> dtoSummaryByCycle = new TreeMap<>();		// sort by cycle in ascending order
		for (UsageSummary usageSummary : usageSummaries) {
			UsageSmsCycleDto dtoUsageSummary = dtoSummaryByCycle.get(usageSummary.billingCycle.billingId);
			if (dtoUsageSummary == null) {
				dtoUsageSummary = new UsageSmsCycleDto(usageSummary);
				dtoSummaryByCycle.put(usageSummary.billingCycle.billingId, dtoUsageSummary);
			} else {
				dtoUsageSummary.plus(usageSummary);
			}
		}

		List<UsageSmsCycleDto> dtoUsageSummaries = new ArrayList<>(dtoSummaryByCycle.values());
		// After the per-cycle merge, each cycle gets its migration and replication read/write
		// split from cumulative usage.
		for (UsageSmsCycleDto dtoUsageSummary : dtoUsageSummaries)
			addSmsBreakdown(dtoUsageSummary);

		return dtoUsageSummaries;
	}


	/**
	 * Adds up one cycle's cumulative rows into eight totals: consumption and usage, for migration
	 * and replication, split into Source (read) and Target (write). Other app or item types are
	 * ignored, and a cycle with no rows keeps all zeros.
	 */
	private UsageSmsCycleDto addSmsBreakdown(UsageSmsCycleDto dtoUsageSummary)
	{
		double migReadConsump = 0d, migWriteConsump = 0d, repReadConsump = 0d, repWriteConsump = 0d;
		double migReadUsage = 0d, migWriteUsage = 0d, repReadUsage = 0d, repWriteUsage = 0d;

		try {
			// Takes every application in the cycle; the not-found case is caught below so the
			// totals stay at zero.
			List<UsageCumulative> usageCumuls = getDbUsageCumulatives(dtoUsageSummary.billingId.longValue());
			for (UsageCumulative usageCumul : usageCumuls) {
				switch (usageCumul.adapter.appType) {
					case SmsMigration:
						if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
							migReadConsump += usageCumul.consumpValue;
							migReadUsage += usageCumul.usageValue;
						} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
							migWriteConsump += usageCumul.consumpValue;
							migWriteUsage += usageCumul.usageValue;
						}
						break;
					case SmsReplication:
						if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
							repReadConsump += usageCumul.consumpValue;
							repReadUsage += usageCumul.usageValue;
						} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
							repWriteConsump += usageCumul.consumpValue;
							repWriteUsage += usageCumul.usageValue;
						}
						break;
					default:
						break;
				}
			}
		} catch (NoSuchElementException e) { }

		dtoUsageSummary.setBreakdown(migReadConsump, migWriteConsump, repReadConsump, repWriteConsump,
				migReadUsage, migWriteUsage, repReadUsage, repWriteUsage);
		return dtoUsageSummary;
	}


	/**
	 * Admin only and non-SMS only: builds the cycle total from its summaries plus one entry per
	 * application summary, then adds unit breakdowns.
	 */
	public UsageStrmCycleDto getAppUsage(long billingId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();

		BillingCycle billingCycle = getDbBillingCycle(billingId);
		List<UsageSummary> usageSummaries = getDbUsageSummaries(billingCycle.billingId);
		List<UsageStrmAppDto> dtoUsageApps = new ArrayList<>();
		UsageStrmCycleDto dtoUsageCycle = null;
		// getDbUsageSummaries throws when there are no rows, so the loop runs at least once and
		// the cycle DTO is set before it is used below.
		for (UsageSummary usageSummary : usageSummaries) {
			if (dtoUsageCycle == null) {
				dtoUsageCycle = new UsageStrmCycleDto(usageSummary);
			} else {
				dtoUsageCycle.plus(usageSummary);
			}
			UsageStrmAppDto dtoUsageApp = new UsageStrmAppDto(usageSummary);
			dtoUsageApps.add(dtoUsageApp);
		}
		// The app list has to be attached before the breakdown runs, because addStrmAppBreakdowns
		// iterates it.
		dtoUsageCycle.setApps(dtoUsageApps);
		addStrmAppBreakdowns(dtoUsageCycle);
		return dtoUsageCycle;
	}


	/**
	 * SMS counterpart of getAppUsage: one cycle's totals with one entry per project summary, then
	 * migration and replication breakdowns.
	 */
	public UsageSmsCycleDto getProjectUsage(long billingId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		if ( ! Configs.isSmsProduct())
			exceptionUnsupportedOperation();

		BillingCycle billingCycle = getDbBillingCycle(billingId);
		List<UsageSummary> usageSummaries = getDbUsageSummaries(billingCycle.billingId);
		List<UsageSmsProjectDto> dtoUsageProjects = new ArrayList<>();
		UsageSmsCycleDto dtoUsageCycle = null;
		for (UsageSummary usageSummary : usageSummaries) {
			if (dtoUsageCycle == null) {
				dtoUsageCycle = new UsageSmsCycleDto(usageSummary);
			} else {
				dtoUsageCycle.plus(usageSummary);
			}
			UsageSmsProjectDto dtoUsageProject = new UsageSmsProjectDto(usageSummary);
			dtoUsageProjects.add(dtoUsageProject);
		}
		// The projects must be attached before addSmsProjectBreakdowns reads usageByProjects.
		dtoUsageCycle.setProjects(dtoUsageProjects);
		addSmsProjectBreakdowns(dtoUsageCycle);
		return dtoUsageCycle;
	}


	/**
	 * Dispatches by product with no check here. Each target applies its own access rule: a user
	 * with app access for Taldadex, admin for SMS.
	 */
	public Object getCycleUsage(String appId, AuthToken token)
	{
		if (Configs.isSmsProduct())
			return getSmsCycleUsage(appId, token);
		return getStrmCycleUsage(appId, token);
	}


	/**
	 * The application is resolved before the access check because the check needs its appId, so an
	 * unknown name is reported as not found before access is tested.
	 */
	public UsageStrmAppDto getStrmCycleUsage(String appId, AuthToken token)
	{
		Application app = getDbApplication(appId);
		verifySecurity(AccessType.USER, app.appId, token);

		// All of this application's summaries across cycles; the first one seeds the application
		// total and each one also becomes a per-cycle entry.
		List<UsageSummary> usageSummaries = getDbUsageSummaries(app.appId);
		List<UsageStrmCycleDto> dtoUsageCycles = new ArrayList<>();
		UsageStrmAppDto dtoUsageApp = null;
		for (UsageSummary usageSummary : usageSummaries) {
			if (dtoUsageApp == null) {
				dtoUsageApp = new UsageStrmAppDto(usageSummary);
			} else {
				dtoUsageApp.plus(usageSummary);
			}
			UsageStrmCycleDto dtoUsageCycle = new UsageStrmCycleDto(usageSummary);
			dtoUsageCycles.add(dtoUsageCycle);
		}
		dtoUsageApp.setCycles(dtoUsageCycles);
		// The cycles must be set first; the breakdown walks usageByCycles.
		addStrmCycleBreakdowns(dtoUsageApp);
		return dtoUsageApp;
	}


	public UsageSmsProjectDto getSmsCycleUsage(String projectId, AuthToken token)
	{
		// Admin check comes first here, unlike the non-SMS variant, because no per-project
		// permission is used.
		verifySecurity(AccessType.ADMIN, null, token);

		Application project = getDbProject(projectId);
		List<UsageSummary> usageSummaries = getDbUsageSummaries(project.appId);
		List<UsageSmsCycleDto> dtoUsageCycles = new ArrayList<>();
		UsageSmsProjectDto dtoUsageProject = null;
		for (UsageSummary usageSummary : usageSummaries) {
			if (dtoUsageProject == null) {
				dtoUsageProject = new UsageSmsProjectDto(usageSummary);
			} else {
				dtoUsageProject.plus(usageSummary);
			}
			UsageSmsCycleDto dtoUsageCycle = new UsageSmsCycleDto(usageSummary);
			dtoUsageCycles.add(dtoUsageCycle);
		}
		dtoUsageProject.setCycles(dtoUsageCycles);
		addSmsCycleBreakdowns(dtoUsageProject);
		return dtoUsageProject;
	}


	/**
	 * For each application in the cycle, sums its cumulative rows by unit (Events, Storage,
	 * License) into per-app totals and running cycle totals, so the cycle breakdown equals the sum
	 * of the app breakdowns.
	 */
	private UsageStrmCycleDto addStrmAppBreakdowns(UsageStrmCycleDto dtoUsageCycle)
	{
		double eventConsump = 0d, storageConsump = 0d, featureConsump = 0d;
		double eventUsage = 0d, storageUsage = 0d, featureUsage = 0d;

		for (UsageStrmAppDto dtoUsageApp : dtoUsageCycle.usageByApps) {
			double eventConsumpApp = 0d, storageConsumpApp = 0d, featureConsumpApp = 0d;
			double eventUsageApp = 0d, storageUsageApp = 0d, featureUsageApp = 0d;

			try {
				// The DTO carries the appId as a string, so it is parsed back into a UUID for the
				// query.
				List<UsageCumulative> usageCumuls = getDbUsageCumulatives(dtoUsageCycle.billingId.longValue(), new UUID(dtoUsageApp.appId));
				for (UsageCumulative usageCumul : usageCumuls) {
					// Units other than the three listed match no case and are left out of both
					// totals.
					switch (usageCumul.adapter.componentType.unit) {
						case Events:
							eventConsump += usageCumul.consumpValue;
							eventUsage += usageCumul.usageValue;
							eventConsumpApp += usageCumul.consumpValue;
							eventUsageApp += usageCumul.usageValue;
							break;
						case Storage:
							storageConsump += usageCumul.consumpValue;
							storageUsage += usageCumul.usageValue;
							storageConsumpApp += usageCumul.consumpValue;
							storageUsageApp += usageCumul.usageValue;
							break;
						case License:
							featureConsump += usageCumul.consumpValue;
							featureUsage += usageCumul.usageValue;
							featureConsumpApp += usageCumul.consumpValue;
							featureUsageApp += usageCumul.usageValue;
							break;
					}
				}
			} catch (NoSuchElementException e) { }

			dtoUsageApp.setBreakdown(eventConsumpApp, storageConsumpApp, featureConsumpApp, eventUsageApp, storageUsageApp, featureUsageApp);
		}
		// Cycle totals are set only after every application has been added into them.
		dtoUsageCycle.setBreakdown(eventConsump, storageConsump, featureConsump, eventUsage, storageUsage, featureUsage);
		return dtoUsageCycle;
	}


	/**
	 * Same two-level sum as addSmsBreakdown, kept per project and for the whole cycle; the cycle
	 * totals therefore equal the sum of the project breakdowns.
	 */
	private UsageSmsCycleDto addSmsProjectBreakdowns(UsageSmsCycleDto dtoUsageCycle)
	{
		double migReadConsump = 0d, migWriteConsump = 0d, repReadConsump = 0d, repWriteConsump = 0d;
		double migReadUsage = 0d, migWriteUsage = 0d, repReadUsage = 0d, repWriteUsage = 0d;

		for (UsageSmsProjectDto dtoUsageProject : dtoUsageCycle.usageByProjects) {
			double migReadConsumpProj = 0d, migWriteConsumpProj = 0d, repReadConsumpProj = 0d, repWriteConsumpProj = 0d;
			double migReadUsageProj = 0d, migWriteUsageProj = 0d, repReadUsageProj = 0d, repWriteUsageProj = 0d;

			try {
				// The project id is parsed from the DTO string to query this project's cumulative
				// rows for the cycle.
				List<UsageCumulative> usageCumuls = getDbUsageCumulatives(dtoUsageCycle.billingId.longValue(), new UUID(dtoUsageProject.projectId));
				for (UsageCumulative usageCumul : usageCumuls) {
					switch (usageCumul.adapter.appType) {
						case SmsMigration:
							if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
								migReadConsump += usageCumul.consumpValue;
								migReadUsage += usageCumul.usageValue;
								migReadConsumpProj += usageCumul.consumpValue;
								migReadUsageProj += usageCumul.usageValue;
							} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
								migWriteConsump += usageCumul.consumpValue;
								migWriteUsage += usageCumul.usageValue;
								migWriteConsumpProj += usageCumul.consumpValue;
								migWriteUsageProj += usageCumul.usageValue;
							}
							break;
						case SmsReplication:
							if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
								repReadConsump += usageCumul.consumpValue;
								repReadUsage += usageCumul.usageValue;
								repReadConsumpProj += usageCumul.consumpValue;
								repReadUsageProj += usageCumul.usageValue;
							} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
								repWriteConsump += usageCumul.consumpValue;
								repWriteUsage += usageCumul.usageValue;
								repWriteConsumpProj += usageCumul.consumpValue;
								repWriteUsageProj += usageCumul.usageValue;
							}
							break;
						default:
							break;
					}
				}
			} catch (NoSuchElementException e) { }

			dtoUsageProject.setBreakdown(migReadConsumpProj, migWriteConsumpProj, repReadConsumpProj, repWriteConsumpProj,
					migReadUsageProj, migWriteUsageProj, repReadUsageProj, repWriteUsageProj);
		}
		// Written once all projects are processed, so it holds the full cycle totals.
		dtoUsageCycle.setBreakdown(migReadConsump, migWriteConsump, repReadConsump, repWriteConsump,
				migReadUsage, migWriteUsage, repReadUsage, repWriteUsage);
		return dtoUsageCycle;
	}


	/**
	 * Mirror of addStrmAppBreakdowns with the roles swapped: one application across many cycles,
	 * with one breakdown per cycle and an overall total for the application.
	 */
	private UsageStrmAppDto addStrmCycleBreakdowns(UsageStrmAppDto dtoUsageApp)
	{
		double eventConsump = 0d, storageConsump = 0d, featureConsump = 0d;
		double eventUsage = 0d, storageUsage = 0d, featureUsage = 0d;

		for (UsageStrmCycleDto dtoUsageCycle : dtoUsageApp.usageByCycles) {
			double eventConsumpApp = 0d, storageConsumpApp = 0d, featureConsumpApp = 0d;
			double eventUsageApp = 0d, storageUsageApp = 0d, featureUsageApp = 0d;

			try {
				// The billing id varies per cycle entry while the appId stays that of the single
				// application.
				List<UsageCumulative> usageCumuls = getDbUsageCumulatives(dtoUsageCycle.billingId.longValue(), new UUID(dtoUsageApp.appId));
				for (UsageCumulative usageCumul : usageCumuls) {
					switch (usageCumul.adapter.componentType.unit) {
						case Events:
							eventConsump += usageCumul.consumpValue;
							eventUsage += usageCumul.usageValue;
							eventConsumpApp += usageCumul.consumpValue;
							eventUsageApp += usageCumul.usageValue;
							break;
						case Storage:
							storageConsump += usageCumul.consumpValue;
							storageUsage += usageCumul.usageValue;
							storageConsumpApp += usageCumul.consumpValue;
							storageUsageApp += usageCumul.usageValue;
							break;
						case License:
							featureConsump += usageCumul.consumpValue;
							featureUsage += usageCumul.usageValue;
							featureConsumpApp += usageCumul.consumpValue;
							featureUsageApp += usageCumul.usageValue;
							break;
					}
				}
			} catch (NoSuchElementException e) { }

			dtoUsageCycle.setBreakdown(eventConsumpApp, storageConsumpApp, featureConsumpApp, eventUsageApp, storageUsageApp, featureUsageApp);
		}
		dtoUsageApp.setBreakdown(eventConsump, storageConsump, featureConsump, eventUsage, storageUsage, featureUsage);
		return dtoUsageApp;
	}


	/**
	 * Mirror of addSmsProjectBreakdowns for one project across its cycles; per-cycle breakdowns
	 * add up to the project's overall breakdown.
	 */
	private UsageSmsProjectDto addSmsCycleBreakdowns(UsageSmsProjectDto dtoUsageProject)
	{
		double migReadConsump = 0d, migWriteConsump = 0d, repReadConsump = 0d, repWriteConsump = 0d;
		double migReadUsage = 0d, migWriteUsage = 0d, repReadUsage = 0d, repWriteUsage = 0d;

		for (UsageSmsCycleDto dtoUsageCycle : dtoUsageProject.usageByCycles) {
			double migReadConsumpProj = 0d, migWriteConsumpProj = 0d, repReadConsumpProj = 0d, repWriteConsumpProj = 0d;
			double migReadUsageProj = 0d, migWriteUsageProj = 0d, repReadUsageProj = 0d, repWriteUsageProj = 0d;

			try {
				// The cycle varies while the project stays fixed; a cycle with no rows gets a zero
				// breakdown.
				List<UsageCumulative> usageCumuls = getDbUsageCumulatives(dtoUsageCycle.billingId.longValue(), new UUID(dtoUsageProject.projectId));
				for (UsageCumulative usageCumul : usageCumuls) {
					switch (usageCumul.adapter.appType) {
						case SmsMigration:
							if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
								migReadConsump += usageCumul.consumpValue;
								migReadUsage += usageCumul.usageValue;
								migReadConsumpProj += usageCumul.consumpValue;
								migReadUsageProj += usageCumul.usageValue;
							} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
								migWriteConsump += usageCumul.consumpValue;
								migWriteUsage += usageCumul.usageValue;
								migWriteConsumpProj += usageCumul.consumpValue;
								migWriteUsageProj += usageCumul.usageValue;
							}
							break;
						case SmsReplication:
							if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Source) {
								repReadConsump += usageCumul.consumpValue;
								repReadUsage += usageCumul.usageValue;
								repReadConsumpProj += usageCumul.consumpValue;
								repReadUsageProj += usageCumul.usageValue;
							} else if (usageCumul.adapter.componentType.type == EnumTypes.ItemType.Target) {
								repWriteConsump += usageCumul.consumpValue;
								repWriteUsage += usageCumul.usageValue;
								repWriteConsumpProj += usageCumul.consumpValue;
								repWriteUsageProj += usageCumul.usageValue;
							}
							break;
						default:
							break;
					}
				}
			} catch (NoSuchElementException e) { }

			dtoUsageCycle.setBreakdown(migReadConsumpProj, migWriteConsumpProj, repReadConsumpProj, repWriteConsumpProj,
					migReadUsageProj, migWriteUsageProj, repReadUsageProj, repWriteUsageProj);
		}
		dtoUsageProject.setBreakdown(migReadConsump, migWriteConsump, repReadConsump, repWriteConsump,
				migReadUsage, migWriteUsage, repReadUsage, repWriteUsage);
		return dtoUsageProject;
	}


	public UsageSummaryDto getCurrentUsage(AuthToken token)
	{
		// Has no check of its own; getItemizedUsage requires admin. The current cycle is found
		// first, so when no cycle covers the current time the error is not found rather than
		// access denied.
		BillingCycle billingCycle = getDbCurrentBillingCycle(System.currentTimeMillis());
		return getItemizedUsage(billingCycle.billingId, token);
	}


	public UsageSummaryDto getCurrentUsage(String appId, AuthToken token)
	{
		// Resolves the cycle covering the current time and then applies the per-application rules
		// of the three-argument getItemizedUsage.
		BillingCycle billingCycle = getDbCurrentBillingCycle(System.currentTimeMillis());
		return getItemizedUsage(billingCycle.billingId, appId, token);
	}


	/**
	 * Admin only and non-SMS only: merges all summaries of the cycle into one total and lists
	 * per-adapter items merged across applications.
	 */
	public UsageSummaryDto getItemizedUsage(long billingId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();

		BillingCycle billingCycle = getDbBillingCycle(billingId);

		List<UsageSummary> usageSummaries = getDbUsageSummaries(billingCycle.billingId);
		// getDbUsageSummaries throws when empty, so this is set by the loop before setItems is
		// called on it.
		UsageSummaryDto dtoUsageItemized = null;
		for (UsageSummary usageSummary : usageSummaries) {
			if (dtoUsageItemized == null) {
				dtoUsageItemized = new UsageSummaryDto(usageSummary);
			} else {
				dtoUsageItemized.plus(usageSummary);
			}
		}

		List<UsageCumulative> usageCumuls = getDbUsageCumulatives(billingCycle.billingId);
		// Keyed by adapter id, so items come out in ascending adapter order. Rows for the same
		// adapter from different applications are added into one item.
		Map<Integer, UsageItemDto> dtoUsageByAdapter = new TreeMap<>();		// sort by adapterId in ascending order
		for (UsageCumulative usageCumul : usageCumuls) {
			UsageItemDto dtoUsageItem = dtoUsageByAdapter.get(usageCumul.adapter.adapterId);
			if (dtoUsageItem == null) {
				dtoUsageItem = new UsageItemDto(usageCumul);
				dtoUsageByAdapter.put(usageCumul.adapter.adapterId, dtoUsageItem);
			} else {
				dtoUsageItem.plus(usageCumul);
			}
		}

		List<UsageItemDto> dtoUsageItems = new ArrayList<>(dtoUsageByAdapter.values());
		dtoUsageItemized.setItems(dtoUsageItems);
		return dtoUsageItemized;
	}


	/**
	 * SMS resolves a project and requires admin; otherwise an application is resolved and USER
	 * access to it is checked. The cycle and the target are looked up before access is checked.
	 */
	public UsageSummaryDto getItemizedUsage(long billingId, String appId, AuthToken token)
	{
		BillingCycle billingCycle = getDbBillingCycle(billingId);
		Application app;
		if (Configs.isSmsProduct()) {
			app = getDbProject(appId);
			verifySecurity(AccessType.ADMIN, null, token);
		} else {
			app = getDbApplication(appId);
			verifySecurity(AccessType.USER, app.appId, token);
		}

		// The summary must exist for this cycle and target; otherwise not found is thrown.
		UsageSummary usageSummary = getDbUsageSummary(billingCycle.billingId, app.appId);
		UsageSummaryDto dtoUsageItemized = new UsageSummaryDto(usageSummary);
		dtoUsageItemized.setApplication(app);
		List<UsageItemDto> dtoUsageItems = new ArrayList<>();

		// Here each cumulative row becomes its own item; one application's rows are not merged as
		// in the cycle-wide variant.
		List<UsageCumulative> usageCumuls = getDbUsageCumulatives(billingCycle.billingId, app.appId);
		for (UsageCumulative usageCumul : usageCumuls) {
			UsageItemDto dtoUsageItem = new UsageItemDto(usageCumul);
			dtoUsageItems.add(dtoUsageItem);
		}
		dtoUsageItemized.setItems(dtoUsageItems);
		return dtoUsageItemized;
	}


	private void checkAdapterForConsumption(Adapter adapter)
	{
		// Item types without per-component consumption are reported as not found rather than
		// giving an empty component list.
		if ( ! adapter.componentType.type.hasConsumption())
			exceptionNoSuchElement("Item: " + adapter.getItemName() + " (" + adapter.adapterId + "), has no component-wise consumption.");
	}


	/**
	 * Admin only and non-SMS only: totals one item across all applications in a cycle and lists
	 * every component's cumulative consumption with its application attached.
	 */
	public ConsumptionAggregatedDto getAggregatedConsumption(long billingId, int itemId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		if (Configs.isSmsProduct())
			exceptionUnsupportedOperation();

		BillingCycle billingCycle = getDbBillingCycle(billingId);
		Adapter adapter = getDbAdapter(itemId);
		checkAdapterForConsumption(adapter);

		// Summed into one aggregate; an empty result throws, so the aggregate exists before
		// setComponents.
		List<UsageCumulative> usageCumuls = getDbUsageCumulatives(billingCycle.billingId, adapter.adapterId);
		ConsumptionAggregatedDto dtoConsumpAggr = null;
		for (UsageCumulative usageCumul : usageCumuls) {
			if (dtoConsumpAggr == null) {
				dtoConsumpAggr = new ConsumptionAggregatedDto(usageCumul);
			} else {
				dtoConsumpAggr.plus(usageCumul);
			}
		}

		List<ConsumptionComponentDto> dtoConsumpComps = new ArrayList<>();
		// Component rows are ordered by application name, then component name.
		List<ConsumptionCumulative> consumpCumuls = getDbConsumptionCumulatives(billingCycle.billingId, adapter.adapterId);
		for (ConsumptionCumulative consumpCumul : consumpCumuls) {
			ConsumptionComponentDto dtoComponent = new ConsumptionComponentDto(consumpCumul);
			dtoComponent.setApplication(consumpCumul);
			dtoConsumpComps.add(dtoComponent);
		}
		dtoConsumpAggr.setComponents(dtoConsumpComps);
		return dtoConsumpAggr;
	}


	/**
	 * Per-application version: SMS resolves a project and requires admin; otherwise USER access to
	 * the application is checked. Components are listed without their application because it is
	 * already set on the aggregate.
	 */
	public ConsumptionAggregatedDto getAggregatedConsumption(long billingId, int itemId, String appId, AuthToken token)
	{
		BillingCycle billingCycle = getDbBillingCycle(billingId);
		Adapter adapter = getDbAdapter(itemId);
		Application app;
		if (Configs.isSmsProduct()) {
			app = getDbProject(appId);
			verifySecurity(AccessType.ADMIN, null, token);
		} else {
			app = getDbApplication(appId);
			verifySecurity(AccessType.USER, app.appId, token);
		}

		List<UsageCumulative> usageCumuls = getDbUsageCumulatives(billingCycle.billingId, adapter.adapterId, app.appId);
		ConsumptionAggregatedDto dtoConsumpAggr = null;
		for (UsageCumulative usageCumul : usageCumuls) {
			if (dtoConsumpAggr == null) {
				dtoConsumpAggr = new ConsumptionAggregatedDto(usageCumul);
				// The application details are taken from the first cumulative row only; later rows
				// just add their values.
				dtoConsumpAggr.setApplication(usageCumul);
			} else {
				dtoConsumpAggr.plus(usageCumul);
			}
		}

		List<ConsumptionComponentDto> dtoConsumpComps = new ArrayList<>();
		// Only this application's components for the item and cycle; none at all throws not found.
		List<ConsumptionCumulative> consumpCumuls = getDbConsumptionCumulatives(billingCycle.billingId, adapter.adapterId, app.appId);
		for (ConsumptionCumulative consumpCumul : consumpCumuls) {
			ConsumptionComponentDto dtoComponent = new ConsumptionComponentDto(consumpCumul);
			dtoConsumpComps.add(dtoComponent);
		}
		dtoConsumpAggr.setComponents(dtoConsumpComps);
		return dtoConsumpAggr;
	}


	public ConsumptionComponentDto getDrilledConsumption(long billingId, String componentId, AuthToken token)
	{
		BillingCycle billingCycle = getDbBillingCycle(billingId);
		Component component = getDbComponent(componentId);
		// Permission is checked on the component's own id, so a plain user needs read access to
		// that component, not to its application.
		verifySecurity(AccessType.USER, component.componentId, token);

		// Cumulative consumption must exist for the component in this cycle, or the call throws
		// before the increments are read.
		ConsumptionCumulative consumpCumul = getDbConsumptionCumulative(billingCycle.billingId, component.componentId);
		ConsumptionComponentDto dtoComponent = new ConsumptionComponentDto(consumpCumul);
		dtoComponent.setApplication(consumpCumul);
		List<ConsumptionDrilledDto> dtoConsumpDrilled = new ArrayList<>();
		// Increments come in metering-cycle order and each becomes one drilled entry.
		List<ConsumptionIncremental> consumpIncrs = getDbConsumptionIncrementals(billingCycle.billingId, component.componentId);
		for (ConsumptionIncremental consumpIncr : consumpIncrs) {
			ConsumptionDrilledDto dtoDrill = new ConsumptionDrilledDto(consumpIncr);
			dtoConsumpDrilled.add(dtoDrill);
		}
		dtoComponent.setDrilled(dtoConsumpDrilled);
		return dtoComponent;
	}


	/**
	 * Admin only. Usage and consumption credits are fetched separately and a missing kind is
	 * skipped; remainOnly limits both kinds to credits with a positive balance.
	 */
	public CreditsDto getCredits(String projectId, boolean remainOnly, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		// Which project is meant depends on the product; see resolveProject for when projectId
		// must or must not be given.
		Application project = resolveProject(projectId);
		CreditsDto dtoCredits = new CreditsDto();
		// The setter runs only when credits were found, so an absent kind stays unset instead of
		// becoming an empty list.
		try {
			List<CreditAwardDto> dtoCreditUsages = new ArrayList<>();
			List<CreditUsage> creditUsages = getDbUsageCredits(project.appId, remainOnly);
			for (CreditUsage creditUsage : creditUsages) {
				CreditAwardDto dtoCreditUsage = new CreditAwardDto(creditUsage);
				dtoCreditUsages.add(dtoCreditUsage);
			}
			dtoCredits.setUsageCredits(dtoCreditUsages);
		} catch (NoSuchElementException e) { }

		try {
			List<CreditAwardDto> dtoCreditConsumps = new ArrayList<>();
			List<CreditConsumption> creditConsumps = getDbConsumptionCredits(project.appId, remainOnly);
			for (CreditConsumption creditConsump : creditConsumps) {
				CreditAwardDto dtoCreditConsump = new CreditAwardDto(creditConsump);
				dtoCreditConsumps.add(dtoCreditConsump);
			}
			dtoCredits.setConsumptionCredits(dtoCreditConsumps);
		} catch (NoSuchElementException e) { }

		// Fails only when neither kind was set, meaning both lookups found nothing.
		if (dtoCredits.usageCredits == null && dtoCredits.consumptionCredits == null)
			exceptionNoSuchElement("No credits data found.");
		return dtoCredits;
	}


	/**
	 * Admin only: returns the usage credit with one depletion entry per allocation drawn from it;
	 * a credit with no allocations makes the call throw not found.
	 */
	public CreditAwardDto getUsageCreditDepletions(long creditId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		CreditUsage creditUsage = getDbUsageCredit(creditId);
		CreditAwardDto dtoCreditAward = new CreditAwardDto(creditUsage);
		List<CreditDepletionDto> dtoCreditDepletions = new ArrayList<>();
		// The id comes from the loaded entity, so the credit's existence has been checked before
		// allocations are queried.
		List<CreditAllocation> creditAllocs = getDbUsageCreditAllocations(creditUsage.usageCreditId);
		for (CreditAllocation creditAlloc : creditAllocs) {
			CreditDepletionDto dtoCreditDepletion = new CreditDepletionDto(creditAlloc);
			dtoCreditDepletions.add(dtoCreditDepletion);
		}
		dtoCreditAward.setCreditDepletions(dtoCreditDepletions);
		return dtoCreditAward;
	}


	/**
	 * Consumption-credit counterpart of getUsageCreditDepletions, with the same rule that a credit
	 * never drawn from is reported as not found.
	 */
	public CreditAwardDto getConsumptionCreditDepletions(long creditId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		CreditConsumption creditConsump = getDbConsumptionCredit(creditId);
		CreditAwardDto dtoCreditAward = new CreditAwardDto(creditConsump);
		List<CreditDepletionDto> dtoCreditDepletions = new ArrayList<>();
		List<CreditAllocation> creditAllocs = getDbConsumptionCreditAllocations(creditConsump.consumpCreditId);
		for (CreditAllocation creditAlloc : creditAllocs) {
			CreditDepletionDto dtoCreditDepletion = new CreditDepletionDto(creditAlloc);
			dtoCreditDepletions.add(dtoCreditDepletion);
		}
		dtoCreditAward.setCreditDepletions(dtoCreditDepletions);
		return dtoCreditAward;
	}


	/**
	 * Admin only: lists every credit allocation applied to the project's usage within the cycle;
	 * none at all throws not found.
	 */
	public CreditAppliedDto getAppliedCredits(long billingId, String projectId, AuthToken token)
	{
		verifySecurity(AccessType.ADMIN, null, token);

		Application project = resolveProject(projectId);
		BillingCycle billingCycle = getDbBillingCycle(billingId);
		CreditAppliedDto dtoCreditApplied = new CreditAppliedDto(billingCycle, project);
		List<CreditUtilizationDto> dtoCreditUtils = new ArrayList<>();
		// Matches allocations whose usage increment belongs to an application of this project
		// within the given cycle.
		List<CreditAllocation> creditAllocs = getDbCreditAllocations(billingCycle.billingId, project.appId);
		for (CreditAllocation creditAlloc : creditAllocs) {
			CreditUtilizationDto dtoCreditUtil = new CreditUtilizationDto(creditAlloc);
			dtoCreditUtils.add(dtoCreditUtil);
		}
		dtoCreditApplied.setCreditUtilizations(dtoCreditUtils);
		return dtoCreditApplied;
	}


	/**
	 * SaaS admin only: validates the request, then saves a new usage credit and echoes the
	 * normalized request back.
	 */
	public CreditAwardReqDto putUsageCredit(JsonNode payload, AuthToken token)
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		// After validation, project holds the resolved project's appId as a string, so the lookup
		// below takes the UUID path.
		CreditAwardReqDto dtoCreditReq = validateUsageCreditReq(payload);
		Application project = getDbProject(dtoCreditReq.project);
		CreditUsage creditUsage = new CreditUsage(dtoCreditReq.beginAt, dtoCreditReq.expiryAt, project, dtoCreditReq.credit);
		// Saved with overwrite false, so it is always added as a new credit; a null result is
		// reported as a generic error.
		creditUsage = meteringDb.saveObject(creditUsage, false);
		if (creditUsage == null)
			exceptionGenericError("Unable to save usage credit.");
		return dtoCreditReq;
	}


	/**
	 * A usage credit must not name an adapter and must have beginAt and credit; a missing expiryAt
	 * becomes 0. The project is resolved by the product rules and replaced with its appId.
	 */
	private CreditAwardReqDto validateUsageCreditReq(JsonNode creditReq)
	{
		CreditAwardReqDto dtoCreditReq = null;
		try {
			dtoCreditReq = ObjectMapperFactory.getFullInstance().treeToValue(creditReq, CreditAwardReqDto.class);

		} catch (JsonProcessingException e) {
			exceptionInvalidPayload(e.getMessage());
		}

		// Any non-blank adapter value is refused, because only consumption credits are tied to an
		// adapter.
		if ( ! isNullOrEmpty(dtoCreditReq.adapter))
			exceptionInvalidPayload("Unrecognized field.");
		else if (dtoCreditReq.beginAt == null || dtoCreditReq.credit == null)
			exceptionInvalidPayload("Missing required field.");
		if (dtoCreditReq.expiryAt == null)
			dtoCreditReq.expiryAt = 0L;

		try {
			Application project = resolveProject(dtoCreditReq.project);
			// Replaces the name or id sent by the caller with the resolved appId string, so the
			// saved credit and the echoed request refer to the same project.
			dtoCreditReq.project = project.appId.toString();
		} catch (UnsupportedOperationException e) {
			exceptionInvalidPayload("Unrecognized or missing field.");
		}

		return dtoCreditReq;
	}


	/**
	 * SaaS admin only: like putUsageCredit but tied to one adapter, which is looked up by name and
	 * must exist.
	 */
	public CreditAwardReqDto putConsumptionCredit(JsonNode payload, AuthToken token)
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		CreditAwardReqDto dtoCreditReq = validateConsumptionCreditReq(payload);
		Application project = getDbProject(dtoCreditReq.project);
		// The adapter is resolved only by name through getAdapterByName, not by numeric id.
		Adapter adapter = getDbAdapter(dtoCreditReq.adapter);
		CreditConsumption creditConsump = new CreditConsumption(dtoCreditReq.beginAt, dtoCreditReq.expiryAt, project, adapter, dtoCreditReq.credit);
		creditConsump = meteringDb.saveObject(creditConsump, false);
		if (creditConsump == null)
			exceptionGenericError("Unable to save consumption credit.");
		return dtoCreditReq;
	}


	/**
	 * Same rules as validateUsageCreditReq, except that the adapter is required instead of
	 * forbidden.
	 */
	private CreditAwardReqDto validateConsumptionCreditReq(JsonNode creditReq)
	{
		CreditAwardReqDto dtoCreditReq = null;
		try {
			dtoCreditReq = ObjectMapperFactory.getFullInstance().treeToValue(creditReq, CreditAwardReqDto.class);

		} catch (JsonProcessingException e) {
			exceptionInvalidPayload(e.getMessage());
		}

		if (isNullOrEmpty(dtoCreditReq.adapter)
				|| dtoCreditReq.beginAt == null || dtoCreditReq.credit == null)
			exceptionInvalidPayload("Missing required field.");
		if (dtoCreditReq.expiryAt == null)
			dtoCreditReq.expiryAt = 0L;

		try {
			Application project = resolveProject(dtoCreditReq.project);
			dtoCreditReq.project = project.appId.toString();
		} catch (UnsupportedOperationException e) {
			exceptionInvalidPayload("Unrecognized or missing field.");
		}

		return dtoCreditReq;
	}


	/**
	 * Reports the stored broker list and broker version. All three properties must exist, so a
	 * partial configuration counts as none.
	 */
	public ConfigKafkaDto getKafkaConfig(AuthToken token)
	{
		verifySecurity(AccessType.ALL, null, token);

		ConfigKafkaDto dtoConfig = null;
		try {
			String brokers = getDbPropertyValue("KafkaBrokers");
			String brokerVersion = getDbPropertyValue("KafkaBrokerVersion");
			// The client version is read only to confirm that it exists; its value is not
			// returned.
			getDbPropertyValue("KafkaClientVersion");
			dtoConfig = new ConfigKafkaDto(brokers, brokerVersion);
		} catch (NoSuchElementException e) {
			// Any missing property replaces the original message with one that says no cluster is
			// registered.
			exceptionNoSuchElement("No internal Kafka Cluster is registered with this Taldadex Cluster.");
		}
		return dtoConfig;
	}


	/**
	 * SaaS admin only: the cluster is validated and probed before anything is written, so an
	 * unreachable cluster leaves the stored settings unchanged.
	 */
	public ConfigKafkaDto putKafkaConfig(JsonNode payload, AuthToken token)
			throws KafkaException
	{
		verifySecurity(AccessType.SAASADMIN, null, token);

		ConfigKafkaDto dtoConfig = validateKafkaConfig(payload);
		// The client version returned by validation is stored as text; String.valueOf(2.1d) gives
		// "2.1".
		String clientVersion = String.valueOf(validateKafkaCluster(dtoConfig.bootstrapBrokers, dtoConfig.brokerVersion));
		PropertyValue pvBrokers = new PropertyValue("KafkaBrokers", dtoConfig.bootstrapBrokers);
		PropertyValue pvBrokerVersion = new PropertyValue("KafkaBrokerVersion", dtoConfig.brokerVersion);
		PropertyValue pvClientVersion = new PropertyValue("KafkaClientVersion", clientVersion);
		// All three properties are saved with overwrite set, replacing earlier values. The null
		// check runs after all three saves.
		pvBrokers = meteringDb.saveObject(pvBrokers, true);
		pvBrokerVersion = meteringDb.saveObject(pvBrokerVersion, true);
		pvClientVersion = meteringDb.saveObject(pvClientVersion, true);
		if (pvBrokers == null || pvBrokerVersion == null || pvClientVersion == null)
			exceptionGenericError("Unable to save Kafka config.");
		return dtoConfig;
	}


	/**
	 * Requires a non-blank broker list and broker version; other fields of the DTO are not checked
	 * here.
	 */
	private ConfigKafkaDto validateKafkaConfig(JsonNode config)
	{
		ConfigKafkaDto dtoConfig = null;
		try {
			dtoConfig = ObjectMapperFactory.getFullInstance().treeToValue(config, ConfigKafkaDto.class);

		} catch (JsonProcessingException e) {
			exceptionInvalidPayload(e.getMessage());
		}

		if (isNullOrEmpty(dtoConfig.bootstrapBrokers)
				|| isNullOrEmpty(dtoConfig.brokerVersion))
			exceptionInvalidPayload("Missing required field.");
		return dtoConfig;
	}


	/**
	 * @param brokers		Comma-separated list of broker IPs with port numbers
	 * @param brokerVersion	Minimum supported Kafka broker version for now is 2.1.
	 * @return	client version for the supported brokerVersion (major.minor version format)
	 */
	private double validateKafkaCluster(String brokers, String brokerVersion)
			throws KafkaException
	{
		// The whole string must be digits separated by single dots, so "2.8.1" passes while "2.x"
		// or "2..1" fail. This also guarantees that the parse below gets only digits.
		Pattern p = Pattern.compile("\\d+(\\.\\d+)*");	// dot-decimal format like '0', '0.1.2.3'
		Matcher m = p.matcher(brokerVersion);
		if ( ! m.matches())
			exceptionInvalidPayload("Incorrect dot-decimal format for Kafka broker version.");

		// Only major.minor is kept as a decimal: "2.8.1" becomes 2.8 and "3" becomes 3.0. Values
		// below 2.1 are refused, for example "2.0" or "1.9.9".
		String[] versionParts = brokerVersion.split("\\.");
		String partVersion = versionParts[0];
		if (versionParts.length > 1)
			partVersion += "." + versionParts[1];
		double serverVersion = Double.parseDouble(partVersion);
		if (serverVersion < 2.1)
			exceptionInvalidPayload("Minimum Kafka broker version supported is: 2.1");

		/*
		 * Instantiate a KafkaUtilsIntf instance using client version 2.1
		 * and let it reach the cluster through the given brokers list.
		 */
		double clientVersion = 2.1d;
		// The caller's context loader is saved so it can be restored whatever happens during the
		// probe.
		ClassLoader savedLoader = Thread.currentThread().getContextClassLoader();
		try {
			// The Kafka utilities are loaded for client version 2.1 through their own module class
			// loader.
			KafkaUtilsIntf kafkaUtils = KafkaStreamUtils.loadKafkaUtilsClass(clientVersion);
			ModuleClassLoader moduleLoader = (ModuleClassLoader) kafkaUtils.getClass().getClassLoader();
			// Set as the context loader so that classes the utilities resolve through the thread
			// context come from the same module.
			Thread.currentThread().setContextClassLoader(moduleLoader);
			// Used only as a reachability probe; the result is ignored and any KafkaException
			// propagates to putKafkaConfig, which then saves nothing.
			kafkaUtils.getDiskUsage(brokers);	// probe the cluster through the brokers list
		} finally {
			// Runs on success and failure alike, so the request thread never keeps the module
			// loader.
			Thread.currentThread().setContextClassLoader(savedLoader);	// restore back
		}

		// Always 2.1 whenever validation passes, whatever broker version was given.
		return clientVersion;
	}


}
