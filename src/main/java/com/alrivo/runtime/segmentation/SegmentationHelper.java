/*
 * Decides which licensed features may be used, based on the current LicenseInfo read from the
 * metadata repository. On a server node the LicenseInfo comes from the local cache; otherwise it
 * comes from the repository itself. Features are sorted into states, add-on features move between
 * the enabled and disabled lists, and changes are written back with updateMetaObject. Compile-time
 * checks reject features or ML functions that the tier does not allow. A non-segmented license
 * skips most checks, and disabling a feature first confirms that no non-system application still
 * uses it.
 */
package com.alrivo.runtime.segmentation;

import com.alrivo.analytics.regressions.Helpers;
import com.alrivo.analytics.regressions.LeastSquares;
import com.alrivo.analytics.regressions.LeastSquaresPredictor;
import com.alrivo.analytics.regressions.PredictionResult;
import com.alrivo.exception.CompilationException;
import com.alrivo.license.LicenseManager;
import com.alrivo.license.LicenseManager.Option;
import com.alrivo.license.LicenseManager.ProductTier;
import com.alrivo.license.LicenseOptionChecker;
import com.alrivo.license.RemoteLicenseManager;
import com.alrivo.metaRepository.MDLocalCache;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ServerNodeHelper;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.Cache;
import com.alrivo.runtime.meta.MetaInfo.Flow;
import com.alrivo.runtime.meta.MetaInfo.LicenseInfo;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.meta.MetaInfo.Source;
import com.alrivo.runtime.meta.MetaInfo.Stream;
import com.alrivo.runtime.meta.MetaInfo.Target;
import com.alrivo.runtime.meta.MetaInfo.Window;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.DeployUtility;
import com.alrivo.uuid.UUID;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SegmentationHelper {

	/**
	 * Adapter class names that count as using BIDIRECTIONAL when a source or target built on them
	 * has a non-empty BiDirectionalMarkerTable property; the set is public and mutable.
	 */
	public static final Set<String> bidirectionalAdapters;
	/**
	 * Feature names governed by a license Option rather than by the feature lists; lookups
	 * upper-case the key before checking this set.
	 */
	private static final Set<String> optionsThatAreFeatures;
	static {
		bidirectionalAdapters = new HashSet<>(Arrays.asList("com.alrivo.proc.OracleReader_1_0", "com.taldadex.proc.PostgresReader_1_0",
				"com.alrivo.proc.MariaDBReader_1_0", "com.alrivo.proc.MySQLReader_1_0", "com.alrivo.proc.DatabaseWriter_1_0"));
		optionsThatAreFeatures = new HashSet<>(Arrays.asList("BIDIRECTIONAL"));
	}

	/**
	 * A non-segmented license yields an empty map. Otherwise every name in the four license lists
	 * gets a state, and all four lists must be non-null because they are iterated without checks.
	 */
	public static Map<String, FeatureState> getFeatureStates() throws MetaDataRepositoryException{
		Map<String, FeatureState> featureStateMap = new HashMap<>();
		LicenseInfo licenseInfo = getCurrentLicense();

		if (!isLicenseSegmented(licenseInfo))
			return featureStateMap;

		List<String> defaultFeatureList = licenseInfo.getDefaultFeatureList();
		List<String> notApplicableFeatureList = licenseInfo.getNotApplicableFeatureList();
		List<String> addOnDisabledFeatureList = licenseInfo.getAddOnDisabledFeatureList();
		List<String> addOnEnabledFeatureList = licenseInfo.getAddOnEnabledFeatureList();

		// Iterate over features to set feature values
		for(int i = 0; i < notApplicableFeatureList.size(); i++)
			featureStateMap.put(notApplicableFeatureList.get(i), FeatureState.NOTAPPLICABLE);

		// Each loop overwrites the earlier ones, so a name in several lists keeps the state of the
		// last list; e.g. a name in both the default and add-on-disabled lists ends as
		// ADDON_DISABLED.
		for(int i = 0; i < defaultFeatureList.size(); i++)
			featureStateMap.put(defaultFeatureList.get(i), FeatureState.DEFAULT);

		for(int i = 0; i < addOnEnabledFeatureList.size(); i++)
			featureStateMap.put(addOnEnabledFeatureList.get(i), FeatureState.ADDON_ENABLED);

		for(int i = 0; i < addOnDisabledFeatureList.size(); i++)
			featureStateMap.put(addOnDisabledFeatureList.get(i), FeatureState.ADDON_DISABLED);

		// check `Bidirectional` license option and set the feature state of `BIDIRECTIONAL` feature to `DEFAULT` if this option is set to true
		boolean isOptionSet;
		LicenseOptionChecker licenseOptionChecker = LicenseOptionChecker.getLicenseOptionCheckerInstance();
		isOptionSet = licenseOptionChecker.checkIfOptionIsSet(Option.Bidirectional);
		// replace only changes an existing entry, so if the option is set but BIDIRECTIONAL is in
		// no list, no entry is added.
		if (featureStateMap.keySet().contains("BIDIRECTIONAL") && isOptionSet){
			featureStateMap.replace("BIDIRECTIONAL",FeatureState.DEFAULT);
		}
		return featureStateMap;
	}

	/**
	 * Returns the first LicenseInfo flagged isCurrentLicense, in the set's iteration order. A null
	 * set and a set with no current license (including an empty set) each throw, with different
	 * messages.
	 */
	public static LicenseInfo getCurrentLicense() throws MetaDataRepositoryException {
		Set<LicenseInfo> setOfLicenseDetails;
		// The local cache is used only when a BaseServer exists and reports isServer; clients and
		// a missing BaseServer go to the repository.
		if(BaseServer.getBaseServer()!=null && BaseServer.getBaseServer().isServer()){
			setOfLicenseDetails = (Set<LicenseInfo>) MDLocalCache.getInstance().getByEntityType(EntityType.LICENSE, WASecurityManager.get().getTOKEN());

		} else{
			setOfLicenseDetails = (Set<LicenseInfo>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.LICENSE, WASecurityManager.get().getTOKEN());
		}
		if (setOfLicenseDetails == null)
			throw new MetaDataRepositoryException("No LicenseInfo found in MDR.");
		Iterator<LicenseInfo> iterator = setOfLicenseDetails.iterator();
		while (iterator.hasNext()) {
			LicenseInfo licenseInfo = iterator.next();
			if (licenseInfo.isCurrentLicense()) {
				return licenseInfo;
			}
		}
		throw new MetaDataRepositoryException("No valid LicenseInfo found in MDR.");
	}

	// helper function for EnableFeature/DisableFeature commands
	public static boolean isValidFeature(String key){
		// A null key is never valid.
		if (key == null)
			return false;
		// Compares against the values of every static field of TaldadexFeatures, so the stored value
		// counts, not the field name. For example "dash_board" matches DASHBOARDS, but
		// "dashboards" does not.
		try {
			Field[] fields = TaldadexFeatures.class.getDeclaredFields();
			for(Field f: fields) {
				// get(null) reads the field statically; every field in TaldadexFeatures is static,
				// so no instance is needed.
				Object o = f.get(null);
				if (o != null && o.toString().equals(key.toUpperCase()))
						return true;
			}
		} catch (IllegalAccessException e) {
			// A field that cannot be read makes the whole check fail rather than skipping to the
			// next field.
			return false;
		}
		return false;
	}

	// helper function for DisableFeature command
	public static void verifyNoApplicationsUseFeature(String key) throws Exception {
		// Holds application full names; being a set, an application found through several entities
		// is listed once.
		Set<String> appsWithFeature = new HashSet<>();
		MetadataRepository mdr = MetadataRepository.getINSTANCE();
		// Cases that filter entities add to this empty set, while cases that block on every
		// instance of a type replace it with the repository's set.
		Set<MetaObject> entities = new HashSet<>();
		// disableFeature upper-cases the key before this call. Keys with no case (e.g.
		// MLFUNCTIONS) and FLM leave entities empty, so nothing blocks disabling them.
		switch (key){
			// ADAPTER
		case TaldadexFeatures.OPENPROCESSOR:
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.OPENPROCESSOR, WASecurityManager.get().getTOKEN());
			break;
		case TaldadexFeatures.EXTERNAL_CACHE:
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.EXTERNALCACHE, WASecurityManager.get().getTOKEN());
			break;
		case TaldadexFeatures.BIDIRECTIONAL:
			// An application counts when any of its sources or targets uses a listed adapter and
			// has a non-empty BiDirectionalMarkerTable; the application itself, not the source or
			// target, is added.
			Set<Flow> bidirectionalApps = (Set<Flow>) mdr.getByEntityType(EntityType.APPLICATION, WASecurityManager.get().getTOKEN());
			if(bidirectionalApps != null){
				for(Flow app: bidirectionalApps){
					Map<EntityType, LinkedHashSet<UUID>> objects = app.objects;
					if (objects.containsKey(EntityType.SOURCE)) {
						for (UUID uuid : objects.get(EntityType.SOURCE)) {
							Source src = (Source) MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
							if (bidirectionalAdapters.contains(src.adapterClassName) && src.properties.get("BiDirectionalMarkerTable") != null && !(src.properties.get("BiDirectionalMarkerTable").toString().isEmpty()))
								entities.add(app);
						}
					}
					if (objects.containsKey(EntityType.TARGET)) {
						for (UUID uuid : objects.get(EntityType.TARGET)) {
							Target target = (Target) MetadataRepository.getINSTANCE().getMetaObjectByUUID(uuid, WASecurityManager.get().getTOKEN());
							if (bidirectionalAdapters.contains(target.adapterClassName) && target.properties.get("BiDirectionalMarkerTable") != null && !(target.properties.get("BiDirectionalMarkerTable").toString().isEmpty()))
								entities.add(app);
						}
					}
				}
			}
			break;
			// CACHE
		case TaldadexFeatures.EVENTTABLE:
			// Only caches flagged as event tables block; ordinary caches do not.
			Set<Cache> eventTableCache = (Set<Cache>) mdr.getByEntityType(EntityType.CACHE, WASecurityManager.get().getTOKEN());
			if(eventTableCache!=null){
				for(Cache cache: eventTableCache){
					if(cache.isEventTable())
						entities.add(cache);
				}
			}
			break;
			// LAYER
		case TaldadexFeatures.DASHBOARDS:
			// Any existing dashboard blocks at once, and the message lists the dashboards rather
			// than applications.
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.DASHBOARD, WASecurityManager.get().getTOKEN());
			if(entities != null && !entities.isEmpty())
				throw new Exception ("Cannot disable " + key + ". The following dashboards still exist: " + entities.toString());
			break;
			// STORE
		case TaldadexFeatures.EXCEPTION_STORE:
			// Applications in the Global or System$Alerts namespaces are ignored; any other
			// application with a non-empty exception store name counts.
			Set<Flow> exceptionStoreApps = (Set<Flow>) mdr.getByEntityType(EntityType.APPLICATION, WASecurityManager.get().getTOKEN());
			if(exceptionStoreApps!=null){
				for(Flow app: exceptionStoreApps){
					String exceptionStoreName = app.getExceptionstoreName();
					String namespace = app.getNsName();
					if(!isNamespaceInternal(namespace) && exceptionStoreName != null && !exceptionStoreName.isEmpty())
						entities.add(app);
				}
			}
			break;
		case TaldadexFeatures.WACTION_STORE:
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.WACTIONSTORE, WASecurityManager.get().getTOKEN());
			break;
			// OPERATOR
		case TaldadexFeatures.FLM:
			break;
		case TaldadexFeatures.PARTITIONEDWINDOWS:
			// Only windows with at least one partitioning field count; unpartitioned windows do
			// not block.
			Set<Window> windows = (Set<Window>) mdr.getByEntityType(EntityType.WINDOW, WASecurityManager.get().getTOKEN());
			if (windows != null){
				for(Window window: windows) {
					List<String> partitionedExpressions = window.partitioningFields;
					if (partitionedExpressions != null && !partitionedExpressions.isEmpty()) {
						entities.add(window);
					}
				}
			}
			break;
		case TaldadexFeatures.PERSISTENTSTREAMS:
			// Any stream with a non-null pset counts, even an empty one.
			Set<Stream> persistentStreams = (Set<Stream>) mdr.getByEntityType(EntityType.STREAM, WASecurityManager.get().getTOKEN());
			if (persistentStreams != null){
				for(Stream stream: persistentStreams) {
					String persistSet = stream.pset;
					if (persistSet != null) {
						entities.add(stream);
					}
				}
			}
			break;
		case TaldadexFeatures.ROUTER_COMP:
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.ROUTER, WASecurityManager.get().getTOKEN());
			break;
		case TaldadexFeatures.WINDOWS:
			entities = (Set<MetaObject>) mdr.getByEntityType(EntityType.WINDOW, WASecurityManager.get().getTOKEN());
			break;
		}
		// Each entity is mapped to its owning application; entities without one, and system
		// applications, are skipped.
		for (MetaObject entity: entities){
			Flow app = MetaObject.getCurrentApp(entity);
			if (app != null && !DeployUtility.isSystemApp(app.getFullName()) && !appsWithFeature.contains(app.getFullName()))
				appsWithFeature.add(app.getFullName());
		}
		if (!appsWithFeature.isEmpty()){
			throw new Exception("Cannot disable " + key + ". The following applications use this feature: " + appsWithFeature.toString());
		}
	}

	/**
	 * Non-segmented licenses report the command as nonexistent. The only successful path moves the
	 * key from the disabled list to the enabled list and persists the license; every other outcome
	 * throws. A null enabled list also lands in the already-enabled branch.
	 */
	public static boolean enableFeature(String key) throws Exception {
		LicenseInfo licenseInfo = getCurrentLicense();

		if (!isLicenseSegmented(licenseInfo))
			throw new Exception("This command does not exist.");

		if(!isValidFeature(key))
			throw new Exception("The feature is not valid.");

		// Upper-casing comes after validation because the lists hold upper-case values; e.g.
		// "dash_board" becomes "DASH_BOARD".
		key = key.toUpperCase();

		// verify feature is not enabled
		List<String> addOnEnabledFeatures = licenseInfo.getAddOnEnabledFeatureList();
		if (addOnEnabledFeatures != null && !addOnEnabledFeatures.contains(key)) {
			// enable feature
			List<String> addOnDisabledFeatures = licenseInfo.getAddOnDisabledFeatureList();
			List<String> featuresNotAvailable = licenseInfo.getNotApplicableFeatureList();
			if(addOnDisabledFeatures!=null && addOnDisabledFeatures.contains(key)) {
				// The lists returned by licenseInfo are changed in place and set back, then
				// updateMetaObject saves the whole LicenseInfo.
				addOnEnabledFeatures.add(key);
				licenseInfo.setAddOnEnabledFeatureList(addOnEnabledFeatures);
				addOnDisabledFeatures.remove(key);
				licenseInfo.setAddOnDisabledFeatureList(addOnDisabledFeatures);
				MetadataRepository.getINSTANCE().updateMetaObject(licenseInfo, WASecurityManager.get().getTOKEN());
				return true;
			}
			else if (featuresNotAvailable != null && featuresNotAvailable.contains(key)){
				throw new Exception("The feature: " + key + " is not available.");
			}
			else {
				throw new Exception("The feature: " + key + " is available by default and cannot be altered.");
			}
		}
		else {
			throw new Exception("The feature : " + key + " is already enabled.");
		}
	}

	/**
	 * Mirrors enableFeature, moving the key from the enabled list to the disabled list, but runs
	 * the usage check first.
	 */
	public static boolean disableFeature(String key) throws Exception {
		LicenseInfo licenseInfo = getCurrentLicense();

		if (!isLicenseSegmented(licenseInfo))
			throw new Exception("This command does not exist.");

		if(!isValidFeature(key))
			throw new Exception("The feature is not valid.");

		key = key.toUpperCase();
		// Because this runs before the list checks, a feature still in use fails with the usage
		// message even when it is already disabled or is a default feature.
		verifyNoApplicationsUseFeature(key);

		// verify feature is not disabled
		List<String> addOnDisabledFeatures = licenseInfo.getAddOnDisabledFeatureList();
		if (addOnDisabledFeatures  != null && !addOnDisabledFeatures.contains(key)) {
			// disable feature
			List<String> addOnEnabledFeatures = licenseInfo.getAddOnEnabledFeatureList();
			List<String> featuresNotAvailable = licenseInfo.getNotApplicableFeatureList();
			if(addOnEnabledFeatures  !=null && addOnEnabledFeatures.contains(key)) {
				addOnDisabledFeatures.add(key);
				licenseInfo.setAddOnDisabledFeatureList(addOnDisabledFeatures);
				addOnEnabledFeatures.remove(key);
				licenseInfo.setAddOnEnabledFeatureList(addOnEnabledFeatures);
				MetadataRepository.getINSTANCE().updateMetaObject(licenseInfo, WASecurityManager.get().getTOKEN());
				return true;
			}
			else if (featuresNotAvailable != null && featuresNotAvailable.contains(key)){
				throw new Exception("The feature: " + key + " is not available.");
			}
			else {
				throw new Exception("The feature: " + key + " is available by default and cannot be altered.");
			}
		}
		else {
			throw new Exception("The feature : " + key + " is already disabled.");
		}
	}

	/**
	 * Non-segmented licenses enable everything. Enterprise+ and ADS tiers are opt-out: a key is
	 * enabled unless it is in the disabled list. Other tiers are opt-in: the key must be in the
	 * default or add-on-enabled list. The key is compared case-sensitively, as given; e.g.
	 * "WINDOWS" on a lower tier, absent from both lists, returns false.
	 */
	public static boolean isFeatureEnabled(String key) throws MetaDataRepositoryException {
		LicenseInfo licenseInfo = getCurrentLicense();

		if (!isLicenseSegmented(licenseInfo))
			return true;


		// Enterprise+ is matched by name, ignoring case, while ADS tiers are matched by membership
		// in LicenseManager.ADS_PRODUCT_TIERS.
		if (licenseInfo.getProductTier().toString().equalsIgnoreCase(ProductTier.ENTERPRISEPLUS.toString())
				|| LicenseManager.ADS_PRODUCT_TIERS.contains(licenseInfo.getProductTier())) {
			// retrieve list of features that are disabled
			List<String> addOnDisabledFeatureList = licenseInfo.getAddOnDisabledFeatureList();
			if (addOnDisabledFeatureList != null && addOnDisabledFeatureList.contains(key))
				return false; // this feature has been disabled
			else
				return true; // all features are enabled by default at Enterprise+ and ADS tiers
		} else {
			// retrieve lists of features that are default and able to be activated
			List<String> addOnEnabledFeatureList = licenseInfo.getAddOnEnabledFeatureList();
			List<String> defaultFeatureList = licenseInfo.getDefaultFeatureList();
			if ((defaultFeatureList != null && defaultFeatureList.contains(key)) || (addOnEnabledFeatureList != null && addOnEnabledFeatureList.contains(key)))
				return true;  // feature is default or has been explicitly activated
			else
				return false; // status of feature is "not available", or feature has not been activated/is disabled by default
		}
	}

	/**
	 * Reads the tier from LicenseManager, not from the repository LicenseInfo used by the other
	 * methods.
	 */
	public static ProductTier getCurrentTier() {
		return LicenseManager.get().getProductTier();
	}

	// throws exception if feature is not available to use at current tier/with current license
	public static void checkFeatureAvailability(String key) throws MetaDataRepositoryException {

		// first check if option based
		if (checkOptionsThatAreFeatures(key)){
			// An option-backed feature whose option is set passes before any license lookup.
			return;
		}
		// get the current license
		LicenseInfo licenseInfo = getCurrentLicense();

		boolean isSegmented = isLicenseSegmented(licenseInfo);
		// Three outcomes follow. Non-segmented with an ordinary key returns. Non-segmented with an
		// option-backed key whose option is unset throws the option message; e.g. BIDIRECTIONAL
		// without the Bidirectional option. Segmented licenses apply the tier and list checks even
		// to option-backed keys.
		if (isSegmented || !optionsThatAreFeatures.contains(key.toUpperCase()))  {
			if (!isSegmented) {
				return;
			}
			else {
				// verify that feature is applicable to the user's tier
				List<String> notApplicableFeatureList = licenseInfo.getNotApplicableFeatureList();
				// The not-applicable list must be non-null, and the key is matched
				// case-sensitively here, unlike the upper-cased option lookup above.
				if (notApplicableFeatureList.contains(key))
					throw new CompilationException("The " + key + " feature is not available on Taldadex " + licenseInfo.getProductTier() + ".");

				// if so, verify that feature is enabled
				if (!isFeatureEnabled(key))
					throw new CompilationException("You are not licensed to use the " + key + " feature. Please enable this feature first.");
			}
		} else {
			throw new CompilationException("The " + key + " option is not available on this license.");
		}
	}

	/**
	 * Internal namespaces skip every check. Unlike the one-argument version, option-backed
	 * features get no special handling, and a non-segmented license always passes.
	 */
	public static void checkFeatureAvailability(String key, String namespace) throws MetaDataRepositoryException {
		if(isNamespaceInternal(namespace)){
			return;
		}
		// get the current license
		LicenseInfo licenseInfo = getCurrentLicense();

		boolean isSegmented = isLicenseSegmented(licenseInfo);
		if (isSegmented)  {
			// verify that feature is applicable to the user's tier
			List<String> notApplicableFeatureList = licenseInfo.getNotApplicableFeatureList();
			if (notApplicableFeatureList.contains(key))
				throw new CompilationException("The " + key + " feature is not available on Taldadex " + licenseInfo.getProductTier() + ".");

			// if so, verify that feature is enabled
			if (!isFeatureEnabled(key))
				throw new CompilationException("You are not licensed to use the " + key + " feature. Please enable this feature first.");
		}
	}

	/**
	 * Returns false for keys that are not option-backed. Otherwise it returns whether the Option
	 * whose name matches the key, ignoring case, is set; e.g. "bidirectional" matches
	 * Option.Bidirectional. It returns false when no Option matches.
	 */
	private static boolean checkOptionsThatAreFeatures(String key) throws MetaDataRepositoryException {
		if (!optionsThatAreFeatures.contains(key.toUpperCase()))
			return false;
		LicenseOptionChecker licenseOptionChecker = LicenseOptionChecker.getLicenseOptionCheckerInstance();
		for (Option opt : Option.values()){
			if (opt.toString().equalsIgnoreCase(key))
				return licenseOptionChecker.checkIfOptionIsSet(opt);
		}
		return false;
	}

	public static boolean isNamespaceInternal(String namespace){
		// Matches only the two internal namespace names, ignoring case; a null namespace is not
		// internal.
		if(namespace != null && (namespace.equalsIgnoreCase("Global") || namespace.equalsIgnoreCase("System$Alerts"))){
			return true;
		}
		return false;
	}

	public static List<String> getAddOnEnabledFeatures() throws MetaDataRepositoryException {
		LicenseInfo licenseInfo = getCurrentLicense();
		// Returns the license's own list as stored, which may be null.
		return licenseInfo.getAddOnEnabledFeatureList();
	}

	/**
	 * Collects the names of methods marked EnterprisePlus in four regression classes; names
	 * repeated across classes or overloads appear more than once.
	 */
	public static List<String> getEnterprisePlusMLFunctions(){
		List<String> enterprisePlusMLFunctions = new ArrayList<>();
		enterprisePlusMLFunctions.addAll(getMethodNamesFromClassForLicenseTier(LeastSquares.class, EnterprisePlus.class));
		enterprisePlusMLFunctions.addAll(getMethodNamesFromClassForLicenseTier(LeastSquaresPredictor.class, EnterprisePlus.class));
		enterprisePlusMLFunctions.addAll(getMethodNamesFromClassForLicenseTier(PredictionResult.class, EnterprisePlus.class));
		enterprisePlusMLFunctions.addAll(getMethodNamesFromClassForLicenseTier(Helpers.class, EnterprisePlus.class));
		return enterprisePlusMLFunctions;
	}

	private static List<String> getMethodNamesFromClassForLicenseTier(Class clazz, Class annotation){
		List<String> methodNames = new ArrayList<>();
		// getDeclaredMethods covers only methods declared in the class itself, not inherited ones,
		// and isAnnotationPresent sees the marker only if it is retained at runtime.
		Method[] methods = clazz.getDeclaredMethods();
		for(Method method : methods){
			if(method.isAnnotationPresent(annotation))
				methodNames.add(method.getName());
		}
		return methodNames;
	}

	// Throws if the function is an Enterprise+ ML function and the current tier is not ENTERPRISEPLUS
	public static void checkFunctionPermissions(String funcName){
		// The tier comes as a string from RemoteLicenseManager; NONSEGMENTED, matched ignoring
		// case, allows every function.
		String productTier = RemoteLicenseManager.getRemoteLicenseManagerInstance().getProductTier();
		if(productTier.equalsIgnoreCase(ProductTier.NONSEGMENTED.toString())){
			return;
		}
		List<String> enterprisePlusMLFunctions = ServerNodeHelper.enterprisePlusMLFunctions;
		if (enterprisePlusMLFunctions.contains(funcName)) {
			// Here the tier string must equal "ENTERPRISEPLUS" exactly, case included.
			if(!productTier.equals("ENTERPRISEPLUS"))
				throw new CompilationException("ML Functions are not available on Taldadex " + productTier + ".");
		}
	}

	// Method for checking if a license is segmented
	public static boolean isLicenseSegmented(LicenseInfo licenseInfo){
		// Any tier other than NONSEGMENTED, compared ignoring case, counts as segmented.
		if (licenseInfo.getProductTier().toString().equalsIgnoreCase(ProductTier.NONSEGMENTED.toString()))
			return false;
		else
			return true;
	}
}
