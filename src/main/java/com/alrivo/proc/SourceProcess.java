package com.alrivo.proc;

import com.alrivo.appmanager.DisapproveQuiesceException;
import com.alrivo.common.constants.Constant;
import com.alrivo.common.exc.ConnectionException;
import com.alrivo.event.Event;
import com.alrivo.license.LicenseManager;
import com.alrivo.license.RemoteLicenseManager;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.proc.events.commands.model.AdapterConfigInfo;
import com.alrivo.proc.monitor.objects.CDCMonHandler;
import com.alrivo.proc.monitor.objects.CDCMonitorHandlerInterface;
import com.alrivo.proc.monitor.objects.DummyCDCMonHandler;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.Source;
import com.alrivo.runtime.lee.BirthTimestampType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.security.WASecurityManager;
import com.alrivo.sourcereconnect.DeDupSendCallbackIntf;
import com.alrivo.sourcereconnect.DeDupSendHandler;
import com.alrivo.sourcereconnect.DummyDeDupSendHandler;
import com.alrivo.sourcereconnect.EmptyReconnectHandler;
import com.alrivo.sourcereconnect.InitArguments;
import com.alrivo.sourcereconnect.ReconnectHandlerFactory;
import com.alrivo.sourcereconnect.ReconnectHandlerIntf;
import com.alrivo.usagemetrics.MetricsCollector;
import com.alrivo.usagemetrics.SourceMetricsCollector;
import com.alrivo.utility.CDCTablesProperty;
import com.alrivo.utility.DeployUtility;
import com.alrivo.utility.ParserUtility;
import com.alrivo.uuid.UUID;
import com.alrivo.web.api.RollupMonMetricsAPI;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Source side of the processing pipeline: wraps receive and send with reconnect handling,
 * duplicate suppression after a reconnect, and CDC monitoring. The handlers start as do-nothing
 * defaults so calls before init never meet a null handler.
 */
public abstract class SourceProcess extends SourceTypeCreationProcess implements DeDupSendCallbackIntf {

    private static final Logger logger = LogManager.getLogger(SourceProcess.class);
    protected String distributionID;
    /**
     * <p>
     * Indicates if the actual forwarding of events happens from beginning of source position
     * OR it starts from or after a source position
     * </p>
     */
    protected boolean currentSourcePositionAtOrAfter;
    /**
     * Flushed in close(), so metrics gathered up to shutdown are written out.
     */
    protected SourceMetricsCollector sourceMetricsCollector = new MetricsCollector();

    private ReconnectHandlerIntf reconnectHandler = new EmptyReconnectHandler();
    /**
     * Duplicate checking stays off until a reconnect succeeds in handleExceptionFromReceive, and
     * resetDeDupSendHandler turns it off again.
     */
    private DeDupSendHandler deDupHandler = DummyDeDupSendHandler.getInstance();
    /**
     * Replaced with a real handler only for CDC sources during init, and only while it is still
     * the dummy, so a handler set earlier is kept.
     */
    protected CDCMonitorHandlerInterface cdcMonHandler = new DummyCDCMonHandler();
    private Map<String, Object> localReferenceOfAdapterProperties;
    private Map<String, Object> localReferenceOfFormatterProperties;

    /**
     * @return true if this is a CDC source adapter, subclass must override
     */
    protected boolean isCDC(Map<String, Object> formatterProperties) {
        return false;
    }

    /**
     * Returns the DB specific connectionURL prefix like "oracle:oci:" if user has
     * not been specified standard JDBC URL e.g "jdbc:oracle:thin:"
     * 
     * <p>
     * It is used for CDCReader only.
     * </p>
     */
    protected String getConnectionURLPrefix() {
        return "";
    }

    private void initProperties(Map<String, Object> adapterProperties, Map<String, Object> formatterProperties) {
        this.localReferenceOfAdapterProperties = adapterProperties;
        this.localReferenceOfFormatterProperties = formatterProperties;
    }

