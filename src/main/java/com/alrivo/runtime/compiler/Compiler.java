/*
 * Turns parsed TQL statements into metadata repository changes and cluster actions: compile parses
 * text, and each Stmt runs through a Compiler whose compile methods build MetaInfo objects, check
 * permissions with the session's token and store them through put. Through put a stored object
 * joins the application or flow the Context has open, and a replaced object's former user entries
 * are cleared; the compile methods then record the new object on the reverse-dependency list of
 * each object it uses, which DROP and export read back. Remote calls carry actions to servers of
 * the cluster, and error turns a failed check into a CompilationException.
 */
package com.alrivo.runtime.compiler;

import org.codehaus.jettison.json.JSONException;

import com.alrivo.appmanager.healthsystem.LoadBalanceCommandHandler;
import com.alrivo.appmanager.healthsystem.policy.LoadBalanceInfo;
import com.alrivo.appmanager.healthsystem.policy.LoadBalancePolicy;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceConfigStmt;
import com.alrivo.runtime.compiler.stmts.CreateLoadBalanceStatusStmt;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadBalancePolicyStmt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.PermissionUtility;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.TypeGenerator;
import com.alrivo.runtime.DeploymentStrategy;
import com.alrivo.runtime.Property;
import com.alrivo.runtime.alert.SystemAlertsHelper;
import com.alrivo.runtime.alert.api.DtoAlert;
import com.alrivo.runtime.alert.api.SystemAlertsApi;
import com.alrivo.runtime.compiler.exception.CompilationException;
import com.alrivo.runtime.compiler.stmts.ActionStmt;
import com.alrivo.runtime.compiler.stmts.AlterLicenseStmt;
import com.alrivo.runtime.compiler.processcomponent.OpenProcessorCompiler;
import com.alrivo.runtime.compiler.stmts.AdapterDescription;
import com.alrivo.runtime.compiler.stmts.CreateOpenProcessorStatement;
import com.alrivo.runtime.compiler.stmts.CreateRouterStmt;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceOrTargetStmt;
import com.alrivo.runtime.compiler.stmts.ShowCheckpointHistoryStatement;
import com.alrivo.runtime.compiler.stmts.MonitorStmt;
import com.alrivo.runtime.compiler.stmts.ReportStmt;
import com.alrivo.runtime.monitor.MonitoringServerException;
import com.alrivo.tungsten.LeeCommandHandler;
import com.alrivo.utility.MonitorReportUtility;
import com.taldadex.commands.executor.mon.MonitorCommandManager;
import com.alrivo.runtime.compiler.stmts.ShowCheckpointStatement;
import com.alrivo.runtime.compiler.stmts.ExportApplications;
import com.alrivo.runtime.compiler.stmts.MeteringStatement;
import com.alrivo.runtime.compiler.stmts.ShowMemSizeStmt;
import com.alrivo.tungsten.MemSizeCommandHandler;
import com.alrivo.tungsten.MeteringCommandHandler;
import com.alrivo.runtime.compiler.stmts.DropStmt;
import com.alrivo.runtime.compiler.stmts.UseStmt;
import com.alrivo.runtime.compiler.stmts.LoadUnloadJarStmt;
import com.alrivo.runtime.compiler.stmts.AlterAutoResumeStmt;
import com.alrivo.runtime.compiler.stmts.AlterPropertySetStmt;
import com.alrivo.runtime.compiler.stmts.AlterResourceLimitsStmt;
import com.alrivo.runtime.compiler.stmts.AlterSmartAlertStmt;
import com.alrivo.runtime.compiler.stmts.CreateConnectionProfileStmt;
import com.alrivo.runtime.compiler.stmts.CreateDataPipelineStatement;
import com.alrivo.runtime.compiler.stmts.CreateSetLoadLevelStmt;
import com.alrivo.runtime.compiler.stmts.CreateSysAlertRuleStatement;
import com.alrivo.runtime.compiler.stmts.MDRCleanStatement;
import com.alrivo.runtime.compiler.stmts.MDRDiagnosticStatement;
import com.alrivo.runtime.compiler.stmts.AlterExceptionstoreStmt;
import com.alrivo.runtime.compiler.stmts.CreateAlterGroupStatement;
import com.alrivo.runtime.compiler.stmts.CreateDeploymentGroupStmt;
import com.alrivo.runtime.compiler.stmts.CreateExceptionStoreStatement;
import com.alrivo.runtime.compiler.stmts.CreateExternalCacheStmt;
import com.alrivo.runtime.compiler.stmts.CreateGroupStatement;
import com.alrivo.runtime.compiler.stmts.CreateNamespaceStatement;
import com.alrivo.runtime.compiler.stmts.CreatePropertyVariableStmt;
import com.alrivo.runtime.compiler.stmts.CreateRoleStmt;
import com.alrivo.runtime.compiler.stmts.CreateStmt;
import com.alrivo.runtime.compiler.stmts.CreateStreamStmt;
import com.alrivo.runtime.compiler.stmts.CreateAppOrFlowStatement;
import com.alrivo.runtime.compiler.stmts.CreateSourceOrTargetStmt;
import com.alrivo.runtime.compiler.stmts.EndBlockStmt;
import com.alrivo.runtime.compiler.stmts.CreateTypeStmt;
import com.alrivo.runtime.compiler.stmts.CreateVaultStatement;
import com.alrivo.runtime.compiler.stmts.DropExceptionstoreStatement;
import com.alrivo.runtime.compiler.stmts.GrantRoleToStmt;
import com.alrivo.runtime.compiler.stmts.Stmt;
import com.alrivo.runtime.compiler.stmts.VaultAlterStatement;
import com.alrivo.runtime.compiler.stmts.VaultAlterValueStatement;
import com.alrivo.runtime.compiler.stmts.VaultDeleteStatement;
import com.alrivo.runtime.compiler.stmts.VaultReadStatement;
import com.alrivo.runtime.compiler.stmts.VaultWriteStatement;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.proc.SourceProcess;
import com.alrivo.metaRepository.OracleLineageMetadataRepository;
import com.alrivo.runtime.fileMetaExtension.FileMetadataExtension;
import com.alrivo.runtime.fileMetaExtension.OracleLineageMetadata;
import com.alrivo.runtime.meta.CQExecutionPlan;
import com.alrivo.runtime.meta.cdc.filters.OracleLineageTrailFilter;
import com.alrivo.web.api.OracleLineageMetadataAPIHelper;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.vault.VaultHelper;
import com.alrivo.runtime.vault.VaultHelperFactory;
import com.alrivo.runtime.vault.VaultValue;
import com.alrivo.classloading.TaldadexClassLoader;
import com.alrivo.classloading.WALoader;
import com.alrivo.historicalcache.ExternalCache;
import com.alrivo.drop.DropMetaObject;
import com.alrivo.exception.SecurityException;
import com.alrivo.metaRepository.UserJarsRepository;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.runtime.segmentation.TaldadexFeatures;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordPlatform;
import com.alrivo.utility.Utility;
import com.alrivo.recovery.AppCheckpointHistory;
import com.alrivo.tungsten.RemoteAppCheckpointHistory;
import com.alrivo.tungsten.RemoteAppCheckpointText;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.uuid.AuthToken;
import com.taldadex.commands.executor.showcommand.CheckpointHistoryCommandManager;
import com.taldadex.commands.executor.showcommand.PrintTextCommandManager;
import com.alrivo.uuid.UUID;
import java.util.EnumSet;
import java.util.TreeMap;
import java.util.Arrays;
import java.io.File;
import java.nio.file.Path;
import java.lang.reflect.Array;
import com.alrivo.security.PasswordHelper;
import com.alrivo.runtime.meta.Constants;
import com.alrivo.runtime.ActionType;
import com.alrivo.appmanager.ChangeApplicationStateResponse;
import com.alrivo.runtime.Server;
import com.alrivo.metaRepository.RemoteCall;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.runtime.components.Source;
import com.alrivo.runtime.ServerNodeHelper;
import com.alrivo.runtime.compiler.select.SourceExprCompiler;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.stmts.RouterForwardingRule;
import com.alrivo.runtime.StreamExprCodeGen;
import com.alrivo.runtime.compiler.stmts.CreateShowSourceStmt;
import com.alrivo.tungsten.ShowCommandHandler;
import com.alrivo.tungsten.ShowCommandHandlerFactory;

public class Compiler {

	private static final Logger logger = LogManager.getLogger(Compiler.class);

	/**
	 * Receives each statement together with a Compiler bound to the caller's Context, so the
	 * callback can run it through compileStmt or handle it in its own way.
	 */
	public interface ExecutionCallback {
		void execute(Stmt stmt, Compiler compiler) throws Exception;
	}

	/**
	 * The session state every compile method reads and changes: the auth token, the current
	 * namespace, and the application and flow open between their CREATE and END statements.
	 */
	private final Context context;

	/**
	 * Private, so a Compiler is made only by this class's static entry points and typeClass, each
	 * making a fresh one around the Context it is given.
	 */
	private Compiler(Context context) {
		this.context = context;
	}

	/**
	 * Parses the text and hands each statement to the callback, in order. When the text has an error, the
	 * statements before it still go to the callback and the error is then thrown as a CompilationException.
	 */
	public static void compile(String text, Context context, ExecutionCallback callback) throws Exception {
		Lexer lexer = new Lexer(new StringReader(text));
		Grammar parser = new Grammar(lexer);
		List<Stmt> stmts;
		Exception fatal = null;
		try {
			// A CompilationException from the parser is rethrown at once; any other failure is
			// held back so that the lexer's own first error, when there is one, can decide what is
			// thrown.
			stmts = parser.parseStmt(false);
		} catch (CompilationException e) {
			throw e;
		} catch (Exception e) {
			// After such a failure no statement runs; its message is thrown as a
			// CompilationException only when the lexer recorded no error, otherwise the lexer's
			// error is thrown instead.
			stmts = null;
			fatal = e;
		}
		// The lexer's first error wins over a parser failure and is thrown after the statements
		// that preceded it have run.
		String error = lexer.getFirstError();
		if (error == null && fatal != null)
			throw new CompilationException(fatal.getMessage());
		Compiler compiler = new Compiler(context);
		if (stmts != null) {
			// With a lexer error only the statements that ended before it run: with 5 parsed and 3
			// before the error, statements 0 to 2 go to the callback and then the error is thrown;
			// min keeps the count within what was parsed.
			int n = error == null ? stmts.size() : Math.min(lexer.getStatementsBeforeError(), stmts.size());
			for (Stmt stmt : stmts.subList(0, n)) {
				if (logger.isDebugEnabled())
					logger.debug("Executing: " + stmt.getRedactedSourceText());
				callback.execute(stmt, compiler);
			}
		}
		if (error != null)
			throw new CompilationException(error);
	}

	/**
	 * Hands a statement built by code, not parsed, to the callback.
	 */
	public static void compile(Stmt stmt, Context context, ExecutionCallback callback) throws Exception {
		// No parsing and no collected errors here: anything the callback throws goes straight to
		// the caller.
		callback.execute(stmt, new Compiler(context));
	}

	/**
	 * The exception store of application MyApp is named MyApp_ExceptionStore, in the application's
	 * namespace.
	 */
	private static final String EXCEPTIONSTORE_SUFFIX = "_ExceptionStore";
	/**
	 * Store property holding the time to live; set by create and alter, and removed by an alter
	 * without a value.
	 */
	private static final String EXCEPTIONSTORE_TTL = "elasticsearch.time_to_live";

	private MetadataRepository mdr() {
		return MetadataRepository.getINSTANCE();
	}

	private AuthToken token() {
		return context.getAuthToken();
	}

	private ObjectName objectName(String name) {
		return context.makeObjectName(name);
	}

	/**
	 * The global namespace is matched without regard to case and returned without a repository
	 * lookup; other namespaces are looked up as objects of the global namespace, and a missing one
	 * is an error, so callers never get null.
	 */
	private MetaInfo.Namespace getNamespace(String nsName) throws MetaDataRepositoryException {
		if (MetaInfo.GLOBAL_NAMESPACE_NAME.equalsIgnoreCase(nsName)) {
			return MetaInfo.GlobalNamespace;
		}
		MetaInfo.Namespace ns = (MetaInfo.Namespace) mdr().getMetaObjectByName(EntityType.NAMESPACE,
				MetaInfo.GLOBAL_NAMESPACE_NAME, nsName, null, token());
		if (ns == null) {
			error("Namespace does not exist", nsName);
		}
		return ns;
	}

	private MetaInfo.MetaObject find(EntityType type, String name) throws MetaDataRepositoryException {
		// A system alert rule named without namespace is taken from the system alerts namespace,
		// so rule X is looked up as that namespace's X.
		if (type == EntityType.SYSALERTRULE && name.indexOf('.') < 0) {
			name = SystemAlertsHelper.SystemAlertNameSpace + "." + name;
		}
		// Global kinds named without namespace are looked up in the global namespace; any other
		// name is resolved by the context's makeObjectName.
		ObjectName on = type.isGlobal() && name.indexOf('.') < 0
				? ObjectName.makeObjectName(MetaInfo.GLOBAL_NAMESPACE_NAME, name) : objectName(name);
		return mdr().getMetaObjectByName(type, on.getNamespace(), on.getName(), null, token());
	}

	/**
	 * find that turns a missing object into an error naming its kind, so callers may use the
	 * result without a null check.
	 */
	private MetaInfo.MetaObject get(EntityType type, String name) throws MetaDataRepositoryException {
		MetaInfo.MetaObject obj = find(type, name);
		if (obj == null) {
			error(type + " does not exist", name);
		}
		return obj;
	}

	/**
	 * Throws when the session's token lacks the action on the object; requireGlobal and the
	 * discard transaction check take other routes.
	 */
	private void check(MetaInfo.MetaObject obj, ObjectPermission.Action action) throws MetaDataRepositoryException {
		PermissionUtility.checkPermission(obj, action, token(), true);
	}

	/**
	 * Puts a newly built object in the MDR. An existing object of the same name is an error unless
	 * the statement says OR REPLACE, in which case the new object takes its place.
	 */
	private MetaInfo.MetaObject put(MetaInfo.MetaObject obj, Boolean doReplace) throws MetaDataRepositoryException {
		// The lookup by type, namespace and name decides between insert and replace; the new
		// object's own uuid plays no part in it.
		MetaInfo.MetaObject existing = mdr().getMetaObjectByName(obj.getType(), obj.getNsName(), obj.getName(), null,
				token());
		if (existing != null) {
			// A null doReplace counts as no replace, so the name already taken is an error.
			if (!Boolean.TRUE.equals(doReplace)) {
				error(obj.getType() + " already exists", existing.getFullName());
			}
			// Replacing needs update permission on the stored object, while creating needs create
			// permission on the new one.
			check(existing, ObjectPermission.Action.update);
			// The replacement takes over the stored object's uuid, version and list of users, so
			// objects that refer to it by uuid, and the reverse index that DROP and export read,
			// still point at it.
			obj.uuid = existing.uuid;
			obj.version = existing.version;
			obj.reverseIndexObjectDependencies = existing.reverseIndexObjectDependencies;
			// Clears the stale entries under the uuid the new object now carries; the calling
			// compile method adds back the uses its new statement has after put returns.
			dropAsUser(existing.getUuid());
			mdr().updateMetaObject(obj, token());
		} else {
			check(obj, ObjectPermission.Action.create);
			mdr().putMetaObject(obj, token());
		}
		logger.info("Stored " + obj.getFQN());
		// Only after a successful store, so an object that fails to store leaves the open flow
		// unchanged.
		addToOpenFlow(obj);
		return obj;
	}

