/*
 * Implements the LIST and DESCRIBE console commands over the metadata repository, either printing
 * text through the caller's renderer or returning JSON. list parses "list <types>" and hands each
 * requested plural type to printType (text for TUNGSTEN and UI callers) or printTypeJSON
 * (JSONObjects for API callers). Those two fetch one entity type with the context's auth token,
 * apply type-specific filters, and pass the set to printPretty or printPrettyJSON, or to the
 * dedicated session, library, add-on and smart-alert listers. describe resolves an optional type
 * and a possibly qualified name, special-cases cluster and smart-alert lookups, and otherwise
 * searches every matching entity type before printing, returning JSON or a 404 CommandResponse.
 */
package com.taldadex.commands.util;

import com.hazelcast.core.IMap;
import com.taldadex.commands.CommandLineProcessor;
import com.taldadex.commands.CommandResponse;
import com.alrivo.exception.CompilationException;
import com.alrivo.exception.Warning;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.UserJarsRepository;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.Context.Caller;
import com.alrivo.runtime.PartitionManager;
import com.alrivo.runtime.alert.api.SystemAlertsApi;
import com.alrivo.runtime.alert.api.SystemAlertsConsoleApi;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.meta.MetaInfo.Cache;
import com.alrivo.runtime.meta.MetaInfo.DeploymentGroup;
import com.alrivo.runtime.meta.MetaInfo.Initializer;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.meta.MetaInfo.Namespace;
import com.alrivo.runtime.meta.MetaInfo.PropertyTemplateInfo;
import com.alrivo.runtime.meta.MetaInfo.Role;
import com.alrivo.runtime.meta.MetaInfo.Server;
import com.alrivo.runtime.meta.MetaInfo.Target;
import com.alrivo.runtime.meta.MetaInfo.User;
import com.alrivo.runtime.meta.MetaInfo.WActionStore;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.security.SessionInfo;
import com.alrivo.utility.GenerateTableFormat;
import com.alrivo.utility.Utility;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Holds only static methods and a logger, so no state is shared between calls; each call reads the
 * caller kind, auth token, current namespace and renderer from the Context it receives.
 */
public class ComponentMetadata {
	
	private final static Logger logger = LogManager.getLogger(ComponentMetadata.class);
	
	/**
	 * Handles "list <types>" and "list objects". For TUNGSTEN and UI callers the output goes to
	 * the renderer and null is returned; for API callers a JSONArray is returned that holds every
	 * JSONObject produced for the requested types. Throws CompilationException unless the command
	 * has exactly two space-separated words.
	 */
	public static Object list(String cmd, Context context) throws MetaDataRepositoryException, JSONException{
		Caller caller = context.getCaller();
		// A single trailing semicolon is dropped before trimming, so "list streams;" and "list
		// streams" parse the same way.
		if (!cmd.endsWith(";")){
			cmd = cmd.trim();
		} else {
			cmd = cmd.substring(0, cmd.length() - 1).trim();
		}
		// The split is on one space character, so extra spaces create empty words: "list  streams"
		// splits into ["list", "", "streams"], whose length of 3 fails the check below, and a bare
		// "list" gives length 1.
		String[] ar = cmd.trim().split(" ");
		if (ar.length != 2)
			throw new CompilationException("LIST command requires exactly one parameter.");
		
		// The order of this array sets the order of the sections printed for "list objects". Each
		// entry has a case in both printType and printTypeJSON, so none of them reaches the
		// default branch; types such as SESSIONS, LIBRARIES, GROUPS, WACACHES and EXCEPTIONSTORES
		// can only be listed by naming them directly.
		String [] possibleTypes = {"OPENPROCESSORS", "TYPES", "SORTERS", "STREAMS", "SOURCES", "TARGETS", "NAMESPACES", "WINDOWS", "EVENTTABLES", "CACHES", 
				"CQS", "APPLICATIONS", "FLOWS", "PROPERTYSETS", "PROPERTYVARIABLES", "WACTIONSTORES", "PROPERTYTEMPLATES", "SUBSCRIPTIONS", "SERVERS", 
				"DGS", "USERS", "ROLES", "NAMEDQUERIES", "PAGES", "DASHBOARDS", "QUERYVISUALIZATIONS", "ADDONS", "VAULTS", "EXTERNALCACHES", 
				"ROUTERS", "SMARTALERTS", "RESOURCE_LIMIT_POLICIES" };
		// ADDONS is listed only under a segmented license, where the command exists.
		List<String> objectTypes = new ArrayList<>(Arrays.asList(possibleTypes));
		// This check only affects the OBJECTS path. A direct "list addons" still reaches
		// listAddons or listAddonsJSON, and those throw a CompilationException themselves when the
		// license is not segmented.
		if (ar[1].equalsIgnoreCase("OBJECTS") && !SegmentationHelper.isLicenseSegmented(SegmentationHelper.getCurrentLicense()))
			objectTypes.remove("ADDONS");
		
		// Console and UI callers get text. Whatever printType returns is discarded, and list
		// itself returns null at the end.
		if (caller == Caller.TUNGSTEN
				|| caller == Caller.UI) {
			if (ar[1].equalsIgnoreCase("OBJECTS") ) {
				for (String type: objectTypes){
					// On the OBJECTS path cmd is passed as null, so each per-type lister is called
					// without the original command text.
					printType(type, null, context);
				}
			} else {
				printType(ar[1], cmd, context);
			}
		} else if (caller == Caller.API) {
			JSONArray jsonArray = new JSONArray();
			List<JSONObject> results = null;
			if (ar[1].equalsIgnoreCase("OBJECTS")) {
				for (String type : objectTypes) {
					results = printTypeJSON(type, null, context);
					for (JSONObject jsonObject : results) {
						jsonArray.put(jsonObject);
					}
				}
			} else {
				results = printTypeJSON(ar[1], cmd, context);
				for (JSONObject jsonObject : results) {
					jsonArray.put(jsonObject);
				}
			}
			return jsonArray;
		}
		// Callers other than TUNGSTEN, UI and API get null, and nothing is printed.
		return null;
	}

	//package access restriction - only exposed through list command
	/**
	 * 
	 * @param type - Plural object type name, e.g. STREAMS, SOURCES, TARGETS, NAMESPACES, APPLICATIONS, USERS
	 * @param cmd - Only used for SESSIONS, LIBRARIES, ADDONS and SMARTALERTS, else can be NULL 
	 * @param context
	 * @throws MetaDataRepositoryException - In case of repository error
	 * @throws JSONException 
	 */
	