    @Override
    public void init(Map<String, Object> adapterProperties, Map<String, Object> formatterProperties, UUID sourceUUID,
            String distributionID, SourcePosition sourcePosition, boolean createStream, Flow flow) throws Exception {
        // The superclass init runs first, so the properties it gets have not yet been rewritten by
        // the URL and tables changes below.
        super.init(adapterProperties, formatterProperties, sourceUUID, distributionID, sourcePosition, createStream,
                flow);
        initProperties(adapterProperties, formatterProperties);

        this.sourceUUID = sourceUUID;
        this.distributionID = distributionID;

        // Only the connection URL value in the caller's map is rewritten, so later readers of the
        // map see the prefixed form. For example, with the prefix "oracle:oci:" the URL
        // "host:1521/db" becomes "oracle:oci:host:1521/db". A URL that already starts with "jdbc:"
        // or is absent is left alone.
        if (isCDC(formatterProperties)) {
            // For DBMS CDCReader: if user has not specified standard JDBC URL, then
            // transform the URL
            Object connURLObj = adapterProperties.get(Constant.CONNECTION_URL);
            String connURL = connURLObj == null ? null : connURLObj.toString();
            if (connURL != null && !connURL.startsWith("jdbc:")) {
                connURL = getConnectionURLPrefix() + connURL;
                adapterProperties.put(Constant.CONNECTION_URL, connURL);
                logger.info("CDCReader: {} connectionURL is transformed to standard JDBC URL: {}",
                        this.getClass().getSimpleName(), connURL);
            }
            if (cdcMonHandler instanceof DummyCDCMonHandler) {
                cdcMonHandler = getMonHandlerInstance();

            }
        }

        // When the tables property carries extended options, store the parsed form
        // separately and reduce the tables property to the plain table names
        if (adapterProperties.get(Constant.TABLES_PROPETY) != null) {
            String tablesString = adapterProperties.get(Constant.TABLES_PROPETY).toString();

            // The match ignores case and looks anywhere in the string, so any mention of
            // keycolumns, fetchcols or replacebadcolumns sends the whole value to the extended
            // parser.
            if (tablesString.matches(".*(?i)keycolumns.*") || tablesString.matches(".*(?i)fetchcols.*")
                    || tablesString.matches(".*(?i)replacebadcolumns.*")) {
                CDCTablesProperty tablesProperty = ParserUtility.parseCDCTablesProperty(adapterProperties);
                adapterProperties.put("TABLESEXTENDEDPROPERTY", tablesProperty);
                StringBuilder sb = new StringBuilder();
                // Rebuilt as "A;B;" with a trailing separator after each name; null or empty keys
                // are skipped. The order follows the parsed property's key iteration.
                for (String tablenames : tablesProperty.keySet()) {
                    if (tablenames != null && !tablenames.isEmpty()) {
                        sb.append(tablenames + ";");
                    }
                }
                adapterProperties.put(Constant.TABLES_PROPETY, sb.toString());
            }
        }

        if (!reconnectHandler.isReconnecting()) {
            // The handler keeps these exact arguments, which a reconnect can use to initialise the
            // source again.
            InitArguments initArgs = new InitArguments(adapterProperties, formatterProperties, sourceUUID, distributionID,
                    sourcePosition, createStream, flow);
            reconnectHandler = ReconnectHandlerFactory.getReconnectHandler(this, initArgs);
        }

        // A fresh init always sends without duplicate checks.
        deDupHandler = DummyDeDupSendHandler.getInstance();
    }    

    @Override
    public void init(Map<String, Object> sourceProperties, Map<String, Object> formatterProperties, UUID uuid,
            String distributionID) throws Exception {
        // make the source uuid available to the classes down the hierarchy
        sourceProperties.put("UUID", uuid);
        super.init(sourceProperties, formatterProperties, uuid, distributionID);
        initProperties(sourceProperties, formatterProperties);
        this.distributionID = distributionID;

    }

/**
 * This overload only records the property maps. It does not call super.init and sets no UUID or
 * handlers.
 */
public void init(Map<String, Object> adapterProperties, Map<String, Object> formatterProperties, UUID sourceUUID,
			String distributionID, SourcePosition sourcePosition, boolean createStream, Flow flow,
			List<UUID> excludeNodes) throws Exception {
		initProperties(adapterProperties, formatterProperties);
	}


    // locking the object so that either the receive is called or reconnect happens
    // but not both
    @Override
    public void receive(int channel, Event e) throws Exception {
        // The lock object belongs to whichever reconnect handler is current when receive starts. A
        // handler swapped in by a later init is not held by a receive already running.
        synchronized (reconnectHandler.getSyncObject()) {
            super.receive(channel, e);
        }
    }