	/** The kinds of objects that the compile methods record users on. */
	private static final Set<EntityType> USED_OBJECTS = EnumSet.of(EntityType.TYPE, EntityType.STREAM,
			EntityType.CACHE, EntityType.EXTERNALCACHE, EntityType.CONNECTIONPROFILE);

	/**
	 * Takes a replaced object off the users of what its former version used; the compile method
	 * of its new statement records it on what that one uses.
	 */
	private void dropAsUser(UUID id) throws MetaDataRepositoryException {
		// Scans every stored object of those kinds, so the cost grows with the repository, and
		// writes back only the objects that listed the id.
		for (EntityType kind : USED_OBJECTS) {
			for (Object o : mdr().getByEntityType(kind, token())) {
				MetaInfo.MetaObject used = (MetaInfo.MetaObject) o;
				// remove reports whether the id was present, so objects that never used the
				// replaced one are not rewritten.
				if (used.getReverseIndexObjectDependencies().remove(id)) {
					mdr().updateMetaObject(used, token());
				}
			}
		}
	}

	/** The kinds of objects that an application or flow holds. */
	private static final Set<EntityType> FLOW_OBJECTS = EnumSet.of(EntityType.TYPE, EntityType.STREAM,
			EntityType.CACHE, EntityType.EXTERNALCACHE, EntityType.FLOW, EntityType.ROUTER, EntityType.OPENPROCESSOR,
			EntityType.TARGET, EntityType.SOURCE);

	/**
	 * Adds an object just stored to the flow, else the application, that this session has open.
	 */
	private void addToOpenFlow(MetaInfo.MetaObject obj) throws MetaDataRepositoryException {
		// An open flow wins over the open application, so an object created between CREATE FLOW
		// and END FLOW joins only the flow; the flow itself joined the application when it was
		// stored, since the flow is opened only after put.
		MetaInfo.Flow open = context.getCurFlow() != null ? context.getCurFlow() : context.getCurApp();
		// Objects of kinds outside FLOW_OBJECTS are not added, and an object is never added to
		// itself.
		if (open == null || !FLOW_OBJECTS.contains(obj.getType()) || open.getUuid().equals(obj.getUuid())) {
			return;
		}
		// Reread from the MDR rather than taken from the context's copy, so objects added since
		// the flow was opened are kept in the update.
		MetaInfo.Flow flow = (MetaInfo.Flow) mdr().getMetaObjectByUUID(open.getUuid(), token());
		if (flow == null) {
			error(open.getType() + " " + open.getFullName() + " no longer exists", null);
		}
		flow.addObject(obj.getType(), obj.getUuid());
		mdr().updateMetaObject(flow, token());
	}

	/**
	 * Stores an application, or a flow within the open application, and opens it: the objects
	 * created until its END statement are added to it. An application that is deployed is not
	 * replaced.
	 */
	public Object compileCreateAppOrFlowStatement(CreateAppOrFlowStatement stmt) throws MetaDataRepositoryException {
		boolean app = stmt.what == EntityType.APPLICATION;
		MetaInfo.Flow open = app ? context.getCurApp() : context.getCurFlow();
		// One flow in one application at most: a second CREATE APPLICATION before END APPLICATION,
		// or a second CREATE FLOW before END FLOW, is an error naming the one still open.
		if (open != null) {
			error(open.getType() + " " + open.getFullName() + " has no END " + open.getType() + " " + open.getName(), null);
		}
		// A flow needs an open application to be created in.
		if (!app && context.getCurApp() == null) {
			error("A flow is created within an application", stmt.name);
		}
		MetaInfo.Flow existing = (MetaInfo.Flow) find(stmt.what, stmt.name);
		// A stored flow with no status or the CREATED status may be replaced; any other status
		// blocks the statement until the flow is undeployed.
		if (existing != null && existing.flowStatus != null && existing.flowStatus != MetaInfo.StatusInfo.Status.CREATED) {
			error(existing.getFullName() + " is " + existing.flowStatus + "; undeploy it first", null);
		}
		MetaInfo.Flow flow = new MetaInfo.Flow();
		init(flow, stmt.what, stmt);
		if (stmt.recov != null) {
			flow.recoveryType = stmt.recov.type;
			// The interval divided by 1,000,000 is stored as the recovery period in seconds:
			// 5,000,000 gives 5, which export writes back as RECOVERY 5 SECOND INTERVAL.
			flow.recoveryPeriod = stmt.recov.interval / 1000000L;
		}
		// put adds a new flow to the open application while the flow is not yet open, which is how
		// a flow becomes part of its application.
		put(flow, stmt.doReplace);
		if (app) {
			context.setCurApp(flow);
		} else {
			context.setCurFlow(flow);
		}
		return flow.getUuid();
	}

	/** END APPLICATION or END FLOW: closes the application or flow of that name that is open. */
	public Object compileEndBlockStmt(EndBlockStmt stmt) throws MetaDataRepositoryException {
		boolean app = stmt.what == EntityType.APPLICATION;
		MetaInfo.Flow open = app ? context.getCurApp() : context.getCurFlow();
		// Compared by name without namespace and without regard to case; the message names the
		// open one, if any, to show the mismatch.
		if (open == null || !open.getName().equalsIgnoreCase(objectName(stmt.name).getName())) {
			error("No " + stmt.what + " " + stmt.name + " is open", open == null ? null : "the open one is " + open.getFullName());
		}
		// An application cannot be closed while one of its flows is still open.
		if (app && context.getCurFlow() != null) {
			error("FLOW " + context.getCurFlow().getFullName() + " has no END FLOW " + context.getCurFlow().getName(), null);
		}
		if (app) {
			context.setCurApp(null);
		} else {
			context.setCurFlow(null);
		}
		return open.getUuid();
	}

	/**
	 * Fills the identity every stored object needs: a fresh uuid from the creation time, the
	 * resolved namespace, which must exist, and version 1; put takes over uuid and version from an
	 * object it replaces.
	 */
	private void init(MetaInfo.MetaObject obj, EntityType type, CreateStmt stmt) throws MetaDataRepositoryException {
		ObjectName on = objectName(stmt.name);
		MetaInfo.Namespace ns = getNamespace(on.getNamespace());
		obj.ctime = System.currentTimeMillis();
		obj.uuid = new UUID(obj.ctime);
		obj.type = type;
		obj.name = on.getName();
		obj.nsName = ns.getName();
		obj.namespaceId = ns.getUuid();
		obj.version = 1;
	}

