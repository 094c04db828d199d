/*
 * Holds the string keys, plus a few default values, shared across the metadata runtime: entity
 * attributes, field and type descriptors, window, trigger, source, target, cache, router, alert,
 * user, dashboard and connection properties. Several keys reuse the same text under different
 * names; for example, NAME, FIELDNAME, PROPNAME, AT_NAME and PROPKEY are all "name", so a map
 * keyed by these strings cannot tell those meanings apart. Every member is a public static final
 * compile-time constant, so other classes inline the values when compiled, and a change here means
 * rebuilding them.
 */
package com.alrivo.runtime.meta;

public class Constants {

    /**
     * A plain string like the rest, so it compares equal to a real field that happens to be named
     * noField.
     */
    public static final String NOFIELD = "noField";

    /**
     * Differs from APPNAME ("appName") and APPLICATIONS ("applications"); despite the shared stem,
     * the three are separate keys.
     */
    public static final String APP = "app";
    public static final String AXNABLEFLDTYPE = "actionAbleFieldType";
    /**
     * The text "id" is also the value of TYPEID and PAGEID, so the three constants are
     * interchangeable wherever plain string equality is used.
     */
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String NAMESPACE = "nsName";
    public static final String UUID = "uuid";
    /**
     * Shares "type" with FIELDTYPE, TYPE and DTYPE, so an entity's type and a field's type use the
     * same key text.
     */
    public static final String ENTITYTYPE = "type";
    public static final String ISVALID = "isValid";
    public static final String ISANONYMOUS = "isAnonymous";
    public static final String CANBEFILTERED = "canBeFiltered";
    public static final String FILTERATTRIBUTES = "filterAttributes";
    public static final String ISDROPPED = "isDropped";
    public static final String ISGENERATED = "isGenerated";
    public static final String ISADHOC = "isAdhoc";
    public static final String METAINFOSTATUS = "metaInfoStatus";
    public static final String VERSION = "version";
    public static final String DOT = ".";

    /**
     * Holds one space character rather than a zero-length string, so isEmpty() is false for it and
     * it does not equal "" in an equals check.
     */
    public static final String EMPTY_STRING =" ";

    public static final String ACTIONS = "_actions";
    public static final String ISREQUIRED = "isRequired";
    public static final String CTIME = "ctime";
    public static final String STATUSINFO = "statusInfo";
    public static final String STATUS = "status";
    public static final String ISEDITABLE = "isEditable";
    public static final String ORDERNUMBER = "orderNumber";
    public static final String COLLAPSED = "collapsed";
    public static final String APPLICATIONS = "applications";
    public static final String DESCRIPTION = "description";

    public static final String ADD_OR_REMOVE = "add_or_remove";

    public static final String ISAGENT = "isAgent";
    public static final String DEPLOYMENTGROUPSIDS = "deploymentGroupsIDs";
    public static final String GENERATED = "generated";

    // Types
    public static final String FIELDNAME = "name";
    public static final String FIELDTYPE = "type";
    public static final String ISKEY = "isKey";
    public static final String FIELDS = "fields";
    public static final String FIELDALIAS = "alias";
    /**
     * Type partitioning uses "partitionExprs", while WIN_PARTITION for windows uses
     * "partitionFields"; the two keys are not interchangeable.
     */
    public static final String STR_PARTITION = "partitionExprs";
    public static final String DATATYPE = "dataType";
    public static final String ISPERSISTENT = "persist";
    public static final String PROPSET = "propertySet";
    public static final String GP_INTERVAL = "gracePeriodInterval";
    public static final String GP_FIELD = "gracePeriodField";


    // Streams
    public static final String STREAM = "stream";


    // Windows
    public static final String JUMPING = "jumping";
    // Windows partitions
    public static final String WIN_PARTITION = "partitionFields";

    public static final String SIZE = "size";
    public static final String COUNT = "count";
    public static final String TIME = "time";

    // Trigger
    public static final String ATTRFIELD = "on";
    /**
     * Unlike ATTRFIELD, whose text is the short "on", this key is "onField"; the two are distinct
     * keys.
     */
    public static final String ONFIELD = "onField";
    public static final String SLIDEPOLICY = "slidePolicy";
    public static final String RANGE = "range";
    public static final String TIMEOUT = "timeout";

    // Window
    public static final String TYPE = "type";