    /**
     * No implementation at SourceProcess.
     * @throws Exception
     */
    public void onUndeploy() throws Exception {}

    
    /**
     * Monitoring metrics are restored only for components outside system apps and only under the
     * data-product license. A client member hands the restore to any cluster member, while a
     * server member fetches the metrics itself and starts from them.
     */
    public void onDeploy(MetaInfo.Source sourceInfo) throws Exception {
    		List<RollupMonMetricsAPI.RollupMonMetricsForInit> rollupMonMetricsForInit = new ArrayList<RollupMonMetricsAPI.RollupMonMetricsForInit>();
    		boolean isComponentInSystemApp = DeployUtility.isSystemApp(sourceInfo.getCurrentApp().getFullName());
    		
    		boolean shouldMonBeRestored  = false;
    		if(HazelcastSingleton.isClientMember()) {
    			if(RemoteLicenseManager.getRemoteLicenseManagerInstance().isADSDataProductLicense()) {
    				shouldMonBeRestored = true;
    			}
    		}else {
    			if(LicenseManager.get().isADSDataProductLicense()) {
    				shouldMonBeRestored = true;
    			}
    		}

    		if(!isComponentInSystemApp) {
                if(HazelcastSingleton.isClientMember()) {
                    if (shouldMonBeRestored) {
                        DistributedExecutionManager.execOnAny(HazelcastSingleton.get(),
                                new Source.RemoteRollupMonMetrics(sourceInfo));
                    }
                }else {
                    if (shouldMonBeRestored ) {
	                    RollupMonMetricsAPI rollupMonMetricsAPI = new RollupMonMetricsAPI();
	                    try {
	                        // A failed fetch is logged and the list stays empty, so
	                        // initMonitoringMetrics still runs, with no prior values.
	                        rollupMonMetricsForInit = rollupMonMetricsAPI.getCurrentMonMetricsForComponent(WASecurityManager.get().getTOKEN(),
	                                sourceInfo.getFullName(), EntityType.SOURCE);
	                    }  catch (Exception e) {
	                        logger.error("Unable to fetch mon details for component : " + sourceInfo.getFullName() + " because of exception : " + e);
	                    }
                    }
                }
    		}
    		if(!isComponentInSystemApp && shouldMonBeRestored) {
                initMonitoringMetrics(rollupMonMetricsForInit);
    		}
    }



    /**
     * Takes up the monitoring totals kept for this source from before its deploy.
     */
    protected void initMonitoringMetrics(List<RollupMonMetricsAPI.RollupMonMetricsForInit> rollupMonMetricsForInit) {
        cdcMonHandler.init(rollupMonMetricsForInit);
    }

    @Override
    public void publishMonitorEvents(MonitorEventsCollection monitorEvents) {
        reconnectHandler.publishMonitorEvents(this, monitorEvents);
        cdcMonHandler.publishMonitorEvents(monitorEvents);
    }

    @Override
    public void send(Event e, int txChannel, ImmutableStemma sp) throws Exception {
        // The last restart position is taken from the reconnect handler on every send, so it is
        // the reference for the duplicate check. Events that pass come back through
        // onNonDuplicateEvent.
        deDupHandler.deDupAndSend(this, e, txChannel, sp, reconnectHandler.getLastRestartPosition());
    }

    public ComponentCheckpoint getCheckpoint() {
        // The checkpoint holds only the current wall-clock time and the source UUID, with no
        // position data.
        return new ComponentCheckpoint(System.currentTimeMillis(), sourceUUID);
    }

    @Override
    public void close() throws Exception {
        // The superclass closes first, then the reconnect handler, then metrics are flushed.
        super.close();
        reconnectHandler.close(this);
        sourceMetricsCollector.flush();
    }

    public void setSourcePosition(SourcePosition sourcePosition) {

    }
    
    

    /**
     * <p>
     * The method is used to indicate if this part of deployed source to start
     * processing from current source position (i.e from restart position)
     * </p>
     * 
     * @param currentSourcePositionAtOrAfter if true in case of CDC, this part of
     *                                       source will forward from or after
     *                                       specified current source position
     *                                       (restart position) in TQL
     */
    public void setCurrentSourcePositionAtOrAfter(boolean currentSourcePositionAtOrAfter) {
        this.currentSourcePositionAtOrAfter = currentSourcePositionAtOrAfter;
    }