	/**
	 * A later property of the same name overwrites the earlier value but keeps its position; a
	 * null list gives an empty map.
	 */
	private static Map<String, Object> toMap(List<Property> props) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		if (props != null) {
			for (Property p : props) {
				map.put(p.name, p.value);
			}
		}
		return map;
	}

	public Object compileCreateNamespaceStatement(CreateNamespaceStatement stmt) throws MetaDataRepositoryException {
		MetaInfo.Namespace ns = new MetaInfo.Namespace();
		ns.construct(stmt.name, null);
		ns.uuid = new UUID(ns.ctime);
		put(ns, stmt.doReplace);
		// The session switches to the new namespace only once it is stored.
		context.useNamespace(ns.getName());
		return ns.getUuid();
	}

	/**
	 * TQL type names become Java class names: String gives java.lang.String, DateTime gives
	 * org.joda.time.DateTime, and any other name passes unchanged; each array dimension adds [],
	 * so Integer with 2 dimensions gives java.lang.Integer[][].
	 */
	private static String javaTypeName(TypeName t) {
		String n;
		switch (t.name) {
		case "String":
		case "Integer":
		case "Long":
		case "Double":
		case "Float":
		case "Boolean":
		case "Short":
		case "Byte":
		case "Object":
			n = "java.lang." + t.name;
			break;
		case "DateTime":
			n = "org.joda.time.DateTime";
			break;
		default:
			n = t.name;
		}
		StringBuilder sb = new StringBuilder(n);
		for (int i = 0; i < t.array_dimensions; i++) {
			sb.append("[]");
		}
		return sb.toString();
	}

	/**
	 * Shared by CREATE TYPE and by the implicit type of CREATE STREAM, where stmt is null; the
	 * last construct argument is true only in that second case.
	 */
	private MetaInfo.Type defineType(CreateStmt stmt, String name, List<TypeField> fields, Boolean doReplace)
			throws MetaDataRepositoryException {
		ObjectName on = objectName(name);
		MetaInfo.Namespace ns = getNamespace(on.getNamespace());
		Map<String, String> fieldMap = new LinkedHashMap<String, String>();
		List<String> keys = new ArrayList<String>();
		for (TypeField f : fields) {
			// put returns the earlier value, so a second field of the same name is caught here;
			// the fields keep the statement's order.
			if (fieldMap.put(f.fieldName, javaTypeName(f.fieldType)) != null) {
				error("Duplicate field in type " + name, f.fieldName);
			}
			if (f.isPartOfKey) {
				keys.add(f.fieldName);
			}
		}
		MetaInfo.Type type = new MetaInfo.Type();
		// The class name is wa.<namespace>.<name>, so type T in namespace ns gets class wa.ns.T.
		type.construct(on.getName(), null, ns, "wa." + ns.getName() + "." + on.getName(), fieldMap, keys, null,
				stmt == null);
		// Field classes are resolved before anything is stored, so a field of an unknown type
		// fails the statement with the repository unchanged; a field naming another type without
		// namespace is looked up in this type's namespace.
		Map<String, Class<?>> fieldClasses = TypeGenerator.getFieldClasses(type, this::getClass);
		put(type, doReplace);
		// Generated after the type is stored; getClass generates the class on demand in a JVM
		// where it is missing.
		TypeGenerator.generateTypeClass(type, fieldClasses);
		return type;
	}

	public Object compileCreateTypeStmt(CreateTypeStmt stmt) throws MetaDataRepositoryException {
		// A type statement without a field list is refused.
		if (stmt.typeDef.typeDef == null) {
			error("A type needs its fields", stmt.name);
		}
		return defineType(stmt, stmt.name, stmt.typeDef.typeDef, stmt.doReplace).getUuid();
	}

	public Object compileCreateStreamStmt(CreateStreamStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.Stream stream = new MetaInfo.Stream();
		init(stream, EntityType.STREAM, stmt);
		MetaInfo.Type type;
		// A named type must exist and be readable; without one the stream's fields define a new
		// type named after the stream's full name plus _Type, which always replaces an earlier
		// type of that name.
		if (stmt.typeName != null) {
			type = (MetaInfo.Type) get(EntityType.TYPE, stmt.typeName);
			check(type, ObjectPermission.Action.read);
		} else {
			type = defineType(null, stream.getFullName() + "_Type", stmt.fields, true);
		}
		stream.dataType = type.getUuid();
		if (stmt.partitionExprs != null) {
			// Each partition expression is taken by its text, which must be a field name of the
			// type exactly as written.
			for (Object e : stmt.partitionExprs) {
				String field = e.toString();
				if (!type.fields.containsKey(field)) {
					error("Partition field is not a field of " + type.getFullName(), field);
				}
				stream.partitioningFields.add(field);
			}
		}
		if (stmt.gracePeriod != null) {
			if (!type.fields.containsKey(stmt.gracePeriod.fieldname)) {
				error("Grace period field is not a field of " + type.getFullName(), stmt.gracePeriod.fieldname);
			}
			stream.gracePeriodInterval = stmt.gracePeriod.sortTimeInterval;
			stream.gracePeriodField = stmt.gracePeriod.fieldname;
		}
		// A property set makes the stream persistent, which the licence must allow in the stream's
		// namespace; the stream keeps the set's full name rather than its uuid.
		if (stmt.spp != null && stmt.spp.getFullyQualifiedNameOfPropertyset() != null) {
			SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.PERSISTENTSTREAMS, stream.getNsName());
			MetaInfo.MetaObject pset = get(EntityType.PROPERTYSET, stmt.spp.getFullyQualifiedNameOfPropertyset());
			stream.pset = pset.getFullName();
		}
		put(stream, stmt.doReplace);
		// The type records the stream as a user after the stream is stored, under the uuid put
		// settled on, so dropping the type sees the stream.
		type.addReverseIndexObjectDependencies(stream.getUuid());
		mdr().updateMetaObject(type, token());
		return stream.getUuid();
	}

	public Object compileCreateRoleStmt(CreateRoleStmt stmt) throws MetaDataRepositoryException {
		ObjectName on = objectName(stmt.name);
		MetaInfo.Role role = new MetaInfo.Role();
		role.construct(getNamespace(on.getNamespace()), on.getName());
		put(role, stmt.doReplace);
		return role.getUuid();
	}

	public Object GrantRoleToStmt(GrantRoleToStmt stmt) throws MetaDataRepositoryException {
		List<MetaInfo.Role> roles = new ArrayList<MetaInfo.Role>();
		for (String r : stmt.rolename) {
			// Role names written with ':' between namespace and name are read as with '.':
			// ns:admin is ns.admin.
			String rn = r.replace(':', '.');
			MetaInfo.Role role = (MetaInfo.Role) get(EntityType.ROLE, rn);
			// Every role granted needs update permission, and all are checked before the grantee
			// is touched, so a refused role leaves nothing changed.
			check(role, ObjectPermission.Action.update);
			roles.add(role);
		}
		if (stmt.towhat == EntityType.USER) {
			MetaInfo.User user = (MetaInfo.User) get(EntityType.USER, stmt.name);
			check(user, ObjectPermission.Action.update);
			for (MetaInfo.Role role : roles) {
				// Roles already held are skipped, so granting twice changes nothing.
				if (!user.getRoles().contains(role)) {
					user.getRoles().add(role);
				}
			}
			mdr().updateMetaObject(user, token());
			return user.getUuid();
		}
		if (stmt.towhat == EntityType.ROLE) {
			MetaInfo.Role grantee = (MetaInfo.Role) get(EntityType.ROLE, stmt.name.replace(':', '.'));
			check(grantee, ObjectPermission.Action.update);
			for (MetaInfo.Role role : roles) {
				// A role granted to itself is refused.
				if (role.getUuid().equals(grantee.getUuid())) {
					error("A role cannot be granted to itself", role.getRole());
				}
				if (!grantee.roleUUIDs.contains(role.getUuid())) {
					grantee.roleUUIDs.add(role.getUuid());
				}
			}
			mdr().updateMetaObject(grantee, token());
			return grantee.getUuid();
		}
		// Grantees other than a user or a role are refused; error always throws, so the null is
		// never returned.
		error("Roles can be granted only to a user or a role", stmt.towhat);
		return null;
	}

	public Object compileCreatePropertyVariableStmt(CreatePropertyVariableStmt stmt)
			throws MetaDataRepositoryException {
		MetaInfo.PropertyVariable pv = new MetaInfo.PropertyVariable();
		init(pv, EntityType.PROPERTYVARIABLE, stmt);
		Map<String, Object> props = toMap(stmt.props);
		// A fresh salt per variable; it is stored under the variable's uuid only after put, since
		// put may replace the uuid with that of the variable it replaces.
		byte[] salt = PasswordHelper.getRandomSalt();
		// The first property holds the value; only a String value is encrypted, and a companion
		// property <name>_encrypted set to true records that.
		String valueKey = stmt.props.get(0).name;
		if (props.get(valueKey) instanceof String) {
			try {
				props.put(valueKey, PasswordHelper.getEncrypted((String) props.get(valueKey), salt));
			} catch (Exception e) {
				error("Cannot encrypt the value of property variable " + stmt.name, e.getMessage());
			}
			props.put(valueKey + "_encrypted", Boolean.TRUE);
		}
		pv.properties = props;
		put(pv, stmt.doReplace);
		mdr().putSecurityInfo(pv.getUuid(), salt, token());
		return pv.getUuid();
	}

	public Object compileCreateDeploymentGroupStmt(CreateDeploymentGroupStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.DeploymentGroup dg = new MetaInfo.DeploymentGroup();
		init(dg, EntityType.DG, stmt);
		// Deployment groups always live in the global namespace whatever namespace the name gives;
		// only the name part is kept.
		dg.nsName = MetaInfo.GLOBAL_NAMESPACE_NAME;
		dg.namespaceId = MetaInfo.GlobalNamespace.getUuid();
		dg.name = objectName(stmt.name).getName();
		if (stmt.deploymentGroup != null) {
			dg.configuredMembers.addAll(stmt.deploymentGroup);
		}
		// No minimum means 0 servers, and no application limit means Long.MAX_VALUE.
		dg.minimumRequiredServers = stmt.minServers == null ? 0 : stmt.minServers;
		dg.maxApps = stmt.maxApps == null ? Long.MAX_VALUE : stmt.maxApps;
		List<MetaInfo.Server> members = new ArrayList<MetaInfo.Server>();
		for (Object o : mdr().getByEntityType(EntityType.SERVER, token())) {
			// Only servers already registered join now, matched by exact name and recorded with
			// their id; every configured name stays in configuredMembers whether or not a server
			// has it.
			if (dg.configuredMembers.contains(((MetaInfo.Server) o).getName())) {
				members.add((MetaInfo.Server) o);
				dg.groupMembers.put(((MetaInfo.Server) o).getUuid(), (long) ((MetaInfo.Server) o).id);
			}
		}
		put(dg, stmt.doReplace);
		// The servers record the group's uuid, so they are updated only after put has settled it.
		for (MetaInfo.Server server : members) {
			server.deploymentGroupsIDs.add(dg.getUuid());
			mdr().updateMetaObject(server, token());
		}
		return dg.getUuid();
	}

	/**
	 * Tried as an application first, then as a flow, whose absence is the error.
	 */
	private MetaInfo.Flow getApp(String name) throws MetaDataRepositoryException {
		MetaInfo.MetaObject app = find(EntityType.APPLICATION, name);
		if (app == null) {
			app = get(EntityType.FLOW, name);
		}
		return (MetaInfo.Flow) app;
	}

	private MetaInfo.WActionStore getExceptionStore(String name) throws MetaDataRepositoryException {
		MetaInfo.WActionStore store = (MetaInfo.WActionStore) get(EntityType.WACTIONSTORE, name);
		// A WActionStore counts as an exception store only when its ISEXCEPTIONSTORE property is
		// Boolean TRUE.
		if (!Boolean.TRUE.equals(store.getProperties().get(Constants.ISEXCEPTIONSTORE))) {
			error("Not an exception store", name);
		}
		return store;
	}

	public Object createExceptionStoreStatement(CreateExceptionStoreStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		MetaInfo.Flow app = getApp(stmt.appName);
		check(app, ObjectPermission.Action.update);
		SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.EXCEPTION_STORE, app.getNsName());
		MetaInfo.WActionStore store = new MetaInfo.WActionStore();
		store.ctime = System.currentTimeMillis();
		store.uuid = new UUID(store.ctime);
		store.type = EntityType.WACTIONSTORE;
		store.nsName = app.getNsName();
		store.namespaceId = app.namespaceId;
		// One store per application, named after it; put without replace makes a second CREATE for
		// the same application an error.
		store.name = app.getName() + EXCEPTIONSTORE_SUFFIX;
		store.version = 1;
		store.properties.put(Constants.ISEXCEPTIONSTORE, Boolean.TRUE);
		if (stmt.timeToLive != null) {
			store.properties.put(EXCEPTIONSTORE_TTL, stmt.timeToLive);
		}
		put(store, false);
		// The application refers to its store by full name, which dropping the store matches
		// against.
		app.exceptionstoreName = store.getFullName();
		mdr().updateMetaObject(app, token());
		return store.getUuid();
	}

	public Object AlterExceptionstoreStmt(AlterExceptionstoreStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.WActionStore store = getExceptionStore(stmt.exceptionstoreName);
		check(store, ObjectPermission.Action.update);
		// No time to live removes the setting rather than storing null.
		if (stmt.timeToLive == null) {
			store.properties.remove(EXCEPTIONSTORE_TTL);
		} else {
			store.properties.put(EXCEPTIONSTORE_TTL, stmt.timeToLive);
		}
		mdr().updateMetaObject(store, token());
		return store.getUuid();
	}

	public Object compileDropExceptionstoreStatement(DropExceptionstoreStatement stmt)
			throws MetaDataRepositoryException {
		MetaInfo.WActionStore store = getExceptionStore(stmt.exceptionstoreName);
		check(store, ObjectPermission.Action.drop);
		// Applications of any dropped status are scanned, so even dropped ones lose their
		// reference to the store.
		for (MetaInfo.MetaObject obj : mdr().getMetaObjectsOfAnyDroppedStatusByEntityType(EntityType.APPLICATION,
				token())) {
			MetaInfo.Flow app = (MetaInfo.Flow) obj;
			if (store.getFullName().equals(app.exceptionstoreName)) {
				app.exceptionstoreName = null;
				mdr().updateMetaObject(app, token());
			}
		}
		// The store is only marked dropped, not removed; MDR CLEAN later deletes objects marked
		// so.
		store.getMetaInfoStatus().setDropped(true);
		mdr().updateMetaObject(store, token());
		return store.getUuid();
	}

	public Object compileCreateGroupStatement(CreateGroupStatement stmt) throws MetaDataRepositoryException {
		ObjectName on = objectName(stmt.name);
		MetaInfo.AppGroup group = new MetaInfo.AppGroup();
		MetaInfo.Namespace ns = getNamespace(on.getNamespace());
		group.construct(on.getName(), ns);
		// Groups take no OR REPLACE: an existing group of the name is an error.
		put(group, false);
		return group.getUuid();
	}

	public Object compileAlterGroupStatement(CreateAlterGroupStatement stmt) throws MetaDataRepositoryException {
		MetaInfo.AppGroup group = (MetaInfo.AppGroup) get(EntityType.GROUP, stmt.name);
		check(group, ObjectPermission.Action.update);
		// Each setting changes only when the statement gives it.
		if (stmt.collapsed != null) {
			group.collapsed = stmt.collapsed;
		}
		if (stmt.orderNumber != null) {
			group.orderNumber = stmt.orderNumber;
		}
		if (stmt.description != null) {
			group.description = stmt.description;
		}
		if (stmt.applications != null) {
			for (String appName : stmt.applications) {
				MetaInfo.Flow app = getApp(appName);
				// add_or_remove FALSE removes, while null or TRUE adds; adding needs read
				// permission on the application, removing does not.
				if (Boolean.FALSE.equals(stmt.add_or_remove)) {
					group.applications.remove(app.getUuid());
				} else {
					check(app, ObjectPermission.Action.read);
					group.applications.add(app.getUuid());
				}
			}
		}
		mdr().updateMetaObject(group, token());
		return group.getUuid();
	}

	public Object compileCreateExternalCacheStmt(CreateExternalCacheStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.ExternalCache cache = new MetaInfo.ExternalCache();
		init(cache, EntityType.EXTERNALCACHE, stmt);
		SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.EXTERNAL_CACHE, cache.getNsName());
		MetaInfo.Type type = (MetaInfo.Type) get(EntityType.TYPE, stmt.typename);
		check(type, ObjectPermission.Action.read);
		cache.typename = type.getUuid();
		cache.adapterClassName = ExternalCache.class.getName();
		cache.external_properties = toMap(stmt.external_cache_props);
		// Only the template's password properties are converted, with the session pass phrase;
		// names match without regard to case, and the loop walks a copy of the keys because it
		// rewrites the map.
		for (PropertyTemplateProperty p : ExternalCache.class.getAnnotation(PropertyTemplate.class).properties()) {
			for (String key : new ArrayList<String>(cache.external_properties.keySet())) {
				if (key.equalsIgnoreCase(p.name()) && Password.class.isAssignableFrom(p.type())) {
					try {
						cache.external_properties.put(key, Utility.castDefaultValueToProperType(key,
								String.valueOf(cache.external_properties.get(key)), p.type(), cache.external_properties, null,
								context.getPassPhrase()));
					} catch (Exception e) {
						error(e.getMessage(), null);
					}
					// A given <name>_encrypted marker is dropped once the value has been
					// converted.
					cache.external_properties.remove(key + "_encrypted");
				}
			}
		}
		put(cache, stmt.doReplace);
		return cache.getUuid();
	}

	/**
	 * Matches the enum names without regard to case; an unknown name is a CompilationException.
	 */
	static MetaInfo.Flow.LoadLevel loadLevel(String name) {
		for (MetaInfo.Flow.LoadLevel l : MetaInfo.Flow.LoadLevel.values()) {
			if (l.name().equalsIgnoreCase(name)) {
				return l;
			}
		}
		throw new CompilationException("Unknown load level: " + name);
	}

	/**
	 * A system alert rule from its property list: eventType, comparator, alertValue, alertType and
	 * optional adapter, toAddress, interval (seconds), message, enabled and override.
	 */
	static CreateSysAlertRuleStatement sysAlertRule(Boolean doReplace, String name, String objectName,
			List<Property> props) {
		// Case-insensitive keys, so ALERTTYPE and alertType are the same property.
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(toMap(props));
		Object interval = map.get("interval");
		long micros = 0L;
		if (interval != null) {
			try {
				// Seconds, fractions allowed, become microseconds, truncated: 2.5 gives 2,500,000;
				// no interval gives 0.
				micros = (long) (Double.parseDouble(String.valueOf(interval)) * 1.0e6);
			} catch (NumberFormatException e) {
				throw new CompilationException("The alert interval needs a number of seconds: " + interval);
			}
		}
		String comparator = string(map.get("comparator"));
		String alertType = string(map.get("alertType"));
		// Comparator and alertType are required; the other properties may be absent and are passed
		// as null.
		if (comparator == null || alertType == null) {
			throw new CompilationException("An alert needs its comparator and alertType: " + name);
		}
		// Comparator and alert type are upper-cased in the root locale, so the result does not
		// depend on the server's locale; enabled defaults to true and otherwise is true only for
		// the text true; a constructor's IllegalArgumentException becomes a CompilationException
		// naming the alert.
		try {
			return new CreateSysAlertRuleStatement(doReplace, name, objectName, string(map.get("adapter")),
					string(map.get("eventType")), comparator.toUpperCase(Locale.ROOT), string(map.get("alertValue")),
					alertType.toUpperCase(Locale.ROOT), micros, string(map.get("toAddress")),
					string(map.get("message")), map.get("enabled") == null ? Boolean.TRUE
							: Boolean.valueOf(String.valueOf(map.get("enabled"))),
					Boolean.TRUE, string(map.get("override")));
		} catch (IllegalArgumentException e) {
			throw new CompilationException("Bad alert " + name + ": " + e.getMessage());
		}
	}

	/**
	 * CREATE CONNECTIONPROFILE and CREATE DATAPIPELINE have no keywords of their own: the word after
	 * CREATE names the kind, and the properties give the fields.
	 */
	static Stmt createByWord(Lexer lex, String word, int line, int column, Boolean doReplace, String name,
			List<Property> props) {
		Map<String, Object> map = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		map.putAll(toMap(props));
		// DATAPIPELINE is tested first; any other word must be CONNECTIONPROFILE, which the lexer
		// checks with the word's line and column.
		if ("DATAPIPELINE".equalsIgnoreCase(word)) {
			return new CreateDataPipelineStatement(name, null, uuid(map.get("sourceConnectionId")),
					uuid(map.get("targetConnectionId")), string(map.get("pipelineMetaJson")),
					string(map.get("description")), string(map.get("comments")), doReplace);
		}
		lex.expectWord("CONNECTIONPROFILE", word, line, column);
		Password password = null;
		if (map.get("password") != null) {
			// A given password becomes a PasswordPlatform holding the plain text; without one the
			// profile gets null.
			password = new PasswordPlatform();
			password.setPlain(string(map.get("password")));
		}
		// sslEnabled is true only for the text true in any case; absent gives false.
		return new CreateConnectionProfileStmt(name, string(map.get("type")), string(map.get("endpoint")),
				string(map.get("port")), string(map.get("username")), password, string(map.get("serviceType")),
				Boolean.parseBoolean(string(map.get("sslEnabled"))), null, string(map.get("otherConnectionDetails")),
				string(map.get("jdbcConnectionUrl")), doReplace);
	}

	/**
	 * An absent value gives null; any other is passed as text to the UUID string constructor.
	 */
	private static UUID uuid(Object o) {
		return o == null ? null : new UUID(String.valueOf(o));
	}

	private static String string(Object o) {
		return o == null ? null : String.valueOf(o);
	}

	static MetaInfo.Vault.VaultImplementationType vaultType(String name) {
		for (MetaInfo.Vault.VaultImplementationType t : MetaInfo.Vault.VaultImplementationType.values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return t;
			}
		}
		// After the enum names, a few other spellings, matched in lower case; anything else is
		// UNKNOWN, which compileCreateVaultStatement refuses.
		switch (name.toLowerCase(Locale.ROOT)) {
		case "taldadexdefaultvault":
		case "defaultvault":
			return MetaInfo.Vault.VaultImplementationType.STRIIMDEFAULTVAULT;
		case "hashicorpvault":
			return MetaInfo.Vault.VaultImplementationType.HASHICORPVAULT;
		case "azurekeyvault":
			return MetaInfo.Vault.VaultImplementationType.AZUREKEYVAULT;
		case "googlesecretmanager":
		case "googlesecretsmanager":
			return MetaInfo.Vault.VaultImplementationType.GOOGLESECRETMANAGER;
		default:
			return MetaInfo.Vault.VaultImplementationType.UNKNOWN;
		}
	}

	/**
	 * Kinds without a case here, UNKNOWN among them, give null.
	 */
	private static String vaultClassName(MetaInfo.Vault.VaultImplementationType type) {
		switch (type) {
		case STRIIMDEFAULTVAULT:
			return "com.alrivo.runtime.vault.TaldadexDefaultVault";
		case HASHICORPVAULT:
			return "com.alrivo.runtime.vault.HashiCorpVault";
		case AZUREKEYVAULT:
			return "com.alrivo.runtime.vault.AzureKeyVault";
		case GOOGLESECRETMANAGER:
			return "com.taldadex.googlesecretsmanager.GoogleSecretsManager";
		default:
			return null;
		}
	}

	/**
	 * Property values of the vault's password properties become passwords, to be kept encrypted; the
	 * others take their template's type.
	 */
	private Map<String, Object> vaultProperties(MetaInfo.Vault.VaultImplementationType type, List<Property> props) {
		Map<String, Object> map = toMap(props);
		try {
			// Loaded without initialising the class, only to read its PropertyTemplate annotation;
			// a vault class this server lacks leaves the properties as given, with a warning.
			Class<?> cls = Class.forName(vaultClassName(type), false, Compiler.class.getClassLoader());
			PropertyTemplate template = cls.getAnnotation(PropertyTemplate.class);
			if (template != null) {
				for (PropertyTemplateProperty p : template.properties()) {
					Object value = map.get(p.name());
					// A value that is already a Password is kept; null values are left out of both
					// conversions, and properties the template does not name pass unchanged.
					if (Password.class.isAssignableFrom(p.type()) && value != null && !(value instanceof Password)) {
						PasswordPlatform pw = new PasswordPlatform();
						pw.setPlain(String.valueOf(value));
						map.put(p.name(), pw);
					} else if (!Password.class.isAssignableFrom(p.type()) && value != null) {
						map.put(p.name(), Utility.castDefaultValueToProperType(p.name(), String.valueOf(value), p.type(), map, null, null));
					}
				}
			}
		} catch (ClassNotFoundException e) {
			logger.warn("No vault class for " + type + ": " + e.getMessage());
		} catch (Exception e) {
			error(e.getMessage(), null);
		}
		return map;
	}

	public Object compileCreateVaultStatement(CreateVaultStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		MetaInfo.Vault.VaultImplementationType type = stmt.getVaultType();
		if (type == null || type == MetaInfo.Vault.VaultImplementationType.UNKNOWN) {
			error("Unknown vault type", stmt.getVaultName());
		}
		ObjectName on = objectName(stmt.getVaultName());
		// Only checks that the namespace exists; the result is not used.
		getNamespace(on.getNamespace());
		VaultHelper.createVault(on.getNamespace(), on.getName(), type, vaultProperties(type, stmt.getProperties()),
				token());
		// VaultHelper stores the vault itself, so its uuid is read back by name afterwards.
		return find(EntityType.VAULT, stmt.getVaultName()).getUuid();
	}

	public Object compileAlterVaultStatement(VaultAlterStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		// The vault's own implementation type picks the template that converts the new properties.
		MetaInfo.Vault vault = (MetaInfo.Vault) get(EntityType.VAULT, stmt.getVaultName());
		VaultHelper.alterVault(vault.getNsName(), vault.getName(),
				vaultProperties(vault.getImplementationType(), stmt.getProperties()), token());
		return vault.getUuid();
	}

	/**
	 * Each value operation, reads, writes and deletes alike, goes through here and so needs read
	 * permission on the vault object.
	 */
	private VaultHelper vaultHelper(String vaultName) throws MetaDataRepositoryException {
		MetaInfo.Vault vault = (MetaInfo.Vault) get(EntityType.VAULT, vaultName);
		check(vault, ObjectPermission.Action.read);
		VaultHelper helper = VaultHelperFactory.getVaultHelper(vault);
		if (helper == null) {
			error("No implementation of " + vault.getImplementationType() + " is loaded for the vault", vaultName);
		}
		return helper;
	}

	public Object compileVaultWriteStatement(VaultWriteStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		VaultHelper helper = vaultHelper(stmt.getVaultName());
		helper.putVaultValue(stmt.getVaultKey(), stmt.getVaultValue(), stmt.getVaultValueType(), token());
		return stmt.getVaultKey();
	}

	public Object compileAlterVaultValueStmt(VaultAlterValueStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		VaultHelper helper = vaultHelper(stmt.getVaultName());
		helper.alterVaultValue(stmt.getCurrKey(), stmt.getNewValue(), stmt.getVaultValueType(), token());
		return stmt.getCurrKey();
	}

	public Object compileVaultReadStatement(VaultReadStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		VaultHelper helper = vaultHelper(stmt.getVaultName());
		// Without a key every value is returned, key to plain text, keeping null for a key whose
		// value is null.
		if (stmt.getKey() == null) {
			Map<String, String> all = new LinkedHashMap<String, String>();
			for (Map.Entry<String, VaultValue> e : helper.getAllVaultValues(token()).entrySet()) {
				all.put(e.getKey(), e.getValue() == null ? null : e.getValue().value);
			}
			return all;
		}
		VaultValue value = helper.getVaultValue(stmt.getKey(), token());
		// A missing value gives null rather than an error.
		return value == null ? null : value.value;
	}

	public Object compileVaultDeleteStatement(VaultDeleteStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		VaultHelper helper = vaultHelper(stmt.getVaultName());
		helper.getVaultValue(stmt.getKey(), token());
		helper.removeVaultValue(stmt.getKey(), token());
		return stmt.getKey();
	}

	/**
	 * Checks the action against the application or flow and records what the MDR holds for it (a
	 * deployment plan for DEPLOY, taken back when the deployment is refused); carrying out the
	 * action is the app manager's, on this server or, from a console, on a server member.
	 */
	public Object compileActionStmt(ActionStmt stmt) throws MetaDataRepositoryException {
		// No entity type means APPLICATION.
		EntityType type = stmt.type == null ? EntityType.APPLICATION : stmt.type;
		MetaInfo.Flow flow = (MetaInfo.Flow) get(type, stmt.name);
		check(flow, ObjectPermission.Action.update);
		// Kept so a refused deployment can put the former plan back.
		List<MetaInfo.Flow.Detail> previousPlan = flow.deploymentPlan;
		// Only DEPLOY with parameters builds a new plan: the first detail is for the application
		// itself, then one per entry of subflows; strategy defaults to ON_ALL and is upper-cased
		// before valueOf, so on_all works while an unknown name throws IllegalArgumentException.
		if (stmt.what == ActionType.DEPLOY && stmt.params != null) {
			List<MetaInfo.Flow.Detail> plan = new ArrayList<MetaInfo.Flow.Detail>();
			MetaInfo.Flow.Detail detail = new MetaInfo.Flow.Detail();
			Object group = stmt.params.get("group");
			if (group != null) {
				detail.deploymentGroup = get(EntityType.DG, String.valueOf(group)).getUuid();
			}
			Object strategy = stmt.params.get("strategy");
			detail.strategy = strategy == null ? DeploymentStrategy.ON_ALL
					: DeploymentStrategy.valueOf(String.valueOf(strategy).toUpperCase(Locale.ROOT));
			plan.add(detail);
			Object subflows = stmt.params.get("subflows");
			if (subflows instanceof List) {
				for (Object o : (List<?>) subflows) {
					Map<?, ?> sub = (Map<?, ?>) o;
					MetaInfo.Flow.Detail d = new MetaInfo.Flow.Detail();
					if (sub.get("group") != null) {
						d.deploymentGroup = get(EntityType.DG, String.valueOf(sub.get("group"))).getUuid();
					}
					d.strategy = sub.get("strategy") == null ? DeploymentStrategy.ON_ALL
							: DeploymentStrategy.valueOf(String.valueOf(sub.get("strategy")).toUpperCase(Locale.ROOT));
					plan.add(d);
				}
			}
			flow.deploymentPlan = plan;
		}
		if (stmt.recov != null) {
			flow.recoveryType = stmt.recov.type;
			flow.recoveryPeriod = stmt.recov.interval / 1000000L;
		}
		// Stored before the call, since the call carries only the action, the uuid and the
		// parameters.
		mdr().updateMetaObject(flow, token());
		AppActionCall call = new AppActionCall(stmt.what, flow.getUuid(), stmt.params);
		ChangeApplicationStateResponse response;
		String refused;
		try {
			// On a server the app manager is called in this JVM; elsewhere, as from a console, the
			// call runs on any member of the cluster.
			response = Server.getServer() != null ? call.call()
					: DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), call);
			// A result other than SUCCESS, or any exception from the call, counts as refused, with
			// its message as the reason.
			refused = response.getResult() == ChangeApplicationStateResponse.RESULT.SUCCESS ? null
					: response.getExceptionMessage();
		} catch (Exception e) {
			response = null;
			refused = e.getMessage();
		}
		if (refused != null) {
			if (stmt.what == ActionType.DEPLOY && stmt.params != null) {
				// Rereads the flow before restoring the plan, so other changes made meanwhile are
				// kept and only the plan goes back.
				MetaInfo.Flow now = (MetaInfo.Flow) mdr().getMetaObjectByUUID(flow.getUuid(), token());
				now.deploymentPlan = previousPlan;
				mdr().updateMetaObject(now, token());
			}
			throw new CompilationException("Cannot " + stmt.what + " " + type + " " + flow.getFullName() + ": " + refused);
		}
		return response;
	}

	/**
	 * Asks the app manager of the server that runs it for an action on an application and waits for
	 * the answer.
	 */
	static class AppActionCall implements RemoteCall<ChangeApplicationStateResponse> {
		private static final long serialVersionUID = 2297407853920164525L;
		private final ActionType action;
		private final UUID appId;
		private final Map<String, Object> params;

		AppActionCall(ActionType action, UUID appId, Map<String, Object> params) {
			this.action = action;
			this.appId = appId;
			this.params = params;
		}

		@Override
		public ChangeApplicationStateResponse call() throws Exception {
			// Runs on whichever node receives it; a UUID from the current time goes with each
			// request.
			Server server = Server.getServer();
			// A node without a running app manager refuses, and compileActionStmt reports that
			// message as the reason.
			if (server == null || server.getAppManager() == null) {
				throw new IllegalStateException("the app manager is not running on this node");
			}
			return server.getAppManager().changeApplicationState(action, appId, params, new UUID(System.currentTimeMillis()));
		}
	}

	private void requireGlobal(ObjectPermission.Action action, ObjectPermission.ObjectType type, String what)
			throws MetaDataRepositoryException {
		// Asks for the action on every object ('*') of the type in the global namespace; failing
		// that a SecurityException, not a CompilationException, is thrown.
		if (!WASecurityManager.get().isAllowed(token(),
				new ObjectPermission(MetaInfo.GLOBAL_NAMESPACE_NAME, action, type, "*"))) {
			throw new SecurityException("No permission to " + what);
		}
	}

	public Object compileCreateConnectionProfile(CreateConnectionProfileStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.ConnectionProfile cp = new MetaInfo.ConnectionProfile();
		init(cp, EntityType.CONNECTIONPROFILE, stmt);
		// An absent or empty type is refused.
		if (stmt.connectionProfileType == null || stmt.connectionProfileType.isEmpty()) {
			error("A connection profile needs its type", stmt.name);
		}
		cp.connectionProfileType = stmt.connectionProfileType;
		cp.endpoint = stmt.endpoint;
		cp.port = stmt.port;
		cp.username = stmt.username;
		cp.serviceType = stmt.serviceType;
		cp.isSslEnabled = stmt.isSslEnabled;
		if (stmt.sslConfig != null) {
			cp.sslConfig.putAll(stmt.sslConfig);
		}
		cp.otherConnectionDetails = stmt.otherConnectionDetails;
		cp.jdbcConnectionUrl = stmt.jdbcConnectionUrl;
		byte[] salt = null;
		if (stmt.password != null) {
			salt = PasswordHelper.getRandomSalt();
			Map<String, Object> pw = new LinkedHashMap<String, Object>();
			pw.put("password", stmt.password);
			Context.updatePropertiesInMapWithEncryptedValues(pw, salt);
			cp.password = stmt.password;
		}
		put(cp, stmt.doReplace);
		// The salt goes under the profile's uuid after put, and only when a password was given.
		if (salt != null) {
			mdr().putSecurityInfo(cp.getUuid(), salt, token());
		}
		return cp.getUuid();
	}

	private MetaInfo.ConnectionProfile connectionProfile(UUID id) throws MetaDataRepositoryException {
		// A null id, an unknown id or an id of another kind of object is an error, so the result
		// is always a connection profile that the session may read.
		MetaInfo.MetaObject obj = id == null ? null : mdr().getMetaObjectByUUID(id, token());
		if (!(obj instanceof MetaInfo.ConnectionProfile)) {
			error("No connection profile with id", id);
		}
		check(obj, ObjectPermission.Action.read);
		return (MetaInfo.ConnectionProfile) obj;
	}

	public Object compileCreateDataPipeline(CreateDataPipelineStatement stmt) throws MetaDataRepositoryException {
		MetaInfo.DataPipeline dp = new MetaInfo.DataPipeline();
		init(dp, EntityType.DATAPIPELINE, stmt);
		List<MetaInfo.MetaObject> profiles = Arrays.asList(connectionProfile(stmt.sourceConnectionId),
				connectionProfile(stmt.targetConnectionId));
		dp.sourceConnectionId = profiles.get(0).getUuid();
		dp.targetConnectionId = profiles.get(1).getUuid();
		if (stmt.pipelineMetaJson != null) {
			try {
				// Parsed only to validate it; the text is stored as given.
				new ObjectMapper().readTree(stmt.pipelineMetaJson);
			} catch (IOException e) {
				error("The pipeline metadata is not JSON", e.getMessage());
			}
		}
		dp.currentStatus = stmt.currentStatus;
		dp.pipelineMetaJson = stmt.pipelineMetaJson;
		dp.description = stmt.description;
		dp.comments = stmt.comments;
		put(dp, stmt.doReplace);
		// Both profiles record the pipeline as a user after it is stored, so dropping a profile
		// sees it.
		for (MetaInfo.MetaObject cp : profiles) {
			cp.addReverseIndexObjectDependencies(dp.getUuid());
			mdr().updateMetaObject(cp, token());
		}
		return dp.getUuid();
	}

	public Object compileCreateSysAlertRuleStatement(CreateSysAlertRuleStatement stmt)
			throws MetaDataRepositoryException {
		// Object, event type and alert value are required; a null doReplace or sysDefined counts
		// as false.
		if (stmt.getObjectName() == null || stmt.getEventType() == null || stmt.getAlertValue() == null) {
			error("An alert needs the object, the event type and the value", stmt.getName());
		}
		MetaInfo.SysAlertRule rule = context.putSysAlertRule(token(), Boolean.TRUE.equals(stmt.getDoReplace()),
				stmt.getName(), stmt.getObjectName(), stmt.getAdapterName(), stmt.getEventType(), stmt.getComparator(),
				stmt.getAlertValue(), stmt.getAlertType(), stmt.getAlertInterval(), stmt.getToAddress(),
				stmt.getAlertMessage(), stmt.getEnabled(), Boolean.TRUE.equals(stmt.getSysDefined()),
				stmt.getOverriddenAlert());
		return rule.getUuid();
	}

	/**
	 * Changes a built-in alert rule; the payload is the JSON form of the fields to change.
	 */
	public Object compileAlterSmartAlertStmt(AlterSmartAlertStmt stmt) {
		SystemAlertsApi api = new SystemAlertsApi();
		try {
			MetaInfo.SysAlertRule alert = api.getAlert(stmt.alertName, token());
			if (alert == null) {
				error("No smart alert", stmt.alertName);
			}
			check(alert, ObjectPermission.Action.update);
			DtoAlert dtoAlert = new ObjectMapper().readValue(stmt.payload, DtoAlert.class);
			return api.alterAlert(stmt.alertName, dtoAlert, token()).getUuid();
		} catch (CompilationException | SecurityException e) {
			throw e;
		} catch (IOException e) {
			throw new CompilationException("Bad smart alert change for " + stmt.alertName + ": " + e.getMessage());
		} catch (MetaDataRepositoryException | RuntimeException e) {
			throw new CompilationException("Cannot alter smart alert " + stmt.alertName + ": " + e.getMessage());
		}
	}

	public Object compileAlterPropertySetStmt(AlterPropertySetStmt stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		MetaInfo.PropertySet pset = (MetaInfo.PropertySet) get(EntityType.PROPERTYSET, stmt.getPropertySetName());
		check(pset, ObjectPermission.Action.update);
		AlterPropertySetStmt.CRUDOperation op = null;
		try {
			// The operation is matched upper-cased against CRUDOperation; an unknown one is an
			// error.
			op = AlterPropertySetStmt.CRUDOperation.valueOf(stmt.getOperation().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			error("Unknown property set operation", stmt.getOperation());
		}
		// ADD refuses names already present, UPDATE refuses absent ones, and any other operation
		// removes the listed keys, each of which must exist.
		switch (op) {
		case ADD:
			for (Property p : stmt.getProps()) {
				if (pset.properties.containsKey(p.name)) {
					error("Property set " + pset.getFullName() + " already has the property", p.name);
				}
				pset.properties.put(p.name, p.value);
			}
			break;
		case UPDATE:
			for (Property p : stmt.getProps()) {
				if (!pset.properties.containsKey(p.name)) {
					error("Property set " + pset.getFullName() + " has no property", p.name);
				}
				pset.properties.put(p.name, p.value);
			}
			break;
		default:
			for (String key : stmt.getListOfKeys()) {
				if (pset.properties.remove(key) == null) {
					error("Property set " + pset.getFullName() + " has no property", key);
				}
			}
		}
		// Written only after every property passed, so an error part-way leaves the stored set
		// unchanged.
		mdr().updateMetaObject(pset, token());
		return pset.getUuid();
	}

	/**
	 * Resource limits live in the global namespace and are looked up by name there.
	 */
	private MetaInfo.ResourceLimit resourceLimit(String name) throws MetaDataRepositoryException {
		MetaInfo.ResourceLimit rl = (MetaInfo.ResourceLimit) mdr().getMetaObjectByName(EntityType.RESOURCELIMIT,
				MetaInfo.GLOBAL_NAMESPACE_NAME, name, null, token());
		if (rl == null) {
			error("No resource limit", name);
		}
		return rl;
	}

	/**
	 * Numbers are taken as long, a fraction truncated; other values are parsed after trimming, so
	 * ' 42 ' gives 42 and 'ten' is an error.
	 */
	private static long longValue(Property p) {
		if (p.value instanceof Number) {
			return ((Number) p.value).longValue();
		}
		try {
			return Long.parseLong(String.valueOf(p.value).trim());
		} catch (NumberFormatException e) {
			throw new CompilationException("Resource limit " + p.name + " needs a number: " + p.value);
		}
	}

	public Object compileAlterResourceLimitsStmt(AlterResourceLimitsStmt stmt) throws MetaDataRepositoryException {
		requireGlobal(ObjectPermission.Action.update, ObjectPermission.ObjectType.resourcelimit, "alter resource limits");
		// Keyed by name, so a limit touched by several clauses is written once with the last
		// clause's settings; clauses apply in the order all, values, disables.
		Map<String, MetaInfo.ResourceLimit> changed = new LinkedHashMap<String, MetaInfo.ResourceLimit>();
		if (stmt.enableAll || stmt.disableAll) {
			for (Object o : mdr().getByEntityType(EntityType.RESOURCELIMIT, token())) {
				MetaInfo.ResourceLimit rl = (MetaInfo.ResourceLimit) o;
				// When both enableAll and disableAll are set, every limit ends up enabled.
				rl.enabled = stmt.enableAll;
				changed.put(rl.getName(), rl);
			}
		}
		if (stmt.props != null) {
			for (Property p : stmt.props) {
				MetaInfo.ResourceLimit rl = resourceLimit(p.name);
				long value = longValue(p);
				if (value < 0) {
					error("A resource limit cannot be negative", p.name);
				}
				rl.value = value;
				// Setting a value also enables the limit.
				rl.enabled = true;
				changed.put(rl.getName(), rl);
			}
		}
		if (stmt.disableList != null) {
			for (String name : stmt.disableList) {
				MetaInfo.ResourceLimit rl = resourceLimit(name);
				rl.enabled = false;
				changed.put(rl.getName(), rl);
			}
		}
		for (MetaInfo.ResourceLimit rl : changed.values()) {
			mdr().updateMetaObject(rl, token());
		}
		// The names of the changed limits, in the order first changed.
		return new ArrayList<String>(changed.keySet());
	}

	public Object compileAlterAutoResumeStmt(AlterAutoResumeStmt stmt) throws MetaDataRepositoryException {
		EntityType type = stmt.getEntityType() == null ? EntityType.APPLICATION : stmt.getEntityType();
		if (type != EntityType.APPLICATION && type != EntityType.FLOW) {
			error("Auto-resume is set on an application or flow, not on a " + type, stmt.getObjectName());
		}
		MetaInfo.Flow flow = (MetaInfo.Flow) get(type, stmt.getObjectName());
		check(flow, ObjectPermission.Action.update);
		// Disabling leaves the stored retry count and interval as they were.
		flow.enableAutoResume = stmt.autoResumeEnabled();
		if (stmt.autoResumeEnabled()) {
			// Negative retries or intervals are refused; 0 takes the default from Constants.
			if (stmt.getAutoResumeCount() < 0 || stmt.getAutoResumeInterval() < 0) {
				error("Auto-resume retries and interval cannot be negative", stmt.getObjectName());
			}
			flow.autoResumeRetryCount = stmt.getAutoResumeCount() == 0
					? Constants.AUTORESUME_DEFAULT_RETRY_COUNT : stmt.getAutoResumeCount();
			flow.autoResumeRetryInterval = stmt.getAutoResumeInterval() == 0
					? Constants.AUTORESUME_DEFAULT_RETRY_INTERVAL : stmt.getAutoResumeInterval();
		}
		mdr().updateMetaObject(flow, token());
		return flow.getUuid();
	}

	public Object compileSetLoadLevelStmt(CreateSetLoadLevelStmt stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		List<MetaInfo.Flow> apps = new ArrayList<MetaInfo.Flow>();
		// All applications are checked first, so a missing or forbidden one leaves every one of
		// them unchanged.
		for (String name : stmt.getAppNames()) {
			MetaInfo.Flow app = (MetaInfo.Flow) get(EntityType.APPLICATION, name);
			check(app, ObjectPermission.Action.update);
			apps.add(app);
		}
		List<UUID> ids = new ArrayList<UUID>();
		for (MetaInfo.Flow app : apps) {
			app.loadLevel = stmt.getLoadLevel();
			mdr().updateMetaObject(app, token());
			ids.add(app.getUuid());
		}
		return ids;
	}

	public Object compileSetLoadBalancePolicyStmt(CreateSetLoadBalancePolicyStmt stmt) throws MetaDataRepositoryException {
		requireGlobal(ObjectPermission.Action.update, ObjectPermission.ObjectType.server, "change the load balancing");
		return new LoadBalanceCommandHandler(getContext()).setClusterLoadBalancePolicy(stmt);
	}

	public Object compileLoadBalanceConfigStmt(CreateLoadBalanceConfigStmt stmt) throws MetaDataRepositoryException {
		requireGlobal(ObjectPermission.Action.update, ObjectPermission.ObjectType.server, "change the load balancing");
		LoadBalanceCommandHandler handler = new LoadBalanceCommandHandler(getContext());
		// Exception applications come first: with any listed only they are set; otherwise a policy
		// name sets that policy's settings, and without one the universal settings are set.
		if (!stmt.exceptionApps.isEmpty()) {
			List<MetaInfo.Flow> apps = new ArrayList<MetaInfo.Flow>();
			for (String name : stmt.exceptionApps) {
				MetaInfo.Flow app = (MetaInfo.Flow) get(EntityType.APPLICATION, name);
				check(app, ObjectPermission.Action.update);
				apps.add(app);
			}
			return handler.setLoadBalanceExceptionApps(apps, stmt);
		}
		if (stmt.policyName != null) {
			return handler.setLoadBalancePolicyConfig(stmt);
		}
		return handler.setLoadBalanceUniversalConfig(stmt);
	}

	public Object compileLoadBalanceStatusStmt(CreateLoadBalanceStatusStmt stmt)
			throws MetaDataRepositoryException, JSONException {
		requireGlobal(ObjectPermission.Action.read, ObjectPermission.ObjectType.server, "see the load balancing");
		LoadBalanceInfo info = mdr().getLoadBalanceInfo(token());
		if (info == null) {
			// Without stored information a default LoadBalanceInfo with the MIN_APP_COUNT policy
			// is reported.
			info = new LoadBalanceInfo(false, LoadBalancePolicy.PolicyName.MIN_APP_COUNT, null);
		}
		return new LoadBalanceCommandHandler(getContext()).getLoadBalanceStatus(info, stmt);
	}

	/**
	 * Deletes for good the objects that were dropped, and the objects whose namespace is gone.
	 */
	public Object compileMDRCleanStatement(MDRCleanStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		// Needs every action on every object of the global namespace; returns what was removed, in
		// the form the diagnostic reports.
		requireGlobal(ObjectPermission.Action.all, ObjectPermission.ObjectType.all, "clean the metadata repository");
		Map<String, List<String>> found = mdrProblems(true);
		return found;
	}

	/**
	 * Lists, per kind of problem, the dropped objects still stored and the objects whose namespace
	 * is gone.
	 */
	public Object compileMDRDiagnosticStatement(MDRDiagnosticStatement stmt)
			throws MetaDataRepositoryException, UnsupportedEncodingException {
		requireGlobal(ObjectPermission.Action.read, ObjectPermission.ObjectType.all, "diagnose the metadata repository");
		return mdrProblems(false);
	}

	public Object compileMeteringStatement(MeteringStatement stmt) {
		try {
			Object report = MeteringCommandHandler.showMeteringReport(stmt.getCommand(), stmt.getSubject(),
					stmt.getArgs(), stmt.getAuxSubject(), stmt.getAuxArgs(), getContext());
			// A Tungsten caller gets null; other callers get the report.
			return getContext().getCaller() == Context.Caller.TUNGSTEN ? null : report;
		} catch (JSONException e) {
			throw new CompilationException("Cannot render the metering report: " + e.getMessage());
		}
	}

	public Object ShowMemSizeStatement(ShowMemSizeStmt stmt) {
		try {
			return MemSizeCommandHandler.showMemSize(stmt, getContext());
		} catch (JSONException | IOException e) {
			throw new CompilationException("Cannot report the memory size: " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag before the interruption becomes a CompilationException.
			Thread.currentThread().interrupt();
			throw new CompilationException("Interrupted while sizing the memory");
		}
	}

	private Map<String, List<String>> mdrProblems(boolean remove) throws MetaDataRepositoryException {
		Map<String, List<String>> problems = new LinkedHashMap<String, List<String>>();
		List<String> dropped = new ArrayList<String>();
		List<String> orphans = new ArrayList<String>();
		List<UUID> toRemove = new ArrayList<UUID>();
		Set<String> namespaces = new LinkedHashSet<String>();
		// Namespace names are compared lower-cased in the root locale; the global namespace counts
		// as existing even without a record of its own.
		namespaces.add(MetaInfo.GLOBAL_NAMESPACE_NAME.toLowerCase(Locale.ROOT));
		for (Object o : mdr().getByEntityType(EntityType.NAMESPACE, token())) {
			namespaces.add(((MetaInfo.MetaObject) o).getName().toLowerCase(Locale.ROOT));
		}
		for (EntityType type : EntityType.values()) {
			for (MetaInfo.MetaObject obj : mdr().getMetaObjectsOfAnyDroppedStatusByEntityType(type, token())) {
				// Objects of any dropped status are read, so dropped ones are seen; a dropped
				// object is listed once, as dropped, even when its namespace is gone too, while
				// namespaces themselves and objects without a namespace name are never listed as
				// orphans.
				if (obj.getMetaInfoStatus().isDropped()) {
					dropped.add(obj.getFQN());
					toRemove.add(obj.getUuid());
				} else if (type != EntityType.NAMESPACE && obj.getNsName() != null
						&& !namespaces.contains(obj.getNsName().toLowerCase(Locale.ROOT))) {
					orphans.add(obj.getFQN());
					toRemove.add(obj.getUuid());
				}
			}
		}
		problems.put("dropped", dropped);
		problems.put("withoutNamespace", orphans);
		// Only CLEAN removes, in one batch at the end; the diagnostic returns the same lists and
		// changes nothing.
		if (remove && !toRemove.isEmpty()) {
			mdr().removeListOfUUIDs(toRemove);
			logger.info("Removed " + toRemove.size() + " meta objects from the metadata repository");
		}
		return problems;
	}

	/**
	 * Checks that the component exists and may be changed by the caller; discarding the open
	 * transaction is done by the running source, which lives in the node's runtime.
	 */
	public Object compileDiscardTransactionStatement(String component, String txnid, AuthToken authToken)
			throws MetaDataRepositoryException {
		// An absent or empty transaction id is refused before the source is looked up.
		if (txnid == null || txnid.isEmpty()) {
			error("DISCARD TRANSACTION needs the transaction id", component);
		}
		MetaInfo.MetaObject source = get(EntityType.SOURCE, component);
		// Checked with the token passed in rather than the session's.
		PermissionUtility.checkPermission(source, ObjectPermission.Action.update, authToken, true);
		// The call goes to every server; an empty list of answers is read as the source running
		// nowhere.
		Collection<String> answers = DistributedExecutionManager.exec(HazelcastSingleton.get(),
				new DiscardTransactionCall(source.getUuid(), txnid),
				DistributedExecutionManager.getAllServers(HazelcastSingleton.get()));
		if (answers.isEmpty()) {
			throw new CompilationException("Cannot discard transaction " + txnid + " of " + source.getFullName()
					+ ": the source is not running");
		}
		// Answers from several servers are joined one per line.
		return String.join("\n", answers);
	}

	/**
	 * Asks the adapter of the source, where it runs on this server, to discard the transaction;
	 * null on a server where the source does not run.
	 */
	static class DiscardTransactionCall implements RemoteCall<String> {
		private static final long serialVersionUID = 3316046478721995046L;
		private final UUID sourceId;
		private final String txnid;

		DiscardTransactionCall(UUID sourceId, String txnid) {
			this.sourceId = sourceId;
			this.txnid = txnid;
		}

		@Override
		public String call() {
			// Looks for the source among this server's open objects by uuid; no server, or no open
			// Source under the uuid, gives null.
			Object open = BaseServer.getBaseServer() == null ? null : BaseServer.getBaseServer().getOpenObject(sourceId);
			if (!(open instanceof Source)) {
				return null;
			}
			Object adapter = ((Source) open).getAdapter();
			// An adapter that is not a SourceProcess gets a fixed message rather than an error.
			return adapter instanceof SourceProcess ? ((SourceProcess) adapter).discardTransaction(txnid)
					: "This Source does not support `discard transaction`";
		}
	}

	/**
	 * Turns an add-on feature of the segmented licence on or off.
	 */
	public Object AlterLicenseStmt(AlterLicenseStmt stmt) throws MetaDataRepositoryException, UnsupportedEncodingException {
		requireGlobal(ObjectPermission.Action.update, ObjectPermission.ObjectType.license, "alter the licence");
		try {
			if (stmt.enableOrDisable) {
				SegmentationHelper.enableFeature(stmt.featureName);
			} else {
				SegmentationHelper.disableFeature(stmt.featureName);
			}
		} catch (MetaDataRepositoryException | CompilationException e) {
			throw e;
		} catch (Exception e) {
			error(e.getMessage(), null);
		}
		// The feature name upper-cased plus enabled or disabled: feature x gives X enabled.
		return stmt.featureName.toUpperCase(Locale.ROOT) + (stmt.enableOrDisable ? " enabled" : " disabled");
	}

	/**
	 * LOAD makes the classes of the jar loadable: a UDF jar into the current namespace through
	 * WALoader, here and on every server, an open processor jar (the adapters and processors it
	 * declares as services) as a module of every server's class loader, whose templates are then
	 * stored; the jar is stored so that servers load it again when they start. UNLOAD removes the
	 * stored jar and unloads a UDF jar everywhere.
	 */
	public Object compileLoadOrUnloadJar(LoadUnloadJarStmt stmt) throws MetaDataRepositoryException {
		String nsName = context.getCurNamespaceName();
		// Both LOAD and UNLOAD need update permission on the session's current namespace, whatever
		// the jar.
		check(getNamespace(nsName), ObjectPermission.Action.update);
		File file = new File(stmt.pathToJar);
		String jarName = file.getName();
		JarType type = JarType.valueOf(stmt.jarType.name());
		if (!stmt.doLoad) {
			String stored = type == JarType.UDF ? nsName + "." + jarName : jarName;
			if (!UserJarsRepository.getInstance().removeUserDefinedJarByName(stored, type)) {
				error("No " + type + " jar loaded under the name", stored);
			}
			// The stored record goes first, then the jar is unloaded here and on every server.
			if (type == JarType.UDF) {
				WALoader.get().removeJar(nsName, jarName);
				onServers(new UdfJarCall(nsName, jarName, null));
			}
			return stored;
		}
		// Only LOAD needs the file; UNLOAD works from the name alone.
		if (!file.isFile()) {
			error("No jar file", stmt.pathToJar);
		}
		try {
			String result;
			// Read once up front, since the same bytes go to the servers and to the repository.
			byte[] content = Files.readAllBytes(file.toPath());
			if (type == JarType.UDF) {
				WALoader.get().addJar(nsName, file.getPath(), jarName);
				result = nsName + "." + jarName;
			} else {
				// Open processor jars are loaded by each server itself, this one included when it
				// is a server.
				Collection<String> loaded = DistributedExecutionManager.exec(HazelcastSingleton.get(),
						new ModuleJarCall(jarName, content), DistributedExecutionManager.getAllServers(HazelcastSingleton.get()));
				// No server answering is an error; the first answer gives the result.
				if (loaded.isEmpty()) {
					error("No server to load the jar", stmt.pathToJar);
				}
				result = loaded.iterator().next();
			}
			// Stored only after loading worked, so a failed load leaves no record; the record gets
			// a new UUID from the current time.
			UserJarsRepository.getInstance().putUserDefinedJar(new UserDefinedJar(new UUID(System.currentTimeMillis()),
					type == JarType.UDF ? nsName + "." + jarName : jarName, type, content), token());
			// Other servers get the UDF jar after it is stored; ModuleJarCall has already run on
			// every server.
			if (type == JarType.UDF) {
				onServers(new UdfJarCall(nsName, jarName, content));
			}
			return result;
		} catch (CompilationException e) {
			throw e;
		} catch (IllegalArgumentException e) {
			// An IllegalArgumentException gives its own message; IO and other runtime failures are
			// reported with the path, and error always throws, so the null below is never
			// returned.
			error(e.getMessage(), null);
		} catch (IOException | RuntimeException e) {
			error("Cannot load jar " + stmt.pathToJar, e.getMessage());
		}
		return null;
	}

	/**
	 * Loads an open processor jar on a server as a module of the TaldadexClassLoader under WALoader,
	 * written where the server loads stored jars from at start, and stores the templates of the
	 * classes it declares; returns the name of the first.
	 */
	static class ModuleJarCall implements RemoteCall<String> {
		private static final long serialVersionUID = 5102846120345876392L;
		private final String jarName;
		private final byte[] content;

		ModuleJarCall(String jarName, byte[] content) {
			this.jarName = jarName;
			this.content = content;
		}

		@Override
		public String call() throws Exception {
			// Written under .taldadex/OpenProcessor relative to the server's working directory,
			// replacing a jar of the same name.
			File jar = new File(".taldadex/OpenProcessor", jarName);
			jar.getParentFile().mkdirs();
			Files.write(jar.toPath(), content);
			// The parent of WALoader must be a TaldadexClassLoader, or the cast fails.
			TaldadexClassLoader loader = (TaldadexClassLoader) WALoader.get().getParent();
			String first = loader.addProcessComponentModule(jar.getPath());
			Thread thread = Thread.currentThread();
			ClassLoader saved = thread.getContextClassLoader();
			// The module loader is the thread's context class loader while loadModules runs, and
			// the former one is put back in finally even on failure.
			thread.setContextClassLoader(loader);
			try {
				new ServerNodeHelper(MetadataRepository.getINSTANCE()).loadModules();
			} finally {
				thread.setContextClassLoader(saved);
			}
			return first;
		}
	}

	private static void onServers(UdfJarCall call) {
		// The servers' answers are not used.
		DistributedExecutionManager.exec(HazelcastSingleton.get(), call,
				DistributedExecutionManager.getAllServers(HazelcastSingleton.get()));
	}

	/**
	 * Loads (with the jar's content) or unloads (without) a UDF jar on a server, so that running
	 * servers have what LOAD and UNLOAD leave in the repository. A server that already has the jar
	 * keeps it.
	 */
	static class UdfJarCall implements RemoteCall<Boolean> {
		private static final long serialVersionUID = -4424786127004155621L;
		private final String nsName;
		private final String jarName;
		private final byte[] content;

		UdfJarCall(String nsName, String jarName, byte[] content) {
			this.nsName = nsName;
			this.jarName = jarName;
			this.content = content;
		}

		@Override
		public Boolean call() throws Exception {
			if (content == null) {
				// No content means unload, and the answer is removeJar's.
				return WALoader.get().removeJar(nsName, jarName);
			}
			// addJar takes a path, so the content goes to a temporary file, deleted in finally
			// whatever happens.
			Path tmp = Files.createTempFile(jarName, ".jar");
			try {
				Files.write(tmp, content);
				WALoader.get().addJar(nsName, tmp.toString(), jarName);
				return true;
			} catch (IllegalArgumentException e) {
				// An IllegalArgumentException is logged at info and gives false rather than
				// failing the call.
				logger.info(e.getMessage());
				return false;
			} finally {
				Files.deleteIfExists(tmp);
			}
		}
	}

	public Object compileUseStmt(UseStmt stmt) throws MetaDataRepositoryException {
		getContext().useNamespace(stmt.namespace);
		return null;
	}

	/**
	 * Drops the named object. With cascade an application or flow takes along the objects it holds
	 * that no other application holds, and any object the objects that use it.
	 */
	public Object compileDropStmt(DropStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.MetaObject obj = get(stmt.type, stmt.name);
		// FORCE skips the status check; without it a flow may be dropped only with no status or
		// the CREATED status.
		if (!stmt.force && obj instanceof MetaInfo.Flow && ((MetaInfo.Flow) obj).flowStatus != null
				&& ((MetaInfo.Flow) obj).flowStatus != MetaInfo.StatusInfo.Status.CREATED) {
			error(obj.getFullName() + " is " + ((MetaInfo.Flow) obj).flowStatus + "; undeploy it first or drop it with FORCE",
					null);
		}
		List<String> result = new ArrayList<String>();
		if (stmt.cascade && obj instanceof MetaInfo.Flow) {
			MetaInfo.Flow flow = (MetaInfo.Flow) obj;
			check(flow, ObjectPermission.Action.drop);
			// Objects held by any application or flow outside this one's tree are shared and
			// survive the cascade.
			Set<UUID> shared = new LinkedHashSet<UUID>();
			Set<UUID> parts = flow.getDeepDependencies();
			// Flows nested in this one are among its parts, so they do not shield the objects they
			// hold.
			for (EntityType t : new EntityType[] { EntityType.APPLICATION, EntityType.FLOW }) {
				for (Object o : mdr().getByEntityType(t, token())) {
					UUID other = ((MetaInfo.Flow) o).getUuid();
					if (!other.equals(flow.getUuid()) && !parts.contains(other)) {
						shared.addAll(((MetaInfo.Flow) o).getAllObjects());
					}
				}
			}
			for (UUID id : parts) {
				MetaInfo.MetaObject part = mdr().getMetaObjectByUUID(id, token());
				// Parts already gone from the MDR are skipped.
				if (part != null && !shared.contains(id)) {
					result.addAll(DropMetaObject.dropObject(context, part, part.getType(), DropMetaObject.DropRule.NONE,
							true, token()));
				}
			}
		}
		// Users of the named object go before it; without CASCADE a single live user makes the
		// statement an error.
		dropUsers(obj, stmt.cascade, result);
		// The result lists what DropMetaObject reported for the parts, then the users, then the
		// object itself.
		result.addAll(DropMetaObject.dropObject(context, obj, stmt.type, DropMetaObject.DropRule.NONE, true, token()));
		return result;
	}

	/**
	 * The live objects that use this one, applications aside: without cascade their presence is an
	 * error; with it they are dropped, and what uses them in turn.
	 */
	private void dropUsers(MetaInfo.MetaObject obj, boolean cascade, List<String> result) throws MetaDataRepositoryException {
		for (UUID id : obj.getReverseIndexObjectDependencies()) {
			MetaInfo.MetaObject user = mdr().getMetaObjectByUUID(id, token());
			// Users already gone, and applications or flows, are skipped, so holding an object in
			// an application does not block dropping it.
			if (user == null || user instanceof MetaInfo.Flow) {
				continue;
			}
			if (!cascade) {
				error(obj.getFullName() + " is used by " + user.getType() + " " + user.getFullName()
						+ "; drop that first or drop with CASCADE", null);
			}
			result.addAll(DropMetaObject.dropObject(context, user, user.getType(), DropMetaObject.DropRule.NONE, true, token()));
			// Users of users go next, depth first and always with cascade.
			dropUsers(user, true, result);
		}
	}

	/**
	 * Stores a router over existing streams. The rules' conditions are checked against the input
	 * stream's type (under the statement's alias) and compiled into one processor class, whose byte
	 * code the router keeps; each rule keeps its condition's text.
	 */
	public Object compileCreateRouterStmt(CreateRouterStmt stmt) throws MetaDataRepositoryException {
		MetaInfo.Router router = new MetaInfo.Router();
		init(router, EntityType.ROUTER, stmt);
		SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.ROUTER_COMP, router.getNsName());
		MetaInfo.MetaObject in = get(EntityType.STREAM, stmt.inStream);
		check(in, ObjectPermission.Action.read);
		router.inStream = in.getUuid();
		// Made at the first rule with a condition and shared by the rest, so the input stream and
		// alias are validated once.
		SourceExprCompiler exprCompiler = null;
		List<Predicate> conditions = new ArrayList<Predicate>();
		List<MetaInfo.MetaObject> outs = new ArrayList<MetaInfo.MetaObject>();
		for (RouterForwardingRule rule : stmt.forwardingRules) {
			MetaInfo.MetaObject out = get(EntityType.STREAM, rule.outStream);
			check(out, ObjectPermission.Action.read);
			MetaInfo.Router.ForwardingRule fr = new MetaInfo.Router.ForwardingRule();
			if (rule.forwardingExpr != null) {
				if (exprCompiler == null) {
					exprCompiler = new SourceExprCompiler(this, null);
					exprCompiler.validateStream(in.getFullName(), stmt.inAlias);
				}
				Predicate condition = exprCompiler
						.validatePredicateExpr(rule.forwardingExpr);
				conditions.add(condition);
				// The rule keeps the condition's text; the compiled form lives only in the
				// processor's byte code.
				fr.forwardingExpr = condition.toString();
			}
			// A rule without a condition keeps a null expression, which export writes as ELSE
			// ROUTE TO.
			fr.outStream = out.getUuid();
			router.forwardingRules.add(fr);
			outs.add(out);
		}
		// The conditions go in rule order, rules without one left out.
		router.streamExprProcessor = routerProcessor(router, conditions);
		put(router, stmt.doReplace);
		// The input stream is recorded as a user of the router too, along with every output.
		outs.add(in);
		for (MetaInfo.MetaObject obj : outs) {
			obj.addReverseIndexObjectDependencies(router.getUuid());
			mdr().updateMetaObject(obj, token());
		}
		return router.getUuid();
	}

	/** The byte code of the class that evaluates a router's conditions, or null when it has none. */
	private byte[] routerProcessor(MetaInfo.Router router, List<Predicate> conditions) {
		try {
			return StreamExprCodeGen.routerForwardingCodeGen(this,
					ObjectName.makeObjectName(router.getNsName(), router.getName()), conditions, null);
		} catch (CompilationException e) {
			throw e;
		} catch (Exception e) {
			// Any failure other than a CompilationException is logged with its stack and reported
			// as a CompilationException; the null return after error is never reached.
			logger.warn("Router " + router.getFullName() + ": conditions not compiled", e);
			error("Cannot compile the conditions of router " + router.getFullName(), e.getMessage());
			return null;
		}
	}

	/**
	 * The Java class of a type name: a Java class (java.lang classes by their short names too) or the
	 * class of a TQL type, with the array dimensions of the name.
	 */
	public Class<?> getClass(TypeName typeName) {
		// Primitive names give their class directly: int gives int.class.
		Class<?> c = PRIMITIVES.get(typeName.name);
		String className = javaTypeName(new TypeName(typeName.name, 0));
		try {
			if (c == null) {
				// Only a name that javaTypeName leaves unchanged is looked up as a TQL type, so
				// String goes straight to java.lang.String without a repository lookup.
				MetaInfo.MetaObject type = className.equals(typeName.name) ? find(EntityType.TYPE, typeName.name) : null;
				if (type == null) {
					// Neither primitive nor stored type: loaded as a Java class through WALoader,
					// without initialising it.
					c = Class.forName(className, false, WALoader.get());
				} else {
					MetaInfo.Type t = (MetaInfo.Type) type;
					className = t.className;
					// A class WALoader defines is loaded from it; otherwise a class already
					// reachable is used, and only when none exists is it generated, its field
					// types resolved by this method in turn.
					if (WALoader.get().getClassDefinition(className) != null) {
						c = WALoader.get().loadClass(className);
					} else {
						try {
							c = Class.forName(className, false, WALoader.get());
						} catch (ClassNotFoundException notGenerated) {
							c = TypeGenerator.generateTypeClass(t,
									TypeGenerator.getFieldClasses(t, this::getClass));
						}
					}
				}
			}
		} catch (ClassNotFoundException | MetaDataRepositoryException e) {
			// A missing class or a repository failure is an error naming the type.
			error("No class for type", typeName.name);
		}
		// new int[dims] holds dims zero lengths, so Integer with 2 dimensions gives the class of
		// an empty Integer[][].
		return typeName.array_dimensions == 0 ? c
				: Array.newInstance(c, new int[typeName.array_dimensions]).getClass();
	}

	/**
	 * The class of a stored type, generated in this JVM when it has none yet (the type was made in
	 * another, as by a console).
	 */
	public static Class<?> typeClass(MetaInfo.Type type, AuthToken token) {
		// A short-lived Compiler with a fresh Context for the token, made only to reach getClass.
		return new Compiler(new Context(token)).getClass(new TypeName(type.getFullName(), 0));
	}

	/**
	 * Keyed by each primitive's Class.getName, which is its keyword, so int maps to int.class;
	 * filled by the static block when the class initialises, before any instance can use it.
	 */
	private static final Map<String, Class<?>> PRIMITIVES = new HashMap<String, Class<?>>();
	static {
		for (Class<?> c : new Class<?>[] { int.class, long.class, double.class, float.class, boolean.class, short.class,
				byte.class, char.class }) {
			PRIMITIVES.put(c.getName(), c);
		}
	}

	/**
	 * Stores an open processor: the template named by the statement gives the class and the
	 * properties it takes, the FROM clause the streams it reads.
	 */
	public Object compileProcessComponent(CreateOpenProcessorStatement stmt) throws MetaDataRepositoryException {
		MetaInfo.OpenProcessor op = new MetaInfo.OpenProcessor();
		init(op, EntityType.OPENPROCESSOR, stmt);
		SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.OPENPROCESSOR, op.getNsName());
		// The template must be a process adapter; its class becomes the processor's class.
		MetaInfo.PropertyTemplateInfo template = template(stmt.getAdapterDescription(), AdapterType.process);
		op.adapterClassName = template.className;
		op.properties = adapterProperties(template, stmt.getAdapterDescription());
		try {
			// Inputs are resolved from the FROM clause; failures other than compile or repository
			// ones are reported against the processor's name.
			op.dataSources = new OpenProcessorCompiler(this, stmt.getFromClause(), null).compile();
		} catch (CompilationException | MetaDataRepositoryException e) {
			throw e;
		} catch (Exception e) {
			error("Cannot resolve the inputs of " + stmt.name, e.getMessage());
		}
		MetaInfo.MetaObject out = get(EntityType.STREAM, stmt.getInsertStream());
		// Writing to the output stream needs update permission on it.
		check(out, ObjectPermission.Action.update);
		op.outputStream = out.getUuid();
		List<MetaInfo.MetaObject> used = new ArrayList<MetaInfo.MetaObject>();
		used.add(out);
		if (stmt.getEnrichmentComponent() != null) {
			for (String name : stmt.getEnrichmentComponent()) {
				// Each enrichment name is tried as a cache, then as an external cache, whose
				// absence is the error.
				MetaInfo.MetaObject cache = find(EntityType.CACHE, name);
				cache = cache != null ? cache : get(EntityType.EXTERNALCACHE, name);
				check(cache, ObjectPermission.Action.read);
				op.enrichments.add(cache.getUuid());
				used.add(cache);
			}
		}
		put(op, stmt.doReplace);
		// The input sources are looked up after put and recorded as users with the output stream
		// and caches.
		for (CQExecutionPlan.DataSource ds : op.dataSources) {
			used.add(mdr().getMetaObjectByUUID(ds.getDataSourceID(), token()));
		}
		for (MetaInfo.MetaObject obj : used) {
			obj.addReverseIndexObjectDependencies(op.getUuid());
			mdr().updateMetaObject(obj, token());
		}
		return op.getUuid();
	}

	/** The stored template of the adapter that the description names, which must be of the kind. */
	private MetaInfo.PropertyTemplateInfo template(AdapterDescription ad, AdapterType kind)
			throws MetaDataRepositoryException {
		MetaInfo.PropertyTemplateInfo template = context.getAdapterProperties(ad.getAdapterTypeName(), ad.getVersion());
		// A template of another adapter kind counts as missing: a target's name given to CREATE
		// SOURCE is refused.
		if (template == null || template.adapterType != kind) {
			error("No " + kind + " adapter loaded under the name",
					ad.getAdapterTypeName() + (ad.getVersion() == null ? "" : " version " + ad.getVersion()));
		}
		return template;
	}

	/**
	 * The properties of the adapter: each property of its template with the value given (the name
	 * matched without regard to case) or its default, as the template's type; a required property
	 * without a value is an error.
	 */
	private Map<String, Object> adapterProperties(MetaInfo.PropertyTemplateInfo template, AdapterDescription ad) {
		Map<String, Object> given = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		given.putAll(toMap(ad.getProps()));
		// Only the template's properties are kept: a given name the template lacks is dropped, and
		// the result follows the template's order.
		Map<String, Object> props = new LinkedHashMap<String, Object>();
		for (Map.Entry<String, MetaInfo.PropertyDef> def : template.propertyMap.entrySet()) {
			// A given value wins over the template's default; a given empty value counts as none,
			// so it cannot satisfy a required property.
			Object value = given.containsKey(def.getKey()) ? given.get(def.getKey()) : def.getValue().defaultValue;
			if (value == null || String.valueOf(value).isEmpty()) {
				if (def.getValue().required) {
					error("Adapter " + template.getName() + " needs the property", def.getKey());
				}
				// Optional properties without a value are left out rather than stored as null.
				continue;
			}
			try {
				// The conversion sees the whole given map and the session pass phrase.
				props.put(def.getKey(), Utility.castDefaultValueToProperType(def.getKey(), String.valueOf(value),
						def.getValue().type, given, null, context.getPassPhrase()));
			} catch (Exception e) {
				error(e.getMessage(), null);
			}
		}
		return props;
	}

	/**
	 * Stores a source or a target: the template named by the statement gives the adapter's class and
	 * the properties it takes; the stream it writes to or reads names it among its users.
	 */
	public Object compileCreateSourceOrTargetStmt(CreateSourceOrTargetStmt stmt) throws MetaDataRepositoryException {
		boolean source = stmt.what == EntityType.SOURCE;
		MetaInfo.PropertyTemplateInfo template = template(stmt.adapter, source ? AdapterType.source : AdapterType.target);
		MetaInfo.MetaObject stream = get(EntityType.STREAM, stmt.stream);
		// A source writes to its stream and needs update permission on it; a target reads and
		// needs read permission.
		check(stream, source ? ObjectPermission.Action.update : ObjectPermission.Action.read);
		MetaInfo.Source src = source ? new MetaInfo.Source() : null;
		MetaInfo.Target tgt = source ? null : new MetaInfo.Target();
		MetaInfo.MetaObject obj = source ? src : tgt;
		init(obj, stmt.what, stmt);
		if (source) {
			src.adapterClassName = template.className;
			src.properties = adapterProperties(template, stmt.adapter);
		} else {
			tgt.adapterClassName = template.className;
			tgt.properties = adapterProperties(template, stmt.adapter);
		}
		Object marker = (source ? src.properties : tgt.properties).get("BiDirectionalMarkerTable");
		// The bidirectional feature is checked only for adapters listed as bidirectional that have
		// a non-empty BiDirectionalMarkerTable.
		if (SegmentationHelper.bidirectionalAdapters.contains(template.className) && marker != null && !marker.toString().isEmpty()) {
			SegmentationHelper.checkFeatureAvailability(TaldadexFeatures.BIDIRECTIONAL);
		}
		(source ? src.properties : tgt.properties).put(Constants.ADAPTERNAME, template.getName());
		put(obj, stmt.doReplace);
		// The stream records the component as a user; export finds a component's stream through
		// this entry.
		stream.addReverseIndexObjectDependencies(obj.getUuid());
		mdr().updateMetaObject(stream, token());
		return obj.getUuid();
	}

	/**
	 * The lineage records found for a component (null when lineage of that kind is not tracked),
	 * which kind they are, a message on them and the component's application.
	 */
	public static class MetadataExtensionResult {

		public enum MetadataType {
			FileMetadataExtension, OracleLineageMetadata
		}

		private final Set<FileMetadataExtension> result;
		private final MetadataType type;
		private final String msg;
		private final String appName;

		public MetadataExtensionResult(Set<FileMetadataExtension> result, MetadataType type, String msg, String appName) {
			this.result = result;
			this.type = type;
			this.msg = msg;
			this.appName = appName;
		}

		public Set<FileMetadataExtension> getResult() {
			return result;
		}

		public MetadataType getType() {
			return type;
		}

		public String getMsg() {
			return msg;
		}

		public String getAppName() {
			return appName;
		}
	}

	/**
	 * SHOW <source or target> LINEAGE: the files or logs the component went through, newest or
	 * oldest first, filtered by the -start, -end and -status parameters. An Oracle reader has
	 * Oracle lineage, any other component file lineage. The records are read on a server, which
	 * gives none when it does not track lineage.
	 */
	public Object compileShowSourceOrTargetStmt(CreateShowSourceOrTargetStmt stmt) throws MetaDataRepositoryException {
		// Tried as a source first, then as a target, whose absence is the error.
		MetaInfo.MetaObject component = find(EntityType.SOURCE, stmt.getComponentName());
		if (component == null) {
			component = get(EntityType.TARGET, stmt.getComponentName());
		}
		check(component, ObjectPermission.Action.read);
		String adapter = component instanceof MetaInfo.Source ? ((MetaInfo.Source) component).adapterClassName
				: ((MetaInfo.Target) component).adapterClassName;
		boolean oracle = false;
		// The OracleLineageMetadata kind is chosen when the component's adapter class equals the
		// class of any template listed as lineage-enabled; names with no loaded template are
		// skipped.
		for (String name : new OracleLineageMetadataAPIHelper().getOracleMetadataEnabledTemplates()) {
			MetaInfo.PropertyTemplateInfo template = context.getAdapterProperties(name, null);
			oracle |= template != null && template.className != null && template.className.equals(adapter);
		}
		Map<String, String> params = new HashMap<String, String>();
		List<String> props = stmt.getProps() == null ? new ArrayList<String>() : stmt.getProps();
		// Properties come as option and value pairs, the option lower-cased: -START a -status b
		// gives -start and -status; a last option without a value is ignored.
		for (int i = 0; i + 1 < props.size(); i += 2) {
			params.put(props.get(i).toLowerCase(Locale.ROOT), props.get(i + 1));
		}
		// The same query runs for both kinds of component; only the label of the result depends on
		// the adapter.
		Set<OracleLineageMetadata> found = OracleLineageMetadataRepository.getInstance().queryOracleLineageMetadataExtension(
				token(), new OracleLineageTrailFilter(component.getFullName(), params.get("-start"), params.get("-end"),
						params.get("-status"), stmt.getLimit(), stmt.isDescending(), component.getUuid()));
		// A null answer stays null; otherwise the records go into a LinkedHashSet of the wider
		// element type.
		Set<FileMetadataExtension> result = found == null ? null : new LinkedHashSet<FileMetadataExtension>(found);
		MetaInfo.Flow app = component.getCurrentApp();
		return new MetadataExtensionResult(result, oracle ? MetadataExtensionResult.MetadataType.OracleLineageMetadata
				: MetadataExtensionResult.MetadataType.FileMetadataExtension, "Lineage of " + component.getFullName(),
				app == null ? null : app.getFullName());
	}

	/**
	 * SHOW <source> STATUS, MEMORY or OPENTRANSACTIONS: the handler of the command type asks the
	 * servers for the source's adapter, and the server running it answers.
	 */
	public Object compileShowSourceStmt(CreateShowSourceStmt stmt,
			MetaInfo.MetaObject source) throws MetaDataRepositoryException {
		// The caller resolves the source; a null one is an error here.
		if (source == null) {
			error("No source", stmt.sourceName);
		}
		check(source, ObjectPermission.Action.read);
		ShowCommandHandler handler = null;
		try {
			// An IllegalArgumentException from picking the handler becomes an error naming the
			// source.
			handler = new ShowCommandHandlerFactory().getHandler(stmt.params);
		} catch (IllegalArgumentException e) {
			error(e.getMessage(), stmt.sourceName);
		}
		return handler.handleCommand(stmt, source.getUuid(), null);
	}

	/**
	 * SHOW <application> CHECKPOINT [format]: its newest checkpoint, rendered on a server, which
	 * holds the checkpoint store; the API, which answers JSON, takes the json format by default.
	 */
	public Object compileShowCheckpointStatement(ShowCheckpointStatement stmt, Context ctx) throws MetaDataRepositoryException {
		MetaInfo.MetaObject app = get(EntityType.APPLICATION, stmt.getApplicationName());
		check(app, ObjectPermission.Action.read);
		// Only an API caller without a format gets json; any other caller passes the statement's
		// format, which may be null.
		String format = stmt.getFormat() == null && ctx.getCaller() == Context.Caller.API ? "json" : stmt.getFormat();
		String text = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
				new RemoteAppCheckpointText(app.getNsName(), app.getName(), format));
		return new PrintTextCommandManager(ctx, text).execute();
	}

	/** SHOW <application> CHECKPOINT HISTORY: the checkpoints it recorded, read on a server. */
	public Object compileShowCheckpointHistoryStatement(ShowCheckpointHistoryStatement stmt, Context ctx)
			throws MetaDataRepositoryException {
		MetaInfo.MetaObject app = get(EntityType.APPLICATION, stmt.getApplicationName());
		check(app, ObjectPermission.Action.read);
		List<AppCheckpointHistory> rows = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
				new RemoteAppCheckpointHistory(app.getUuid()));
		return new CheckpointHistoryCommandManager(app.getFullName(), ctx, rows).execute();
	}

	/** MON: the monitoring view for the console, the UI or the API, by the context's caller. */
	public Object compileMonitorStmt(MonitorStmt stmt) throws MetaDataRepositoryException {
		return new MonitorCommandManager(stmt.params, context).execute();
	}

	/**
	 * REPORT LEE: the end-to-end lag of a source and target pair (all of either when not named),
	 * of the targets of an application, or its statistics over time. STATS takes its window from
	 * -START and -END (the last hour by default) and its buckets from -ROLLUPINTERVAL (15m by
	 * default).
	 */
	public Object compileReportStmt(ReportStmt stmt) throws MetaDataRepositoryException {
		try {
			switch (stmt.kind) {
				case LEE_APPLICATION: {
					MetaInfo.MetaObject app = get(EntityType.APPLICATION, stmt.application);
					check(app, ObjectPermission.Action.read);
					return LeeCommandHandler.showLagEnd2End((MetaInfo.Flow) app, stmt.plus, token(), context);
				}
				case LEE_STATS: {
					MetaInfo.Source source = (MetaInfo.Source) get(EntityType.SOURCE, stmt.source);
					MetaInfo.Target target = (MetaInfo.Target) get(EntityType.TARGET, stmt.target);
					check(source, ObjectPermission.Action.read);
					check(target, ObjectPermission.Action.read);
					Long start = null;
					Long end = null;
					// 15 minutes in milliseconds, the default bucket.
					Integer interval = 15 * 60 * 1000;
					List<String> params = stmt.params == null ? new ArrayList<String>() : stmt.params;
					// Options come in pairs, matched upper-cased; unknown options are skipped, and
					// a last option without a value is ignored.
					for (int i = 0; i + 1 < params.size(); i += 2) {
						String option = params.get(i).toUpperCase(Locale.ROOT);
						String value = params.get(i + 1);
						if (option.equals("-START") || option.equals("-END")) {
							Long time = MonitorReportUtility.convertToTimestamp(value);
							if (time == null) {
								error("Invalid time for " + option, value);
							}
							if (option.equals("-START")) {
								start = time;
							} else {
								end = time;
							}
						} else if (option.equals("-ROLLUPINTERVAL")) {
							interval = MonitorReportUtility.getRollupIntervalInMillis(value);
							if (interval == null) {
								error("Invalid rollup interval, one of 15m, 30m or 1h", value);
							}
						}
					}
					// Without -END the window ends now, and without -START it starts an hour
					// before the end: an end of 7,200,000 ms alone gives a start of 3,600,000 ms.
					if (end == null) {
						end = System.currentTimeMillis();
					}
					if (start == null) {
						start = end - 60 * 60 * 1000L;
					}
					// A start after the end is refused; equal times pass.
					if (start > end) {
						error("The start time is after the end time", stmt.params);
					}
					return LeeCommandHandler.showLeeStats(source, target, start, end, interval, token(), context);
				}
				default: {
					// Source and target are each optional here, and an unnamed one is passed as
					// null.
					MetaInfo.Source source = stmt.source == null ? null : (MetaInfo.Source) get(EntityType.SOURCE, stmt.source);
					MetaInfo.Target target = stmt.target == null ? null : (MetaInfo.Target) get(EntityType.TARGET, stmt.target);
					if (source != null) {
						check(source, ObjectPermission.Action.read);
					}
					if (target != null) {
						check(target, ObjectPermission.Action.read);
					}
					return LeeCommandHandler.showLagEnd2End(source, target, stmt.plus, token(), context);
				}
			}
		} catch (JSONException | MonitoringServerException e) {
			throw new CompilationException("Cannot report the lag end-to-end: " + e.getMessage());
		}
	}

	/**
	 * The TQL of the named applications, written to the statement's path or, without one, returned.
	 */
	public Object compileExportApplicationsStmt(ExportApplications stmt) throws MetaDataRepositoryException {
		String tql = exportTql(stmt);
		// An empty path returns the text instead of writing a file.
		if (stmt.destPath.isEmpty()) {
			return tql;
		}
		try {
			// Written as UTF-8, replacing any file already at the path.
			Files.write(Paths.get(stmt.destPath), tql.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			error("Cannot write the export", e.getMessage());
		}
		return stmt.destPath;
	}

	/** The TQL of the named applications as a text attachment. */
	public Map<String, Object> compileAPIExportApplications(ExportApplications stmt) throws IOException {
		String tql;
		try {
			tql = exportTql(stmt);
		} catch (MetaDataRepositoryException e) {
			// Repository errors become IOException for this API path.
			throw new IOException(e.getMessage(), e);
		}
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("InoutStream", new ByteArrayInputStream(tql.getBytes(StandardCharsets.UTF_8)));
		// One application names the file after it, so A gives A.tql; several give
		// applications.tql.
		result.put("FileName", (stmt.applications.size() == 1 ? stmt.applications.get(0) : "applications") + ".tql");
		result.put("ContentType", "text/plain");
		return result;
	}

	/**
	 * Each application as CREATE APPLICATION, the statements of its objects (a flow within it as
	 * CREATE FLOW, its objects and END FLOW) and END APPLICATION, generated from the objects in the
	 * MDR.
	 */
	private String exportTql(ExportApplications stmt) throws MetaDataRepositoryException {
		StringBuilder tql = new StringBuilder();
		for (String name : stmt.applications) {
			MetaInfo.Flow app = (MetaInfo.Flow) get(EntityType.APPLICATION, name);
			check(app, ObjectPermission.Action.read);
			flowTql(app, tql, stmt.passPhrase);
		}
		return tql.toString();
	}

	private void flowTql(MetaInfo.Flow flow, StringBuilder tql, String passPhrase) throws MetaDataRepositoryException {
		tql.append("CREATE ").append(flow.getType()).append(' ').append(flow.getName());
		// Recovery is written only for a positive period, in seconds.
		if (flow.recoveryPeriod > 0) {
			tql.append(" RECOVERY ").append(flow.recoveryPeriod).append(" SECOND INTERVAL");
		}
		tql.append(";\n");
		// Objects come in the flow's own order, a nested flow written in place between its CREATE
		// and END; objects gone from the MDR are skipped.
		for (UUID id : flow.getAllObjects()) {
			MetaInfo.MetaObject obj = mdr().getMetaObjectByUUID(id, token());
			if (obj instanceof MetaInfo.Flow) {
				flowTql((MetaInfo.Flow) obj, tql, passPhrase);
			} else if (obj != null) {
				tql.append(objectTql(obj, passPhrase)).append(";\n");
			}
		}
		tql.append("END ").append(flow.getType()).append(' ').append(flow.getName()).append(";\n");
	}

	/**
	 * USING, the name of the adapter's template, its version when it has one, and the properties; a
	 * password is given encrypted with the export's pass phrase (the cluster salt without one).
	 */
	private String adapterTql(String className, Map<String, Object> props, String passPhrase)
			throws MetaDataRepositoryException {
		MetaInfo.PropertyTemplateInfo template = null;
		// The template is found by class; with several templates of one class, the last one listed
		// wins.
		for (Object o : mdr().getByEntityType(EntityType.PROPERTYTEMPLATE, token())) {
			if (className.equals(((MetaInfo.PropertyTemplateInfo) o).className)) {
				template = (MetaInfo.PropertyTemplateInfo) o;
			}
		}
		if (template == null) {
			error("No adapter template has the class", className);
		}
		// No version, or 0.0.0, is left out: 1.2.0 gives VERSION '1.2.0'.
		String version = template.adapterVersion == null || template.adapterVersion.equals("0.0.0") ? ""
				: " VERSION '" + template.adapterVersion + "'";
		Map<String, Object> given = exportedProperties(props, passPhrase);
		// ADAPTERNAME, added when the component was created, stays out of the exported properties.
		given.remove(Constants.ADAPTERNAME);
		return " USING " + template.getName() + version + (given.isEmpty() ? "" : " " + propsTql(given));
	}

	/** The properties, each password encrypted with the export's pass phrase (the cluster salt without one). */
	private Map<String, Object> exportedProperties(Map<String, Object> props, String passPhrase) {
		Map<String, Object> given = new LinkedHashMap<String, Object>(props);
		// The salt is the pass phrase's first 8 UTF-8 bytes, padded with zero bytes when shorter:
		// abc gives a, b, c and five zero bytes; without a pass phrase the salt is null.
		byte[] salt = passPhrase == null || passPhrase.isEmpty() ? null
				: Arrays.copyOf(passPhrase.getBytes(StandardCharsets.UTF_8), 8);
		for (Map.Entry<String, Object> p : props.entrySet()) {
			if (p.getValue() instanceof Password) {
				try {
					given.put(p.getKey(), WASecurityManager.encrypt(((Password) p.getValue()).getPlain(), salt));
				} catch (UnsupportedEncodingException e) {
					error(e.getMessage(), p.getKey());
				}
				// Each encrypted password gets a <name>_encrypted property set true beside it.
				given.put(p.getKey() + "_encrypted", Boolean.TRUE);
			}
		}
		return given;
	}

	private static String propsTql(Map<String, Object> props) {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, Object> p : props.entrySet()) {
			Object v = p.getValue();
			// Numbers and booleans go bare; other values are quoted with inner quotes doubled, so
			// it's gives 'it''s'.
			list.add(p.getKey() + ": " + (v instanceof Number || v instanceof Boolean ? String.valueOf(v)
					: "'" + String.valueOf(v).replace("'", "''") + "'"));
		}
		return "(" + String.join(", ", list) + ")";
	}

	private String objectTql(MetaInfo.MetaObject obj, String passPhrase) throws MetaDataRepositoryException {
		if (obj instanceof MetaInfo.Type) {
			MetaInfo.Type type = (MetaInfo.Type) obj;
			List<String> fields = new ArrayList<String>();
			for (Map.Entry<String, String> f : type.fields.entrySet()) {
				// java.lang. is stripped from field types so they read as TQL, java.lang.String
				// giving String; key fields get KEY.
				fields.add(f.getKey() + " " + f.getValue().replaceFirst("^java\\.lang\\.", "")
						+ (type.keyFields.contains(f.getKey()) ? " KEY" : ""));
			}
			return "CREATE TYPE " + type.getName() + " (" + String.join(", ", fields) + ")";
		}
		if (obj instanceof MetaInfo.Stream) {
			MetaInfo.Stream stream = (MetaInfo.Stream) obj;
			String text = "CREATE STREAM " + stream.getName() + " OF " + MetaInfo.MetaObject.nameOf(stream.dataType, token());
			if (stream.gracePeriodInterval != null) {
				// The stored grace interval divided by 1,000,000 gives seconds.
				text += " GRACE PERIOD " + stream.gracePeriodInterval.value / 1000000L + " SECOND ON "
						+ stream.gracePeriodField;
			}
			return text;
		}
		if (obj instanceof MetaInfo.Router) {
			MetaInfo.Router router = (MetaInfo.Router) obj;
			String text = "CREATE ROUTER " + router.getName() + " INPUT FROM "
					+ MetaInfo.MetaObject.nameOf(router.inStream, token()) + " CASE";
			List<String> rules = new ArrayList<String>();
			for (MetaInfo.Router.ForwardingRule rule : router.forwardingRules) {
				String out = MetaInfo.MetaObject.nameOf(rule.outStream, token());
				rules.add(rule.forwardingExpr == null ? "ELSE ROUTE TO " + out
						: "WHEN " + rule.forwardingExpr + " THEN ROUTE TO " + out);
			}
			return text + " " + String.join(", ", rules);
		}
		if (obj instanceof MetaInfo.Source || obj instanceof MetaInfo.Target) {
			boolean source = obj instanceof MetaInfo.Source;
			String stream = null;
			// A source's or target's stream is the stream whose users include it; when several do,
			// the last one found is written.
			for (Object o : mdr().getByEntityType(EntityType.STREAM, token())) {
				if (((MetaInfo.MetaObject) o).getReverseIndexObjectDependencies().contains(obj.getUuid())) {
					stream = ((MetaInfo.MetaObject) o).getFullName();
				}
			}
			return "CREATE " + obj.getType() + " " + obj.getName()
					+ (source ? adapterTql(((MetaInfo.Source) obj).adapterClassName, ((MetaInfo.Source) obj).properties, passPhrase)
							+ " OUTPUT TO "
							: adapterTql(((MetaInfo.Target) obj).adapterClassName, ((MetaInfo.Target) obj).properties, passPhrase)
									+ " INPUT FROM ")
					+ stream;
		}
		if (obj instanceof MetaInfo.OpenProcessor) {
			MetaInfo.OpenProcessor op = (MetaInfo.OpenProcessor) obj;
			List<String> from = new ArrayList<String>();
			for (CQExecutionPlan.DataSource ds : op.dataSources) {
				from.add(MetaInfo.MetaObject.nameOf(ds.getDataSourceID(), token()));
			}
			List<String> caches = new ArrayList<String>();
			for (UUID id : op.enrichments) {
				caches.add(MetaInfo.MetaObject.nameOf(id, token()));
			}
			return "CREATE OPEN PROCESSOR " + op.getName() + adapterTql(op.adapterClassName, op.properties, passPhrase)
					+ " INSERT INTO " + MetaInfo.MetaObject.nameOf(op.outputStream, token()) + " FROM "
					+ String.join(", ", from) + (caches.isEmpty() ? "" : " ENRICH WITH " + String.join(", ", caches));
		}
		if (obj instanceof MetaInfo.ExternalCache) {
			MetaInfo.ExternalCache cache = (MetaInfo.ExternalCache) obj;
			return "CREATE EXTERNAL CACHE " + cache.getName() + " " + propsTql(exportedProperties(cache.external_properties, passPhrase)) + " OF "
					+ MetaInfo.MetaObject.nameOf(cache.typename, token());
		}
		// Kinds without a case here make the export fail naming the object.
		error("Cannot export " + obj.getType(), obj.getFullName());
		return null;
	}

	/**
	 * Runs one statement built by the caller, with the given context.
	 */
	public static Object compileStatement(Stmt stmt, Context context) throws Exception {
		return new Compiler(context).compileStmt(stmt);
	}

	public static Object compileDropStatement(DropStmt stmt, Context context) throws MetaDataRepositoryException {
		return new Compiler(context).compileDropStmt(stmt);
	}

	public Object compileStmt(Stmt stmt) throws Exception {
		// The statement's execute decides which compile method runs with this compiler.
		return stmt.execute(this);
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Always throws a CompilationException, with the info appended after a colon when not null;
	 * callers rely on it to stop after a failed check.
	 */
	public void error(String message, Object info) {
		throw new CompilationException(info == null ? message : message + ": " + info);
	}
}