    public static final String HYBRID = "hybrid";
    public static final String OUTPUTINTERVAL = "outputInterval";
    /**
     * The key text is "mode". The WINDOWMODE_ constants below hold session, sliding and jumping,
     * and WINDOWMODE_JUMPING has the same text as JUMPING.
     */
    public static final String WINDOWMODE = "mode";
    public static final String WINDOWMODE_SESSION = "session";
    public static final String WINDOWMODE_SLIDING = "sliding";
    public static final String WINDOWMODE_JUMPING = "jumping";

    public static final String SELECT = "select";
    public static final String INPUTS = "inputs";
    public static final String OUTPUT = "output";
    public static final String DESTFIELDS = "destinationFields";

    // Sources

    public static final String UICONFIG = "uiconfig";
    public static final String ADAPTER = "adapter";
    /**
     * Same "adapterName" text as ALERT_ADAPTERNAME in the alert group.
     */
    public static final String ADAPTERNAME = "adapterName";
    public static final String HANDLER = "handler";
    public static final String PARSER = "parser";
    public static final String PARSERNAME = "parserName";
    public static final String OUTPUTSTREAM = "outputStream";

    // Cq

    public static final String OUTPUTCLAUSE = "outputclause";

    // Properties
    public static final String PROPERTIES = "properties";

    // Maps
    public static final String MAP = "map";
    public static final String MAP_STREAMNAME = "streamName";
    public static final String MAP_MAPPINGPROPERTIES = "mappingProperties";


    // Targets
    public static final String INPUTSTREAM = "inputStream";
    public static final String FORMATTER = "formatter";
    public static final String FORMATTERNAME = "formatterName";

    //Application
    public static final String FLOWSTATUS = "flowStatus";
    public static final String OBJECTS = "objects";
    public static final String RECOVERYPERIOD = "recoveryPeriod";
    public static final String RECOVERYTYPE = "recoveryType";
    public static final String EHANDLERS = "eHandlers";
    public static final String IMPORTSTATEMENTS = "importStatements";
    public static final String ENCRYPT = "encrypted";

    // DG for Flow
    public static final String STRATEGY = "strategy";
    public static final String FAILOVERRULE = "failoverRule";
    public static final String DG = "dg";
    public static final String FLOWNAME = "flowName";
    public static final String DEPLOYMENTINFO = "deploymentInfo";
	/**
	 * A full dotted name rather than a key; its first segment matches, by name, the Global value
	 * of ProtectedNamespaces.
	 */
	public static final String DEFAULTDG = "Global.DG.default";
    public static final String FDCOMPATIBLE = "isFlowDesignerCompatible";
    public static final String ISDATAVALIDATIONENABLED = "isDataValidationEnabled";

    public static final String AUTORESUMERESUMECOUNT = "autoResumeRetryCount";
    public static final String AUTORESUMEINTERVAL = "autoResumeRetryInterval";
    public static final String ENABLEAUTORESUME = "enableAutoResume";

    public static final String LOADLEVEL = "loadLevel";

    /**
     * Unlike most members, these two are values, not key names: a retry count of 2 and an interval
     * of 60. No unit is fixed here.
     */
    public static final int AUTORESUME_DEFAULT_RETRY_COUNT = 2;
    public static final long AUTORESUME_DEFAULT_RETRY_INTERVAL = 60;

    // LogReader
    public static final String QUERYPROPERTIES = "queryProperties";

    // Cache

    public static final String TYPENAME = "typename";
    public static final String ISEVENTTABLE = "isEventTable";
    /**
     * Upper-case "STREAM" differs from STREAM ("stream") under case-sensitive comparison, and
     * DELETESTREAM follows the same upper-case style.
     */
    public static final String UPSERTSTREAM = "STREAM";
    public static final String DELETESTREAM = "DSTREAM";
    public static final String KEYTOMAP = "keytomap";
    public static final String SKIPINVALID = "skipinvalid";
    public static final String EXTERNALPROPERTIES = "externalProperties";
    public static final String EXTERNALCACHEPROPERTIES = "externalCacheProperties";

    // Router
    public static final String INSTREAM = "inStream";
    public static final String FORWARDINGRULES = "forwardingRules";
    public static final String FORWARDINGRULE_FORWARDING_EXPRESSION = "forwardingExpr";
    public static final String FORWARDINGRULE_OUTSTREAM = "outStream";

    public static final String DEFAULTOUTPUTSTREAM = "defaultOutputStream";