    /**
     * Allows sources to indicate that they require Partitioned SourcePositions -
     * SourcePosition tracking to be done per-partition. A source should <b> not
     * implement this method</b>to indicate that partitioned SourcePositions are
     * <b>not needed.</b>
     * 
     * @return true/false indicating whether this source requires separate
     * 		   partitioned source positions.
     */
    public boolean requiresPartitionedSourcePosition() {
    		return false;
    }

    /**
     * This method is meant to be overridden by "shardable" adapters, which can be 
     * parallelized even without caching/partitioning streams.
     * 
     * By default, an adapter instance is non-shardable, so one should override this 
     * method to indicate otherwise.
     * 
     * @return true if the adapter instance can be shardable (it would be parallelized);
     * 		  otherwise, false.
     */
    public boolean isAdapterShardable() {
    		return false;
    }

    public boolean approveQuiesce() throws DisapproveQuiesceException {
        return true;
    }

    /**
     * Looks up the static supportsBirthTimestamp method of the given adapter class.
     * 
     * @return the adapter's birth timestamp support, or NotSupported if the class
     *         or method cannot be used
     */
    public static BirthTimestampType supportsBirthTimestamp(String adapName) {
        Class<?> adapCls = null;
        try {
            // The system class loader is used, so adapter classes visible only to other loaders
            // resolve to NotSupported.
            adapCls = ClassLoader.getSystemClassLoader().loadClass(adapName);
        } catch (final Exception exc) {
            logger.warn("Adapter Class not not found: " + adapName, exc);
            return BirthTimestampType.NotSupported;
        }
        try {
            Method method = adapCls.getMethod("supportsBirthTimestamp");
            // Invoked with a null target, so the method must be static. A missing method, an
            // instance method or a different return type also yields NotSupported.
            final BirthTimestampType btsType = (BirthTimestampType) method.invoke(null);
            return btsType;
        } catch (final Exception e) {
            return BirthTimestampType.NotSupported;
        }
    }

    @Override
    protected void handleExceptionFromReceive(Exception e) throws Exception {
        // Duplicate checking is enabled only when the exception counts as a connection exception
        // and the reconnect succeeds. Otherwise the exception goes to the normal superclass
        // handling.
        if (isConnectionException(e) && reconnectHandler.reconnect(this)) {
            logger.info("Reconnect DeDuplicate Handler: Switching On duplicate check");
            deDupHandler = DeDupSendHandler.getInstance();
        }else{
            super.handleExceptionFromReceive(e);
        }
    }

    /**
     * Interface specifying if an exception thrown from the source adapter's receive
     * method triggers reconnection.
     * By default all exceptions extends ConnectionException will be considered
     * eligible for reconnection but this property can be changed.
     */
    public boolean isConnectionException(Exception e){
        if(e instanceof ConnectionException)
            return true;
        else
            return false;
    }

    public boolean isReconnecting() {
        return reconnectHandler.isReconnecting();
    }

    @Override
    public void onDuplicateEvent(Event e, int txChannel, ImmutableStemma sp) {
        logger.info("Reconnect DeDuplicate Handler: Dropping from sending the duplicate event= {" + e + "} , channel= {"
                + txChannel + "} position= {" + sp + "}");
    }

    @Override
    public void onNonDuplicateEvent(Event e, int txChannel, ImmutableStemma sp) throws Exception {
        // This calls the superclass send directly, because this class's own send would route the
        // event through the dedup handler again.
        super.send(e, txChannel, sp);
        // A null stemma records no position on the monitor.
        cdcMonHandler.updateMonitor(e, sp == null ? null : sp.getLowSourcePosition());
    }

    @Override
    public void resetDeDupSendHandler() {
        deDupHandler = DummyDeDupSendHandler.getInstance();
        logger.info("Reconnect DeDuplicate Handler: Switching Off duplicate check");
    }

    public void setLastObservedPosition(SourcePosition sp) {
        cdcMonHandler.setLastObservedPosition(sp);
    }

    public String discardTransaction(String txid) {
        logger.trace("Discarding Transaction...");
        return "This Source does not support `discard transaction`";
    }

    
	public AdapterConfigInfo getAdapterConfig() {
        return null;
    }
    
    protected CDCMonitorHandlerInterface getMonHandlerInstance() {
        return new CDCMonHandler();
    }
}