	private static List<JSONObject> printTypeJSON(String type,String cmd, Context context) throws MetaDataRepositoryException, JSONException {//package access restriction - only exposed through list command
		// PluralToString drops only the last character, so STREAMS becomes STREAM, CQS becomes CQ
		// and DGS becomes DG; the cut is made before upper-casing, so "streams" also gives STREAM.
		// Cases whose plural is not singular plus S pass an explicit label instead, as
		// NAMEDQUERIES does.
		AuthToken token = context.getAuthToken();
		//gets singular name for plural type name
		String PluralToString = type.substring(0, type.length()-1).toUpperCase();
		@SuppressWarnings("unchecked")
		Set<MetaObject> l;
		// Matching is case-insensitive because the switch uses the upper-cased type. Unknown types
		// throw a Warning that carries the usage hint, where printType prints the same hint
		// instead.
		switch (type.toUpperCase()) {
		case "TYPES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TYPE, token);
			// Only TYPES, SORTERS, STREAMS, CQS, OPENPROCESSORS, APPLICATIONS and NAMEDQUERIES run
			// the set through Utility.removeInternalApplications. The other repository sets are
			// printed as fetched.
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "SORTERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SORTER,token);
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "STREAMS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.STREAM, token);
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "SOURCES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SOURCE,token);
			return printPrettyJSON(l, PluralToString, token);
		case "TARGETS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TARGET,token);
			return printPrettyJSON(l, PluralToString, token);
		case "NAMESPACES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.NAMESPACE,token);
			return printPrettyJSON(l, PluralToString, token);
		case "WINDOWS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WINDOW,token);
			return printPrettyJSON(l, PluralToString, token);
		case "EVENTTABLES":
		// Event tables and caches are stored under the single CACHE entity type and are told apart
		// only by Cache.isEventTable, so both plural names share this fetch and differ only in
		// which half is removed.
		case "CACHES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.CACHE,token);
			// Elements are removed through the iterator, which is the only way to drop them from
			// the set during this loop without a ConcurrentModificationException. Every element is
			// cast to Cache, so the set must hold only Cache objects.
			for (Iterator<MetaObject> iterator = l.iterator(); iterator.hasNext();){
				Cache metaObject = (Cache) iterator.next();
				if (type.toUpperCase().equalsIgnoreCase("EVENTTABLES") && !metaObject.isEventTable()){
					iterator.remove();
				}
				if (type.toUpperCase().equalsIgnoreCase("CACHES") && metaObject.isEventTable()){
					iterator.remove();
				}
			}
			return printPrettyJSON(l, PluralToString, token);
		case "EXTERNALCACHES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.EXTERNALCACHE,token);
			return printPrettyJSON(l, PluralToString, token);
		case "CQS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.CQ,token);
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "OPENPROCESSORS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.OPENPROCESSOR,token);
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "GROUPS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.GROUP,token);
			return printPrettyJSON(l, PluralToString, token);
		case "APPLICATIONS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.APPLICATION, token);
			l = Utility.removeInternalApplications(l);
			return printPrettyJSON(l, PluralToString, token);
		case "FLOWS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.FLOW, token);
			return printPrettyJSON(l, PluralToString, token);
		case "PROPERTYSETS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYSET,token);
			return printPrettyJSON(l, PluralToString, token);
		case "PROPERTYVARIABLES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYVARIABLE,token);
			return printPrettyJSON(l, PluralToString, token);	
		case "WACTIONSTORES":
			// Both WACTIONSTORES and EXCEPTIONSTORES read the WACTIONSTORE entity type. They
			// differ only in the Utility filter applied to the set before printing.
			return printPrettyJSON(Utility.removeExceptionsStores((Set<WActionStore>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WACTIONSTORE,token)), PluralToString, token);
		case "EXCEPTIONSTORES":
			return printPrettyJSON(Utility.removeWActionStores((Set<WActionStore>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WACTIONSTORE,token)), PluralToString, token);	
		case "PROPERTYTEMPLATES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYTEMPLATE,token);
			return printPrettyJSON(l, PluralToString, token);
		// The singular PROPERTYVARIABLE is accepted here too. Its JSON label is the type string
		// unchanged, so its keys read "propertyvariable1" and so on.
		case "PROPERTYVARIABLE":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYVARIABLE,token);
			return printPrettyJSON(l, type, token);	
		case "SUBSCRIPTIONS":
			// Subscriptions are targets whose isSubscription is true, collected into a new set. A
			// null repository result therefore yields an empty set, and the method returns an
			// empty list rather than null.
			Set<MetaObject> temp = new HashSet<MetaObject>();
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TARGET,token);
			if (l != null) {
				for (MetaObject obj : l) {
					if (((Target) obj).isSubscription()){
						temp.add(obj);
					}
				}	
			}
			return printPrettyJSON(temp, PluralToString, token);
		case "SERVERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SERVER,token);
			return printPrettyJSON(l, PluralToString, token);
	    // DEPLOYMENTGROUPS and DGS fetch the same DG entities. Only the label differs, because it
	    // is cut from whichever word was typed: "deploymentgroup1" versus "dg1".
	    case "DEPLOYMENTGROUPS":
		case "DGS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.DG,token);
			return printPrettyJSON(l, PluralToString, token);
		case "USERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.USER,token);
			return printPrettyJSON(l, PluralToString, token);
		case "ROLES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.ROLE,token);
			if (l != null) {
				Role role;
				String roleName, namespace;
				Iterator<MetaObject> iter = l.iterator();
				while(iter.hasNext()){
					role = (Role)iter.next();
					roleName = role.roleName;
					namespace = role.domain;
					// The role named saasadmin in the Global domain is removed before printing, so
					// it never appears in a role listing.
					if (roleName.equals("saasadmin") && namespace.equals("Global")) {
						iter.remove();
					}
				}			
			}
			return printPrettyJSON(l, PluralToString, token);
		case "NAMEDQUERIES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.QUERY,token);
			l = Utility.removeInternalApplications(l);
			// The label is given explicitly because dropping the last letter of NAMEDQUERIES would
			// give NAMEDQUERIE.
			return printPrettyJSON(l, "NAMEDQUERY", token);			
		case "WACACHES":
			// Cache names come from PartitionManager, not the metadata repository, so no auth
			// token is used for this case.
			Set<String> cacheNames = PartitionManager.getAllCacheNames();
			List<JSONObject> objList = new ArrayList<JSONObject>();
			if (cacheNames != null) {
				JSONObject jsonObject = new JSONObject();
				int i=1;
				for (String cacheName : cacheNames) {
					JSONObject wacacheObject = new JSONObject();
					wacacheObject.put("Name",cacheName);
					// All cache names go into a single JSONObject, with keys "WACACHE 1", "WACACHE
					// 2" and so on, each mapping to {"Name": cacheName}. The returned list
					// therefore has one element, or none when getAllCacheNames returns null.
					jsonObject.put("WACACHE " + i++, wacacheObject);
				}
				objList.add(jsonObject);
			}
			return objList;
		case "PAGES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PAGE, token);
			return printPrettyJSON(l, PluralToString, token);
		case "DASHBOARDS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.DASHBOARD, token);
			return printPrettyJSON(l, PluralToString, token);
		case "QUERYVISUALIZATIONS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.QUERYVISUALIZATION, token);
			return printPrettyJSON(l, PluralToString, token);
		// SESSIONS, LIBRARIES, ADDONS and SMARTALERTS bypass printPrettyJSON and build their own
		// JSON through dedicated listers.
		case "SESSIONS":
			return listSessionsJSON(cmd, context);
		case "LIBRARIES":
			return listLibrariesJSON(cmd, token);
		case "ADDONS":
			return listAddonsJSON(cmd, context);
		case "VAULTS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.VAULT, token);
			return printPrettyJSON(l, PluralToString, token);
		case "ROUTERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.ROUTER, token);
			return printPrettyJSON(l, PluralToString, token);
		case "CONNECTIONPROFILES":
		case "DATAPIPELINES":
			// The entity type is derived from the singular label, so CONNECTIONPROFILES resolves
			// through EntityType.valueOf("CONNECTIONPROFILE"). valueOf throws
			// IllegalArgumentException if the enum has no constant with that exact name.
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.valueOf(PluralToString), token);
			return printPrettyJSON(l, PluralToString, token);
		case "RESOURCE_LIMIT_POLICIES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.RESOURCELIMIT,token);
			return printPrettyJSON(l, PluralToString, token);
		case "SMARTALERTS":
			// The label passed is the enum name SYSALERTRULE, so the JSON keys become
			// "sysalertrule1", "sysalertrule2" and so on.
			return listSmartAlertsJSON(cmd, EntityType.SYSALERTRULE.name(), context);
		default:
			throw new Warning("List command is followed by an object type in plural form. e.g: 'List namespaces'");
		}
	}
	
	private static String printType(String type,String cmd, Context context) throws MetaDataRepositoryException {//package access restriction - only exposed through list command
		// Console twin of printTypeJSON: same switch and filters, but each case writes lines to
		// the context's renderer. The method always returns null.
		AuthToken token = context.getAuthToken();
		//gets singular name for plural type name
		String PluralToString = type.substring(0, type.length()-1).toUpperCase();
		@SuppressWarnings("unchecked")
		Set<MetaObject> l;
		switch (type.toUpperCase()) {
		case "TYPES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TYPE, token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "SORTERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SORTER,token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "STREAMS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.STREAM, token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "SOURCES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SOURCE,token);
			printPretty(l, PluralToString, context);
			break;
		case "TARGETS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TARGET,token);
			printPretty(l, PluralToString, context);
			break;
		case "NAMESPACES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.NAMESPACE,token);
			printPretty(l, PluralToString, context);
			break;
		case "WINDOWS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WINDOW,token);
			printPretty(l, PluralToString, context);
			break;
		case "EVENTTABLES":
		case "CACHES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.CACHE,token);
			for (Iterator<MetaObject> iterator = l.iterator(); iterator.hasNext();){
				Cache metaObject = (Cache) iterator.next();
				if (type.toUpperCase().equalsIgnoreCase("EVENTTABLES") && !metaObject.isEventTable()){
					iterator.remove();
				}
				if (type.toUpperCase().equalsIgnoreCase("CACHES") && metaObject.isEventTable()){
					iterator.remove();
				}
			}
			printPretty(l, PluralToString, context);
			break;
		case "EXTERNALCACHES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.EXTERNALCACHE,token);
			printPretty(l, PluralToString, context);
			break;
		case "CQS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.CQ,token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "OPENPROCESSORS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.OPENPROCESSOR,token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "GROUPS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.GROUP,token);
			printPretty(l, PluralToString, context);
			break;
		case "APPLICATIONS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.APPLICATION, token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, PluralToString, context);
			break;
		case "FLOWS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.FLOW, token);
			printPretty(l, PluralToString, context);
			break;
		case "PROPERTYSETS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYSET,token);
			printPretty(l, PluralToString, context);
			break;
		case "PROPERTYVARIABLES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYVARIABLE,token);
			printPretty(l, PluralToString, context);
			break;	
		case "WACTIONSTORES":
			printPretty(Utility.removeExceptionsStores((Set<WActionStore>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WACTIONSTORE,token)), PluralToString, context);
			break;
		case "EXCEPTIONSTORES":
			printPretty(Utility.removeWActionStores((Set<WActionStore>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.WACTIONSTORE,token)), PluralToString, context);
			break;	
		case "PROPERTYTEMPLATES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYTEMPLATE,token);
			printPretty(l, PluralToString, context);
			break;
		case "PROPERTYVARIABLE":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PROPERTYVARIABLE,token);
			// As in printTypeJSON, the singular PROPERTYVARIABLE is accepted. Its label is built
			// by cutting the singular string and appending "Y".
			printPretty(l, PluralToString.substring(0, type.length()-3).toUpperCase() + "Y", context);
			break;	
		case "SUBSCRIPTIONS":
			Set<MetaObject> temp = new HashSet<MetaObject>();
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.TARGET,token);
			if (l != null) {
				for (MetaObject obj : l) {
					if (((Target) obj).isSubscription()){
						temp.add(obj);
					}
				}	
			}
			// Because temp is never null, a missing target set prints nothing at all rather than
			// printPretty's "No SUBSCRIPTION found" message.
			printPretty(temp, PluralToString, context);
			break;
		case "SERVERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.SERVER,token);
			printPretty(l, PluralToString, context);
			break;
	    case "DEPLOYMENTGROUPS":
		case "DGS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.DG,token);
			printPretty(l, PluralToString, context);
			break;
		case "USERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.USER,token);
			printPretty(l, PluralToString, context);
			break;
		case "ROLES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.ROLE,token);
			if (l != null) {
				Role role;
				String roleName, namespace;
				Iterator<MetaObject> iter = l.iterator();
				while(iter.hasNext()){
					role = (Role)iter.next();
					roleName = role.roleName;
					namespace = role.domain;
					if (roleName.equals("saasadmin") && namespace.equals("Global")) {
						iter.remove();
					}
				}			
			}
			printPretty(l, PluralToString, context);
			break;
		case "NAMEDQUERIES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.QUERY,token);
			l = Utility.removeInternalApplications(l);
			printPretty(l, "NAMEDQUERY", context);
			break;			
		case "WACACHES":
			Set<String> cacheNames = PartitionManager.getAllCacheNames();
			if (cacheNames != null) {
				int i=1;
				for(String cacheName : cacheNames){
					// Printed lines read "WACACHE 1 =>  <name>", numbered in the iteration order
					// of the set returned by PartitionManager.
					CommandLineProcessor.printf("WACACHE " + i++ + " =>  " + cacheName + "\n", context.getRenderer());
				}
			}
			break;
		case "PAGES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.PAGE, token);
			printPretty(l, PluralToString, context);
			break;
		case "DASHBOARDS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.DASHBOARD, token);
			printPretty(l, PluralToString, context);
			break;
		case "QUERYVISUALIZATIONS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.QUERYVISUALIZATION, token);
			printPretty(l, PluralToString, context);
			break;
		case "SESSIONS":
			listSessions(cmd, context);
			break;
		case "LIBRARIES":
			listLibraries(cmd, context);
			break;
		case "ADDONS":
			listAddons(cmd, context);
			break;
		case "VAULTS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.VAULT, token);
			printPretty(l, PluralToString, context);
			break;
		case "ROUTERS":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.ROUTER, token);
			printPretty(l, PluralToString, context);
			break;
		case "CONNECTIONPROFILES":
		case "DATAPIPELINES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.valueOf(PluralToString), token);
			printPretty(l, PluralToString, context);
			break;
		case "SMARTALERTS":
			listSmartAlerts(cmd, EntityType.SYSALERTRULE.name(), context);
			break;
		case "RESOURCE_LIMIT_POLICIES":
			l = (Set<MetaObject>) MetadataRepository.getINSTANCE().getByEntityType(EntityType.RESOURCELIMIT,token);
			// Worked example: type "RESOURCE_LIMIT_POLICIES" has length 23, so PluralToString is
			// its first 22 characters. Cutting that to 20 characters gives "RESOURCE_LIMIT_POLIC",
			// and appending "Y" produces the label "RESOURCE_LIMIT_POLICY".
			printPretty(l, PluralToString.substring(0, type.length()-3).toUpperCase() + "Y", context);
			break;	
		default:
			// Unlike the JSON path, an unknown type prints the usage hint and returns normally
			// instead of throwing.
			CommandLineProcessor.multiPrint("List command is followed by an object type in plural form. e.g: 'List namespaces'\n", context.getRenderer());
		}
		return null;
	}
	
	/**
	 * Turns each object into its own single-key JSONObject whose key is the lower-cased label plus
	 * a running index, e.g. "stream1", "stream2". The value's shape depends on the object's class.
	 * Returns null for a null set and an empty list for an empty set.
	 */
	private static List<JSONObject> printPrettyJSON(Set<? extends MetaObject> set, String type, AuthToken token) throws MetaDataRepositoryException {
		List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
		if (set == null)
			return null;
		
		MetaObject object;
		// One counter numbers every branch, so server and agent keys share it: an agent first and
		// a server second produce "AGENT1" and "SERVER2".
		int i=1;
		for (Iterator<? extends MetaObject> iterator = set.iterator(); iterator.hasNext();) {
			JSONObject jsonObject = new JSONObject();
			object = (MetaObject) iterator.next();
			try {
				if (object instanceof Namespace) {
					// Namespaces are shown by bare name, because they are not themselves inside a
					// namespace.
					jsonObject.put(type.toLowerCase() + i++, object.name);
				} else if (object instanceof User) {
					String msg = object.name;
					User user = (User) object;
					if (!user.isUserActive())
						msg += "(inactive)";
					jsonObject.put(type.toLowerCase() + i++, msg);
				} else if (object instanceof Role) {
					jsonObject.put(type.toLowerCase() + i++, object.nsName + "." + object.name);
				} else if (object instanceof Server) {
					Server server = (Server) object;
					DeploymentGroup dg;
					JSONArray dgsJSON = new JSONArray();
					// Each deployment group id is resolved to its name with the caller's token.
					// When the lookup returns null, the entry keeps its uuid and gets an empty
					// name.
					for (UUID dgId : server.deploymentGroupsIDs) {
						dg = (DeploymentGroup) MetadataRepository.getINSTANCE().getMetaObjectByUUID(dgId, token);
						JSONObject dgJSON = new JSONObject();
						dgJSON.put("uuid", dgId.getUUIDString());
				        if (dg != null) {
				        	dgJSON.put("name", dg.name);
				        } 
				        else {
				        	dgJSON.put("name", "");
				        }
				        dgsJSON.put(dgJSON);
					}
					JSONObject serverJSON = new JSONObject();
					serverJSON.put("name", object.name);
					serverJSON.put("uuid", object.uuid);
					serverJSON.put("inDG", dgsJSON);

					// Server keys ignore the passed label and use AGENT or SERVER, depending on
					// the isAgent flag.
					jsonObject.put((server.isAgent ? "AGENT" : "SERVER") + i++, serverJSON);
				} else if (object instanceof DeploymentGroup) {
					DeploymentGroup dg = (DeploymentGroup) object;
					Server s;
					JSONArray serversJSON = new JSONArray();
					JSONObject serverJSON;
					// actualServers come from the keys of groupMembers, resolved by uuid; an
					// unresolved member gets an empty name. configuredServers are the plain names
					// in configuredMembers, which are not resolved.
					for (UUID sId : dg.groupMembers.keySet()) {
						s = (Server) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sId, token);
						serverJSON = new JSONObject();
						serverJSON.put("uuid", sId.getUUIDString());
				        if (s != null) {
				        	serverJSON.put("name",s.name);
				        } else {
				        	serverJSON.put("name", "");
				        }
				        serversJSON.put(serverJSON);
					}
					List<String> configuredServers = dg.configuredMembers;
					JSONArray configuredServersJSON = new JSONArray();
					for (String server : configuredServers) {
						JSONObject serverJSON2 = new JSONObject();
						serverJSON2.put("name", server);
						configuredServersJSON.put(serverJSON2);
					}
					JSONObject dgObject = new JSONObject();
					dgObject.put("name", object.name);
					dgObject.put("actualServers", serversJSON);
					dgObject.put("configuredServers", configuredServersJSON);
					dgObject.put("minimumRequiredServers",
							((DeploymentGroup) object).getMinimumRequiredServers());
					dgObject.put("applicationLimit", ((DeploymentGroup) object).getMaxApps());

					jsonObject.put(type.toLowerCase() + i++, dgObject);
				} else if (object instanceof PropertyTemplateInfo) {
					PropertyTemplateInfo pti = (PropertyTemplateInfo) object;
					JSONObject ptiJSON = new JSONObject();
					ptiJSON.put("name", pti.nsName + "." + pti.name);
					// A version is added only when it is non-null and not "0.0.0", so templates
					// with the default version show just their qualified name.
					if (pti.getAdapterVersion() != null
							&& !pti.getAdapterVersion().equals("0.0.0")) {
						ptiJSON.put("version", pti.getAdapterVersion());
					}
					jsonObject.put(type.toLowerCase() + i++, ptiJSON);
				} else {
					JSONObject obj = new JSONObject();
					// Every other type is shown as {"name": "<namespace>.<name>"}.
					obj.put("name", object.nsName + "." + object.name);
					jsonObject.put(type.toLowerCase() + i++, obj);
				}
				jsonObjectList.add(jsonObject);
			} catch (JSONException e) {
				logger.warn("Got an exception when creating JSON object. " + e.getMessage());
			}
		}
		return jsonObjectList;
	}

	/**
	 * Prints one line per object, in the form "<label> <n> =>  <text>", numbered from 1 in set
	 * iteration order. A null set prints "No <label> found"; an empty set prints nothing.
	 */
	private static void printPretty(Set<? extends MetaObject> l, String type, Context context) throws MetaDataRepositoryException {
		AuthToken token = context.getAuthToken();
		if(l == null){
			CommandLineProcessor.multiPrint("No " + type + " found\n", context.getRenderer());
			return;
		}
		
		MetaObject object;
		int i=1;
		for (Iterator<? extends MetaObject> iterator = l.iterator(); iterator.hasNext();) {
			object = (MetaObject) iterator.next();
			if (object instanceof Namespace){
				CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.name + "\n", context.getRenderer());
			} else if (object instanceof User) {
				String msg = type + " " + i++ + " =>  " + object.name;
				User user = (User) object;
				if (!user.isUserActive())
					msg += "(inactive)";
				
				CommandLineProcessor.multiPrint(msg + "\n", context.getRenderer());
			} else if (object instanceof Role) {
				CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.nsName + "." + object.name + "\n", context.getRenderer());
			} else if (object instanceof Server) {
				List<String> dgroups = new ArrayList<String>();
				UUID sId;
				DeploymentGroup dg;

				// Deployment group ids that do not resolve are shown as their uuid string, whereas
				// the JSON form uses an empty name for them.
				for (Iterator<UUID> iter = ((Server)object).deploymentGroupsIDs.iterator(); iter.hasNext(); ) { 
					sId = iter.next();
					dg = (DeploymentGroup) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sId, token);
					if (dg != null) 
						dgroups.add(dg.name);
					else
						dgroups.add(sId.getUUIDString());
				}
				// Example line: "SERVER 2 =>  node1 [<uuid>] in [default]", where the bracketed
				// list is the group names collected above.
				CommandLineProcessor.multiPrint((((Server) object).isAgent ? "AGENT" : "SERVER") + " " + i++ + " =>  " + object.name + " [" + object.uuid + "] in " + dgroups + "\n", context.getRenderer());
			} else if (object instanceof DeploymentGroup) {
				List<String> servers = new ArrayList<String>();
				UUID sId;
				Server s;
				for (Iterator<UUID> iter = ((DeploymentGroup) object).groupMembers.keySet().iterator(); iter.hasNext(); ) { 
					sId = iter.next();
					s = (Server) MetadataRepository.getINSTANCE().getMetaObjectByUUID(sId, token);
					if (s != null) 
						servers.add(s.name);
					else
						servers.add(sId.getUUIDString());
				}
				List<String> configuredServers = ((DeploymentGroup) object).configuredMembers;
				
				// Members that do not resolve by uuid appear as uuid strings in the actual-servers
				// list, while configured servers are printed exactly as stored.
				CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.name + " has actual servers " + servers + " and configured servers " + configuredServers + " with minimum required servers " + ((DeploymentGroup) object).getMinimumRequiredServers() + " and limit applications to "+ ((DeploymentGroup) object).getMaxApps() + "\n", context.getRenderer());
			} else if (object instanceof PropertyTemplateInfo) {
				PropertyTemplateInfo pti = (PropertyTemplateInfo) object;
				// As in the JSON form, a version is printed only when getAdapterVersion is
				// non-null and not "0.0.0".
				if (pti.getAdapterVersion() != null && !pti.getAdapterVersion().equals("0.0.0")){
					CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.nsName + "." + object.name + " VERSION " + pti.adapterVersion + "\n", context.getRenderer());
				} else {
					CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.nsName + "." + object.name + "\n", context.getRenderer());
				}
			} else {
				CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + object.nsName + "." + object.name + "\n", context.getRenderer());
			}
		}
	}
	
	/**
	 * Prints one line per live session from the cluster-wide auth token map, and only for users
	 * with the global admin role. Other users get a refusal message instead of an exception.
	 */
	private static void listSessions(String cmd, Context context) throws MetaDataRepositoryException{
		AuthToken token = context.getAuthToken();
		
		if (!Utility.checkGlobalAdminRoleForUser(context)){
			CommandLineProcessor.printf("Current User is not authorized to perform \"list sessions\" command\n", context.getRenderer());
			return;
		}
		
		String isCurrentSession, month, time, data;
		Date date;
		SessionInfo session;
		IMap<AuthToken, SessionInfo> authTokens = HazelcastSingleton.getAuthTokensMap();
		 Set<AuthToken> sessionTokens = authTokens.keySet();
		// Each key is looked up again with get, so the loop sees the session value present at the
		// time of each lookup.
		for(AuthToken sessionToken : sessionTokens){
			session = authTokens.get(sessionToken);
			// Expired sessions and sessions with an empty type are skipped, so neither ever
			// appears in the listing.
			if (session.isExpired())
				continue;
			if (session.type.isEmpty())
				continue;
						
			// The caller's own session is marked with "*"; every other row gets a space in that
			// column.
			isCurrentSession = token.equals(sessionToken) ? "*": " ";
			date = new Date(session.loginTime);
		    // java.util.Date's getMonth and getDate use the default time zone, and the short month
		    // name comes from the default locale, so the same login time can print differently on
		    // different servers.
		    month = DateFormatSymbols.getInstance().getShortMonths()[date.getMonth()];
			time =new SimpleDateFormat("HH:mm").format(date);
			// Columns are the marker, the user id left-aligned in 15, the month in 3, the day
			// right-aligned in 2, HH:mm, and the session type right-aligned in 18. A login on the
			// 5th of a month prints " 5" in the day column.
			data = String.format("%s %-15s %-3s %2d %s %18s %n", isCurrentSession,session.userId,month,date.getDate(),time,session.type);
			CommandLineProcessor.printf(data, context.getRenderer());
		}
		 
	}

	/**
	 * JSON form of listSessions, with one object per live session holding isCurrentSession,
	 * userId, month, date (day of month), time and sessionType. It applies the same expiry and
	 * empty-type filters.
	 */
	private static List<JSONObject> listSessionsJSON(String cmd, Context context) throws MetaDataRepositoryException {
		AuthToken token = context.getAuthToken();
		List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
		// Callers without the global admin role get an empty list and no message, unlike the
		// console form.
		if (!Utility.checkGlobalAdminRoleForUser(context))
			return jsonObjectList;
		
		String isCurrentSession, month, time;
		Date date;
		IMap<AuthToken, SessionInfo> authTokens = HazelcastSingleton.getAuthTokensMap();
		for (Map.Entry<AuthToken, SessionInfo> entry : authTokens.entrySet()) {
			JSONObject jsonObject = new JSONObject();
			SessionInfo session = entry.getValue();
			if (session.isExpired())
				continue;
			if (session.type.isEmpty()){
				continue;
			}
			isCurrentSession = token.equals(entry.getKey()) ? "*" : " ";
			date = new Date(session.loginTime);
			month = DateFormatSymbols.getInstance().getShortMonths()[date.getMonth()];
			time = new SimpleDateFormat("HH:mm").format(date);
			try {
				jsonObject.put("isCurrentSession", isCurrentSession);
				jsonObject.put("userId", session.userId);
				jsonObject.put("month", month);
				jsonObject.put("date", date.getDate());
				jsonObject.put("time", time);
				jsonObject.put("sessionType", session.type);
			} catch (JSONException e) {
				logger.warn("Got exception when create json object. " + e.getMessage());
			}
			jsonObjectList.add(jsonObject);
		}
		return jsonObjectList;
	}
	
	/**
	 * Lists OPENPROCESSOR jars first and then UDF jars as one table, numbered 1 upward across both
	 * sets, so the first UDF jar follows on from the last open processor jar.
	 */
	private static void listLibraries(String cmd, Context context) throws MetaDataRepositoryException{
		AuthToken token = context.getAuthToken();
		Set<UserDefinedJar> set1 = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.OPENPROCESSOR, token);
		Set<UserDefinedJar> set2 = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.UDF, token);
		UserDefinedJar jar;
		List<String> columnNames = new ArrayList<String>(Arrays.asList("*", "File Name"));
		List<List<String>> listOfRowData = new ArrayList<List<String>>();
		int i = 1;
		String fileName;

		Iterator<UserDefinedJar> itr = set1.iterator();
		while(itr.hasNext()){
			List<String> list = new ArrayList<String>();
			jar = itr.next();
			fileName = jar.getFileName();
			list.add(String.valueOf(i));
			list.add(fileName);
			listOfRowData.add(list);
			i++;
		}
		Iterator<UserDefinedJar> itr1 = set2.iterator();
		while(itr1.hasNext()){
			List<String> list = new ArrayList<String>();
			jar = itr1.next();
			// UDF file names drop everything up to and including the first dot: "x.myudf.jar" is
			// shown as "myudf.jar". A name with no dot gives a one-element array, and indexing [1]
			// throws ArrayIndexOutOfBoundsException.
			fileName = jar.getFileName().split("\\.", 2)[1];
			list.add(String.valueOf(i));
			list.add(fileName);
			listOfRowData.add(list);
			i++;
		}
		CommandLineProcessor.printfln(GenerateTableFormat.generateTable(columnNames, listOfRowData,new int[]{1}), context.getRenderer());
	}

	/**
	 * JSON form of listLibraries. It produces one {"fileName": ...} object per jar, open
	 * processors first, and adds no index numbers.
	 */
	private static List<JSONObject> listLibrariesJSON(String cmd, AuthToken token) {
		Set<UserDefinedJar> set1 = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.OPENPROCESSOR, token);
		Set<UserDefinedJar> set2 = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.UDF, token);
		UserDefinedJar jar;
		JSONObject jsonObject;
		String fileName;
		List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
		
		Iterator<UserDefinedJar> itr = set1.iterator();
		while(itr.hasNext()){
			jsonObject = new JSONObject();
			jar = itr.next();
			fileName = jar.getFileName();
			try {
				jsonObject.put("fileName", fileName);
			} catch (JSONException e) {
				logger.warn("Got exception when creating json object. " + e.getMessage());
			}
			jsonObjectList.add(jsonObject);
		}
		
		Iterator<UserDefinedJar> itr1 = set2.iterator();
		while(itr1.hasNext()){
			jsonObject = new JSONObject();
			jar = itr1.next();
			// The same first-dot cut as the console form, with the same exception for a name that
			// contains no dot.
			fileName = jar.getFileName().split("\\.", 2)[1];
			try {
				jsonObject.put("fileName", fileName);
			} catch (JSONException e) {
				logger.warn("Got exception when creating json object. " + e.getMessage());
			}
			jsonObjectList.add(jsonObject);
		}
		return jsonObjectList;
	}

	// Describe this or that type of object, or all objects with this name
	/**
	 * Describes object with passed name and type for user in context
	 * 
	 * @param cmd
	 *            - use 'describe [type] objectname' for eg: Describe stream
	 *            Stream1 or Describe MyApp.Stream1.
	 * @param context
	 *            - User context
	 * @throws CompilationException
	 *             - UserException
	 */
	public static Object describe(String cmd, Context context) throws MetaDataRepositoryException, JSONException {
		// The current namespace is the default used for unqualified names of non-global types in
		// the search below.
		String namespace = context.getCurNamespaceName();
		AuthToken token = context.getAuthToken();
		Caller caller = context.getCaller();
		// The trailing semicolon is stripped the same way as in list, and the split is again on
		// single spaces, so doubled spaces change the word count.
		if (!cmd.endsWith(";")) {
			cmd = cmd.trim();
		} else {
			cmd = cmd.substring(0, cmd.length() - 1).trim();
		}
		String[] parts = cmd.trim().split(" ");
		String name, typeVal;
		EntityType type = null;
		// With three words the middle one is the type. Aliases are mapped before
		// EntityType.valueOf: CLUSTER or ASIS becomes INITIALIZER, SMARTALERT becomes
		// SYSALERTRULE, RESOURCE_LIMIT_POLICY becomes RESOURCELIMIT, SUBSCRIPTION becomes TARGET,
		// and NAMEDQUERY becomes QUERY.
		if (parts.length == 3) {
			name = parts[2];
			typeVal = parts[1].toUpperCase();
			
			if ("CLUSTER".equals(typeVal) || "ASIS".equals(typeVal)) {
				// Cluster information is kept under the initializer entity type
				typeVal = EntityType.INITIALIZER.toString();
			}
			else if ("SMARTALERT".equals(typeVal)) {
				typeVal = EntityType.SYSALERTRULE.toString();
			}
			else {
				if ("RESOURCE_LIMIT_POLICY".equals(typeVal)) {
					typeVal = EntityType.RESOURCELIMIT.toString();
				}
			}
			try {
				if (typeVal.equalsIgnoreCase("subscription")) {
					typeVal = "TARGET";
				}
				
				if (typeVal.equalsIgnoreCase("namedquery") || typeVal.equalsIgnoreCase("query")){
					typeVal = "QUERY";
				}
				// valueOf needs the exact enum name, and typeVal is already upper-cased. Any word
				// that is neither an alias nor a constant, such as "streamz", becomes a
				// CompilationException naming the bad type.
				type = EntityType.valueOf(typeVal);
			} catch (IllegalArgumentException e) {
				throw new CompilationException("Object type: "+typeVal+" is not a valid type.");
			}			
		} else if (parts.length == 2) {
			// No object type specified, describe all objects who have this name
			name = parts[1];
			// With only a name, "cluster" or "asis" in any letter case still selects the cluster
			// initializer, so "describe cluster" works without a type word.
			if ("CLUSTER".equals(name.toUpperCase()) || "ASIS".equals(name.toUpperCase())) {
				type = EntityType.INITIALIZER;
			}
		} else {
			throw new CompilationException("Command: '" + cmd +"' is invalid. Please use 'describe [type] name'.");
		}
		
		// Cluster details require the global admin role. They are read from the "#startUpMap"
		// Hazelcast map under the current cluster name; other users get a CompilationException.
		if (type != null && type.equals(EntityType.INITIALIZER)){
			if (Utility.checkGlobalAdminRoleForUser(context)) {
				@SuppressWarnings("unchecked")
				IMap<String, Initializer> startUpMap = HazelcastSingleton.get().getMap("#startUpMap");
				String clusterName = HazelcastSingleton.getClusterName();
				MetaInfo.Initializer initializer = startUpMap.get(clusterName);
				if (caller == Caller.API) {
					return initializer.describeJSON(token);
				}
				else if (caller == Caller.TUNGSTEN
					|| caller == Caller.UI) {
					CommandLineProcessor.multiPrint(initializer.describe(token) + "\n",
							context.getRenderer());
					return null;
				}
			} else {
				throw new CompilationException("Only users with Global admin role can look for cluster information.");
			}
		}
		else if (type != null && type.equals(EntityType.SYSALERTRULE)) {
			// Smart alerts come from the system-alerts API rather than the repository. API callers
			// get the rule's JSON, or an IllegalArgumentException when no alert has that name;
			// console callers get the alert text printed.
			if (caller == Caller.API) {
				SystemAlertsApi api = new SystemAlertsApi();
				MetaInfo.SysAlertRule alert = api.getAlert(name, context.getAuthToken());
				if (alert == null) throw new IllegalArgumentException("Alert not found.");
				return alert.describeJSON(context.getAuthToken());
			}
			else if (caller == Caller.TUNGSTEN || caller == Caller.UI) {
				SystemAlertsConsoleApi api = new SystemAlertsConsoleApi();
				String alert = api.getAlert(name, context.getAuthToken());
				CommandLineProcessor.multiPrint(alert + "\n", context.getRenderer());
			}
			return null;
		}

		List<MetaObject> results = new ArrayList<>();
		// With no type given, every EntityType is tried in enum order, so one name can match
		// several objects of different types; with a type given, only that one is tried.
		for (EntityType aType : EntityType.values()) {
			if (type == null || (type != null && aType.equals(type))) {
				MetaObject obj = null;
				// For most types, a name that splits into two parts is looked up in the named
				// namespace, e.g. "MyApp.Stream1" in MyApp. An unqualified name uses Global for
				// global types and the current namespace otherwise.
				String[] nameAndNamespace = context.splitNamespaceAndName(name, aType);
				// object types that live in a namespace
				if (!(aType.equals(EntityType.NAMESPACE) || aType.equals(EntityType.SERVER) || aType.equals(EntityType.PROPERTYTEMPLATE))) {
					if (nameAndNamespace.length == 2) {
						String ns = nameAndNamespace[0];
						String objectname = nameAndNamespace[1];
						obj = getMetaObjectByName(aType, ns, objectname, token, caller);
					} else {
						if (aType.isGlobal()) {
							obj = getMetaObjectByName(aType, "Global", name, token, caller);
						} else {
							obj = getMetaObjectByName(aType, namespace, name, token, caller);
						}
					}
				} else {
					// Look for server, property template or namespace
					if (aType.equals(EntityType.SERVER)) {
						// Servers are looked up by plain name through getServer, so no namespace
						// is applied to them.
						obj = MetadataRepository.getINSTANCE().getServer(name, token);
					}
					else if (aType.equals(EntityType.PROPERTYTEMPLATE)) {
						// Property templates are matched by unqualified name across all templates.
						// Every match is added directly to results, so several templates with the
						// same name can all be described.
						Set<PropertyTemplateInfo> ptSet = (Set<PropertyTemplateInfo>) getMetaObjectByEntityType(EntityType.PROPERTYTEMPLATE, token, caller);
						for (PropertyTemplateInfo pti : ptSet) {
							if (pti.name.equals(name)) {
								results.add(pti);
							}
						} 
					} else {
						// Namespaces are looked up inside the Global namespace.
						obj = getMetaObjectByName(aType, "Global", name, token, caller);
					}
				}
				if (obj != null) {
					results.add(obj);
				}
			}
		}
		// An empty result gives "No objects x found." when no type was given, or the lower-cased
		// type name, as in "No stream x found.". API callers receive it in a CommandResponse with
		// code 404 instead of printed text.
		if (results.size() == 0) {
			String failureMessage = "No " + (type==null?"objects":type.name().toLowerCase()) + " " + name + " found.\n";
			if (caller == Caller.API) {
				CommandResponse commandResponse = new CommandResponse();
				commandResponse.setResposneCode(404);
				commandResponse.setFailureMessage(failureMessage);
				return commandResponse;
			}
			CommandLineProcessor.multiPrint(failureMessage, context.getRenderer());
		} else {
			if (caller == Caller.API) {
				JSONArray jsonArray = new JSONArray();
				for (MetaObject obj : results) {
					// Ignore this object if dropped
					if (obj.getMetaInfoStatus().isDropped())
						continue;

					JSONObject jsonObject = obj.describeJSON(token);

					// API output adds the auto-load-balance exemption to applications, and the
					// restart position to sources, applications and flows. The console path below
					// also reports restart positions for targets and windows.
					if (obj.getType() == EntityType.APPLICATION) {
						Utility.describeAutoLoadBalanceExemptJSON(obj.getUuid(), jsonObject, token);
					}
					if (obj.getType() == EntityType.SOURCE
							|| obj.getType() == EntityType.APPLICATION
							|| obj.getType() == EntityType.FLOW) {
						Utility.describeRestartPositionJSON(obj.getUuid(), jsonObject, obj.getFullName());
					}
					jsonArray.put(jsonObject);

				}
				return jsonArray;
			}
			else if (caller == Caller.TUNGSTEN || caller == Caller.UI){
				// The count is taken before dropped objects are skipped, so it can be higher than
				// the number of descriptions that follow.
				if (results.size() > 1) {
					CommandLineProcessor.multiPrint("Found " + results.size() + " objects\n",
							context.getRenderer());
				}
	
				for (MetaObject obj : results) {
					// Ignore this object if dropped
					if (obj.getMetaInfoStatus().isDropped())
						continue;
	
					CommandLineProcessor.multiPrint("\n" + obj.describe(token) + "\n",
							context.getRenderer());
	
					if (obj.getType() == EntityType.APPLICATION) {
						String s = Utility.describeAutoLoadBalanceExempt(obj.getUuid(), token);
						if (s != null)
							CommandLineProcessor.multiPrint(s + "\n", context.getRenderer());
	
					}
					// The restart-position text is printed for each of these types without a null
					// check, unlike the load-balance text above.
					if (obj.getType() == EntityType.SOURCE || obj.getType() == EntityType.TARGET
							|| obj.getType() == EntityType.WINDOW
							|| obj.getType() == EntityType.APPLICATION
							|| obj.getType() == EntityType.FLOW) {
						String s = Utility.describeRestartPosition(obj.getUuid());
						CommandLineProcessor.multiPrint(s + "\n", context.getRenderer());
					}
				}
			}
		}
		return null;
	}
		
	/**
	 * Delegates to the repository's name lookup for one type, namespace and name, under the given
	 * token, passing null as its fourth argument.
	 */
	private static MetaObject getMetaObjectByName(EntityType entityType, String namespace, String name, AuthToken token, Caller caller) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getMetaObjectByName(entityType, namespace, name, null, token);
	}
	
	/**
	 * Returns the repository's raw set for the type. The caller casts it to the element type it
	 * expects.
	 */
	private static Set<?> getMetaObjectByEntityType(EntityType entityType, AuthToken token, Caller caller) throws MetaDataRepositoryException {
		return MetadataRepository.getINSTANCE().getByEntityType(entityType, token);
	}
	/**
	 * Only available under a segmented license; otherwise it throws a CompilationException saying
	 * the command does not exist. The header is printed only when at least one add-on is enabled,
	 * and features are numbered "1. ", "2. " and so on.
	 */
	private static void listAddons(String cmd, Context context) throws MetaDataRepositoryException {
		if (!SegmentationHelper.isLicenseSegmented(SegmentationHelper.getCurrentLicense()))
			throw new CompilationException("This command does not exist.");
		int i = 1;
		List<String> addOnEnabledFeatures = SegmentationHelper.getAddOnEnabledFeatures();
		if (addOnEnabledFeatures.size() > 0) {
			CommandLineProcessor.printfln("You have the following add-on features enabled:", context.getRenderer());
		}
		for (String addOnEnabledFeature : addOnEnabledFeatures) {
			CommandLineProcessor.printfln(i + ". " + addOnEnabledFeature, context.getRenderer());
			i++;
		}
	}

	/**
	 * Prints each alert string from the console alerts API as "<type> <n> =>  <alert>", numbered
	 * from 1 in the order the API returns them.
	 */
	private static void listSmartAlerts(String cmd, String type, Context context) {
		SystemAlertsConsoleApi api = new SystemAlertsConsoleApi();
		List<String> alerts = api.getAlerts(context.getAuthToken());

		int i = 1;
		for (String alert : alerts) {
			CommandLineProcessor.multiPrint(type + " " + i++ + " =>  " + alert + "\n", context.getRenderer());
		}
	}

	private static List<JSONObject> listSmartAlertsJSON(String cmd, String type, Context context) {
		JSONObject jsonObject;
		List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
		SystemAlertsConsoleApi api = new SystemAlertsConsoleApi();
		List<String> alerts = api.getAlerts(context.getAuthToken());
		int i = 1;
		for (String alert : alerts) {
			try {
				jsonObject = new JSONObject();
				// Keys are the lower-cased type plus the index, e.g. "sysalertrule1". The index is
				// incremented during argument evaluation, so a failed put still uses up its
				// number.
				jsonObject.put(type.toLowerCase() + i++, alert);
				jsonObjectList.add(jsonObject);
			} catch (JSONException e) {
				logger.warn("Got exception when creating json object. " + e.getMessage());
			}
		}
		return jsonObjectList;
	}

	/**
	 * Applies the same license gate as listAddons, and returns one single-key object per enabled
	 * add-on feature.
	 */
	private static List<JSONObject> listAddonsJSON(String cmd, Context context) throws MetaDataRepositoryException {
		if (!SegmentationHelper.isLicenseSegmented(SegmentationHelper.getCurrentLicense()))
			throw new CompilationException("This command does not exist.");
		List<JSONObject> jsonObjectList = new ArrayList<JSONObject>();
		int i = 1;
		JSONObject jsonObject;
		List<String> addOnEnabledFeatures = SegmentationHelper.getAddOnEnabledFeatures();
		for (String addOnEnabledFeature : addOnEnabledFeatures) {
			jsonObject = new JSONObject();
			try {
				// The counter advances only after a successful put, so the keys "Enabled Add-On
				// Feature 1", "2" and so on stay contiguous even if one entry fails.
				jsonObject.put("Enabled Add-On Feature " + i, addOnEnabledFeature);
				jsonObjectList.add(jsonObject);
				i++;
			} catch (JSONException e) {
				logger.warn("Got exception when creating json object. " + e.getMessage());
			}
		}
		return jsonObjectList;
	}
}