    public static final String DETAILS = "details";
    public static final String CONDITIONALOUTPUTSTREAMS = "conditionalOutputStreams";
    public static final String CONVERTEDTOTQL = "convertedToTQL";
    public static final String ATTRIBUTE = "attribute";
    public static final String CONDITION = "condition";
    /**
     * The comparison names are all lower case with no spaces, so an equals check against
     * "notEqual" or "not equal" fails; equalsIgnoreCase would accept only the first.
     */
    public static final String NOTEQUAL = "notequal";
    public static final String EQUAL = "equal";
    public static final String GREATERTHAN = "greaterthan";
    public static final String LESSTHAN = "lessthan";
    public static final String GREATERTHANOREQUAL = "greaterthanorequal";
    public static final String LESSTHANOREQUAL = "lessthanorequal";
    public static final String VALUE = "value";
    public static final String ATTRIBUTEDATATYPE = "attributeDataType";
    public static final String TQLSTRING = "tqlString";
    public static final String BETWEEN = "between";
    public static final String LIKE = "like";
    public static final String NOTLIKE = "notlike";


    // Context
    public static final String CONTEXTTYPE = "contextType";

    // Event Types
    public static final String EVENTTYPE = "eventTypes";

    // Persistence
    public static final String PERSISTENCE = "persistence";

    public static final String TYPEID = "id";
    /**
     * The constant name is plural, but the key text is the singular "keyField".
     */
    public static final String KEYFIELDS = "keyField";
    public static final String FREQUENCY = "frequency";

    // Provider
    public static final String PROVIDER = "provider";
    /**
     * Same "properties" text as PROPERTIES and PROPSETPROPERTIES.
     */
    public static final String PROVIDERPROPERTIES = "properties";

    public static final String ISEXCEPTIONSTORE = "isExceptionstore";
    public static final String EXCEPTIONSTORENAME = "exceptionstoreName";

    public static final String APPNAME = "appName";

    public static final String PROPNAME = "name";
    /**
     * DTYPE is "type", not "dataType"; the key "dataType" belongs to DATATYPE.
     */
    public static final String DTYPE = "type";
    public static final String REQUIRED = "required";
    public static final String DEFAULTVALUE = "defaultValue";
    public static final String VALUES = "values";
    public static final String PROPERTYMAP = "propertyMap";
    /**
     * Capitalised "Enum", unlike the lower-camel keys around it, so a case-sensitive lookup must
     * use this exact spelling.
     */
    public static final String ENUM = "Enum";
    public static final String VISIBILITY = "visibility";
    public static final String GROUP = "group";
    public static final String VIEW_WEIGHT = "viewWeight";

    // Alert template
    public static final String ALERT_TEMPLATES = "alertTemplates";
    public static final String AT_NAME = "name";
    public static final String AT_METRIC = "metric";
    public static final String AT_COMPARATOR = "comparator";
    /**
     * AT_VALUE, VALUE and PROPVALUE all hold "value", and AT_COMPARATOR shares "comparator" with
     * COMPARATOR further down.
     */
    public static final String AT_VALUE = "value";
    public static final String AT_MEDIUM = "medium";
    public static final String AT_ADDRESS = "address";
    public static final String AT_MESSAGE = "message";
    public static final String AT_SNOOZE = "snoozeSec";
    public static final String AT_ENABLED = "enabled";

    // Adapter
    public static final String ADAPTERTYPE = "adapterType";
    public static final String REQUIRESPARSER = "requiresParser";
    public static final String REQUIRESFORMATTER = "requiresFormatter";
    public static final String ADAPTERVERSION = "adapterVersion";

    // License
    public static final String CLUSTERNAME = "clusterName";
    public static final String PRODUCTKEY = "productKey";
    public static final String LICENSEKEY = "licenseKey";
    public static final String COMPANYNAME = "companyName";
    public static final String EXPIRY = "expiry";

    //User
    public static final String USERID = "userId";
    public static final String FIRSTNAME = "firstName";
    public static final String LASTNAME = "lastName";
    public static final String MAINEMAIL ="mainEmail";
    /**
     * Differs from NAMESPACE, whose key is "nsName".
     */
    public static final String DEFNAMESPACE = "defaultNamespace";
    public static final String ORIGIN_TYPE = "originType";
    public static final String CONTACTMECHANISMS = "contactMechanisms";
    public static final String PERMISSIONS = "permissions";
    public static final String ROLEIDS = "roleUUIDs";
    public static final String ISUSERACTIVE = "isActive";


    //DashBoards
    public static final String MODEL = "model";
    public static final String TITLE = "title";
    public static final String DEFLANDINGPAGE = "defaultLandingPage";
    public static final String PAGES = "pages";
    public static final String ISPREBUILT = "isPrebuilt";

    //QueryVisualization
    public static final String QUERYVIZ = "queryVisualizations";
    public static final String GRIDJSON = "gridJSON";
    public static final String DQUERY = "query";
    public static final String VIZTYPE = "visualizationType";
    public static final String CONFIG = "config";

    //Pages
    public static final String PAGEID = "id";
    public static final String PAGECOMPONENTS = "components";

    //QueryProperties
    public static final String PJFIELDS = "projectionFields";
    public static final String QUERY_DEFINITION = "queryDefinition";
    public static final String QPARAMS = "queryParameters";


    //Dashboard Permissions
    public static final String DOCASCADE = "doCascade";
    public static final String DOFORCE = "doForce";

    // export constants
    public static final String LIMIT = "limit";

    /**
     * The key "enable" differs from AT_ENABLED ("enabled") and ALERT_ISENABLED ("isEnabled"), and
     * the three are not interchangeable.
     */
    public static final String ENABLE = "enable";

    public static final String DOMAIN = "domain";

    public static final String ROLENAME = "roleName";

    public static final String PROPSETPROPERTIES = "properties";
    public static final String PROPKEY = "name";
    public static final String PROPVALUE = "value";

    /**
     * Three dot-separated parts, each of them zero.
     */
    public static final String EMPTY_PROPERTY_TEMPLATE_VERSION = "0.0.0";
    public static final String ADAPTER_NAME_VERSION_DELIMITER = "_";

    //Contact Point
    public static final String CONTACT_TYPE = "contactType";
    public static final String IS_DEFAULT = "isDefault";
    
    //JMON Mapping properties
    public static final String DATA = "data";
    public static final String INDEX = "index";
    public static final String PREVIOUS_STATUS = "previousStatus";
    /**
     * Same "currentStatus" text as CURRENTSTATUS in the utility page group.
     */
    public static final String CURRENT_STATUS = "currentStatus";
    public static final String ENRICHMENT = "enrichment";
    public static final String FROM = "from";
    

 // Alerts
    public final static String OBJECTNAME = "objectName";
    /**
     * The alert group declares its members final static rather than static final; the order of the
     * modifiers changes nothing.
     */
    public final static String COMPARATOR = "comparator";
    public final static String ALERTVALUE = "alertValue";
    public final static String ALERTINTERVAL = "alertInterval";
    public final static String ALERTTYPE = "alertType";
    public final static String ALERT_ADAPTERNAME = "adapterName";
    public final static String ALERT_EVENTTYPE = "eventType";
    public final static String ALERT_VALUEUNIT = "alertValueUnit";
    public final static String ALERT_ID = "alertID";
    public final static String ALERT_UUID = "alertUUID";
    public final static String ALERT_NAME = "alertName";
    public final static String ALERT_ENTITYNAME = "entityName";
    public final static String ALERT_ISENABLED = "isEnabled";
    public final static String ALERT_ISSYSDEFINED = "isSysDefined";
    public final static String ALERT_TOADDRESS = "toAddress";
    public final static String ALERT_MESSAGE = "alertMessage";
    public final static String ALERT_OVERRIDE = "overriddenAlert";

    // Utility Page
    public static final String CURRENTSTATUS = "currentStatus";
    public static final String SOURCECONNECTIONID = "sourceConnectionId";
    public static final String TARGETCONNECTIONID = "targetConnectionId";
    public static final String PROJECTMETAJSON = "projectMetaJson";
    public static final String COMMENTS = "comments";

    //Data Connection Details
    public static final String DBTYPE = "dbtype";
    public static final String ENDPOINT = "endPoint";
    public static final String PORT = "port";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String SERVICETYPE = "serviceType";

    public static final String ISSSLENABLED = "isSslEnabled";
    public static final String SSLCONFIG = "sslConfig";
    public static final String OTHERCONNECTIONDETAILS = "otherConnectionDetails";
    public static final String JDBCCONNECTIONURL = "jdbcConnectionUrl";
}
