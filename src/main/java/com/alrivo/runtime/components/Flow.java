/*
 * Builds the running form of an application or of a flow within one: members are loaded from the
 * metadata repository kind by kind, made into components, registered in the server's open objects
 * and, from the top-level flow, wired through Compound.connectParts once all exist. Flows within
 * it are built by the private constructor with a parent link, and component lookups walk up that
 * link before asking the server. start readies everything but the sources and startSources then
 * starts them; stop and close work the other way round, close unregistering members in reverse
 * build order.
 */
package com.alrivo.runtime.components;

import com.alrivo.appmanager.NodeManager;
import com.alrivo.appmanager.checkpoint.CheckpointProgressMonitor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.historicalcache.ExternalCache;
import com.alrivo.persistence.WactionStore;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.ExceptionEvent;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.openprocessor.OpenProcessor;
import com.alrivo.runtime.containers.TaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.Constants;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An application, or a flow within one, deployed on this node: the components made from the meta
 * objects it holds, wired to each other and registered with the server while deployed.
 */
public class Flow extends FlowComponent implements Compound
{
    private static final Logger logger = LogManager.getLogger(Flow.class);

    /**
     * Members are built kind by kind in this order, which sets the order of the components map and
     * so of start, stop and close; kinds not listed, apart from TYPE and DASHBOARD, are refused by
     * build.
     */
    private static final EntityType[] BUILD_ORDER = { EntityType.STREAM, EntityType.CACHE, EntityType.EXTERNALCACHE,
            EntityType.FLOW, EntityType.ROUTER, EntityType.OPENPROCESSOR, EntityType.TARGET, EntityType.SOURCE };

    private final MetaInfo.Flow flowInfo;
    /**
     * Insertion order is build order; metaObjects holds the same members' meta objects in the same
     * order, and flows within this one keep their own maps.
     */
    private final Map<UUID, FlowComponent> components = new LinkedHashMap<UUID, FlowComponent>();
    private final Map<UUID, MetaInfo.MetaObject> metaObjects = new LinkedHashMap<UUID, MetaInfo.MetaObject>();
    private volatile NodeManager nodeManager;
    private volatile CheckpointProgressMonitor checkpointProgressMonitor;
    /**
     * Both are set only when the application's exception store exists; close needs both to
     * unsubscribe and close it.
     */
    private WactionStore exceptionStore;
    private Link exceptionLink;

    /**
     * Makes and wires the components of an application.
     */
    public Flow(MetaInfo.Flow flowInfo, BaseServer srv) throws Exception
    {
        // The private constructor only builds; wiring runs once from the top, after every nested
        // flow exists.
        this(flowInfo, srv, null);
        try {
            connectParts(this);
        } catch (Exception e) {
            // A wiring failure closes and unregisters what was built before rethrowing.
            close();
            throw e;
        }
    }

    private Flow(MetaInfo.Flow flowInfo, BaseServer srv, Flow parent) throws Exception
    {
        super(srv, flowInfo);
        this.flowInfo = flowInfo;
        // A null parent marks the top-level flow; getComponent and visibleObjects walk up this
        // link.
        setFlow(parent);
        try {
            build();
        } catch (Exception e) {
            close();
            throw e;
        }
    }

    private void build() throws Exception
    {
        // First pass only checks: a kind this node cannot build that has members fails the whole
        // flow before anything is made, while a listed kind with no members is accepted.
        for (EntityType type : flowInfo.getObjectTypes()) {
            if (type == EntityType.TYPE || type == EntityType.DASHBOARD)
                continue;
            boolean known = false;
            for (EntityType t : BUILD_ORDER)
                known |= t == type;
            if (!known && !flowInfo.getObjects(type).isEmpty())
                throw new UnsupportedOperationException(
                        getMetaFullName() + ": " + type + " objects cannot run on this node");
        }
        for (EntityType type : BUILD_ORDER) {
            for (UUID id : flowInfo.getObjects(type)) {
                // Dropped members are skipped rather than loaded.
                if (dropped(id))
                    continue;
                MetaInfo.MetaObject obj = load(id);
                metaObjects.put(id, obj);
                // Each member is recorded in components and registered as soon as it is made, so
                // close can undo it if a later member fails.
                FlowComponent c = create(obj);
                c.setFlow(this);
                components.put(id, c);
                register(id, c);
            }
        }
        // Only an application with a non-empty exception store name gets a store; a nested flow
        // never does.
        if (flowInfo.type == EntityType.APPLICATION && flowInfo.exceptionstoreName != null
                && !flowInfo.exceptionstoreName.isEmpty())
            buildExceptionStore();
        // The flow itself is registered after all its members.
        register(getMetaID(), this);
    }

    /**
     * The application's exception store, given the exceptions of this application that reach the
     * node's exception stream.
     */
    private void buildExceptionStore() throws Exception
    {
        // The name is split at the first dot for the repository lookup, e.g. ns.errs into ns and
        // errs.
        int dot = flowInfo.exceptionstoreName.indexOf('.');
        MetaInfo.WActionStore info = (MetaInfo.WActionStore) MetadataRepository.getINSTANCE().getMetaObjectByName(
                EntityType.WACTIONSTORE, flowInfo.exceptionstoreName.substring(0, dot),
                flowInfo.exceptionstoreName.substring(dot + 1), null, WASecurityManager.get().getTOKEN());
        // A missing store is only logged; the application deploys without one.
        if (info == null) {
            logger.warn(getMetaFullName() + ": no exception store " + flowInfo.exceptionstoreName);
            return;
        }
        WactionStore store = new WactionStore(srv(), info);
        ((FlowComponent) store).setFlow(this);
        register(info.getUuid(), store);
        exceptionStore = store;
        // The exception stream belongs to the whole node, so each batch is filtered to events
        // whose appid is this application, and only non-empty batches reach the store.
        exceptionLink = new Link((linkID, event) -> {
            List<WAEvent> mine = new ArrayList<WAEvent>();
            for (WAEvent e : event.batch())
                if (e.data instanceof ExceptionEvent && getMetaID().equals(((ExceptionEvent) e.data).appid))
                    mine.add(e);
            if (!mine.isEmpty())
                store.receive(linkID, TaskEvent.createStreamEvent(mine));
        });
        BaseServer.subscribe(srv().getExceptionStream(), exceptionLink);
    }

    /**
     * The WAction store of the id deployed with this flow.
     */
    public WactionStore getWactionStore(UUID id)
    {
        // Found through getComponent, so this also finds the exception store, which is registered
        // with the server but not kept in components.
        FlowComponent c = getComponent(id);
        if (!(c instanceof WactionStore))
            throw new IllegalArgumentException(getMetaFullName() + ": no WAction store " + id + " is deployed");
        return (WactionStore) c;
    }

    /** A member dropped since the flow was made stays listed in it, as dropped objects stay stored. */
    private static boolean dropped(UUID id) throws MetaDataRepositoryException
    {
        // An object this lookup cannot find counts as not dropped, and load then reports it
        // missing.
        MetaInfo.MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectOfAnyDroppedStatusByUUID(id,
                WASecurityManager.get().getTOKEN());
        return obj != null && obj.getMetaInfoStatus().isDropped();
    }

    private static MetaInfo.MetaObject load(UUID id) throws MetaDataRepositoryException
    {
        MetaInfo.MetaObject obj = MetadataRepository.getINSTANCE().getMetaObjectByUUID(id,
                WASecurityManager.get().getTOKEN());
        if (obj == null)
            throw new MetaDataRepositoryException("No object " + id + " in the metadata repository");
        return obj;
    }

    private FlowComponent create(MetaInfo.MetaObject obj) throws Exception
    {
        // Streams and external caches first make sure their data type's class exists on this node.
        switch (obj.getType()) {
        case STREAM:
            typeClass(((MetaInfo.Stream) obj).dataType);
            return new Stream((MetaInfo.Stream) obj, srv());
        case FLOW:
            return new Flow((MetaInfo.Flow) obj, srv(), this);
        case ROUTER:
            return new Router((MetaInfo.Router) obj, srv());
        case OPENPROCESSOR:
            return new OpenProcessor((MetaInfo.OpenProcessor) obj, srv());
        case TARGET:
            return new Target((MetaInfo.Target) obj, srv());
        case SOURCE:
            return new Source((MetaInfo.Source) obj, srv());
        case CACHE:
        // A CACHE whose meta object is not an ExternalCache falls through to default and is
        // refused.
        case EXTERNALCACHE:
            if (obj instanceof MetaInfo.ExternalCache) {
                typeClass(((MetaInfo.ExternalCache) obj).typename);
                return externalCache((MetaInfo.ExternalCache) obj);
            }
        default:
            throw new UnsupportedOperationException(obj.getFullName() + ": " + obj.getType()
                    + " objects cannot run on this node");
        }
    }

    /**
     * Makes sure this node has the class of the type that a stream or cache carries, which a
     * console in another JVM made.
     */
    private static void typeClass(UUID typeId) throws Exception
    {
        // A null id, or an object that is not a Type, does nothing.
        MetaInfo.MetaObject type = typeId == null ? null : load(typeId);
        if (type instanceof MetaInfo.Type)
            Compiler.typeClass((MetaInfo.Type) type, WASecurityManager.get().getTOKEN());
    }

    /**
     * An external cache reads with the properties it was created with; it is ready for lookups on
     * this server once made.
     */
    private ExternalCache externalCache(MetaInfo.ExternalCache info) throws Exception
    {
        // The meta object's maps are changed in place: each external property fills a missing
        // reader property, and SKIPINVALID is also copied to the query properties as a Boolean
        // parsed from its text, e.g. "TRUE" gives true and anything else false.
        for (Map.Entry<String, Object> p : info.external_properties.entrySet()) {
            info.reader_properties.putIfAbsent(p.getKey(), p.getValue());
            if (Constants.SKIPINVALID.equalsIgnoreCase(p.getKey()))
                info.query_properties.putIfAbsent(Constants.SKIPINVALID, Boolean.valueOf(String.valueOf(p.getValue())));
        }
        ExternalCache cache = new ExternalCache(info, srv(), null);
        cache.registerAndInitCache();
        // The cache is started for this server alone.
        cache.startCache(Collections.singletonList(srv().getServerID()));
        return cache;
    }

    private void register(UUID id, FlowComponent c)
    {
        // Without a server nothing is registered, and close checks the same way before
        // unregistering.
        if (srv() != null)
            srv().openObjects.put(id, c);
    }

    @Override
    public void connectParts(Flow flow) throws Exception
    {
        // A nested flow is passed itself, so it wires its own members against itself recursively;
        // every other compound is wired against this flow.
        for (FlowComponent c : components.values())
            if (c instanceof Compound)
                ((Compound) c).connectParts(c instanceof Flow ? (Flow) c : this);
    }

    /**
     * The deployed component of the id: one of this flow, of a flow around it, or another open on
     * this node.
     */
    public FlowComponent getComponent(UUID id)
    {
        // The nearest flow wins: an id in this flow beats the same id in an enclosing flow, and
        // the server's open objects come last.
        for (Flow f = this; f != null; f = f.getFlow()) {
            FlowComponent c = f.components.get(id);
            if (c != null)
                return c;
        }
        return srv() == null ? null : srv().getOpenObject(id);
    }

    public Publisher getPublisher(UUID id)
    {
        FlowComponent c = getComponent(id);
        // The message tells a missing id from a component of the wrong kind.
        if (!(c instanceof Publisher))
            throw new IllegalArgumentException(getMetaFullName() + ": " + (c == null ? id + " is not deployed"
                    : c + " publishes nothing"));
        return (Publisher) c;
    }

    public Subscriber getSubscriber(UUID id)
    {
        FlowComponent c = getComponent(id);
        if (!(c instanceof Subscriber))
            throw new IllegalArgumentException(getMetaFullName() + ": " + (c == null ? id + " is not deployed"
                    : c + " subscribes to nothing"));
        return (Subscriber) c;
    }

    /**
     * The node side of the app manager that runs this application here; null for a flow run
     * outside the app manager.
     */
    public NodeManager getNodeManager()
    {
        return nodeManager;
    }

    public void setNodeManager(NodeManager nodeManager)
    {
        this.nodeManager = nodeManager;
    }

    public CheckpointProgressMonitor getCheckpointProgressMonitor()
    {
        return checkpointProgressMonitor;
    }

    public void setCheckpointProgressMonitor(CheckpointProgressMonitor checkpointProgressMonitor)
    {
        this.checkpointProgressMonitor = checkpointProgressMonitor;
    }

    /**
     * Whether the application takes checkpoints, that is has a recovery period.
     */
    public boolean isRecoveryEnabled()
    {
        // A period of zero or less means no checkpoints.
        return flowInfo.getRecoveryPeriod() > 0;
    }

    public List<FlowComponent> getDeployedObjects()
    {
        // A read-only snapshot that later changes to the flow do not reach.
        return Collections.unmodifiableList(new ArrayList<FlowComponent>(components.values()));
    }

    /**
     * This flow and every flow within it.
     */
    public List<Flow> getAllFlows()
    {
        // Depth first, each flow listed before the flows within it.
        List<Flow> all = new ArrayList<Flow>();
        all.add(this);
        for (FlowComponent c : components.values())
            if (c instanceof Flow)
                all.addAll(((Flow) c).getAllFlows());
        return all;
    }

    /**
     * The streams this flow deploys, by the id of their meta object.
     */
    public Map<UUID, Stream> getUsedStreams()
    {
        // Only this flow's own streams; streams of nested flows are not included.
        Map<UUID, Stream> streams = new LinkedHashMap<UUID, Stream>();
        for (Map.Entry<UUID, FlowComponent> e : components.entrySet())
            if (e.getValue() instanceof Stream)
                streams.put(e.getKey(), (Stream) e.getValue());
        return streams;
    }

    private List<MetaInfo.MetaObject> visibleObjects()
    {
        List<MetaInfo.MetaObject> all = new ArrayList<MetaInfo.MetaObject>();
        // This flow's meta objects first, then each enclosing flow's, nearest first.
        for (Flow f = this; f != null; f = f.getFlow())
            all.addAll(f.metaObjects.values());
        return all;
    }

    private UUID streamUsedBy(MetaInfo.MetaObject component)
    {
        // The first visible stream whose reverse dependencies list the component's id; null when
        // none does.
        for (MetaInfo.MetaObject obj : visibleObjects())
            if (obj instanceof MetaInfo.Stream && obj.getReverseIndexObjectDependencies().contains(component.getUuid()))
                return obj.getUuid();
        return null;
    }

    /**
     * The stream a source writes to: the stream of the flow that names the source among its users.
     */
    public UUID getOutputStreamOf(MetaInfo.Source source)
    {
        return streamUsedBy(source);
    }

    /**
     * The stream a target reads: the stream of the flow that names the target among its users.
     */
    public UUID getInputStreamOf(MetaInfo.Target target)
    {
        return streamUsedBy(target);
    }

    /**
     * The number of components of the application that publish to the object.
     */
    int countInputs(MetaInfo.MetaObject obj)
    {
        // Routers and targets count one input and open processors one per data source; a stream
        // counts the sources writing to it, the open processors naming it as output and each
        // router rule aimed at it, over this flow and the flows within it. E.g. two sources and
        // one rule into a stream give 3; other kinds give 0.
        switch (obj.getType()) {
        case ROUTER:
        case TARGET:
            return 1;
        case OPENPROCESSOR:
            return ((MetaInfo.OpenProcessor) obj).dataSources.size();
        case STREAM:
            int n = 0;
            for (MetaInfo.MetaObject o : allObjects()) {
                if (o instanceof MetaInfo.Source && obj.getUuid().equals(streamUsedBy(o)))
                    n++;
                else if (o instanceof MetaInfo.OpenProcessor && obj.getUuid().equals(((MetaInfo.OpenProcessor) o).outputStream))
                    n++;
                else if (o instanceof MetaInfo.Router)
                    for (MetaInfo.Router.ForwardingRule r : ((MetaInfo.Router) o).forwardingRules)
                        if (obj.getUuid().equals(r.getOutStream()))
                            n++;
            }
            return n;
        default:
            return 0;
        }
    }

    private List<MetaInfo.MetaObject> allObjects()
    {
        // This flow's meta objects, then those of each nested flow recursively.
        List<MetaInfo.MetaObject> all = new ArrayList<MetaInfo.MetaObject>(metaObjects.values());
        for (FlowComponent c : components.values())
            if (c instanceof Flow)
                all.addAll(((Flow) c).allObjects());
        return all;
    }

    /**
     * Starts every component but the sources, so that all are ready before data comes.
     */
    public void start() throws Exception
    {
        // Nested flows recurse under the same rule, so no source anywhere starts here.
        for (FlowComponent c : components.values()) {
            if (c instanceof Flow)
                ((Flow) c).start();
            else if (c instanceof Restartable && !(c instanceof Source))
                ((Restartable) c).start();
        }
    }

    public void startSources() throws Exception
    {
        for (FlowComponent c : components.values()) {
            if (c instanceof Flow)
                ((Flow) c).startSources();
            else if (c instanceof Source)
                ((Source) c).start();
        }
    }

    /**
     * Stops the sources first and then the rest.
     */
    public void stop() throws Exception
    {
        // Every source, nested ones included, stops before any other component does.
        for (FlowComponent c : components.values()) {
            if (c instanceof Flow)
                ((Flow) c).stopSources();
            else if (c instanceof Source)
                ((Source) c).stop();
        }
        // Second pass stops the remaining restartable components, and nested flows run their full
        // stop.
        for (FlowComponent c : components.values()) {
            if (c instanceof Flow)
                ((Flow) c).stop();
            else if (c instanceof Restartable)
                ((Restartable) c).stop();
        }
    }

    private void stopSources() throws Exception
    {
        for (FlowComponent c : components.values()) {
            if (c instanceof Flow)
                ((Flow) c).stopSources();
            else if (c instanceof Source)
                ((Source) c).stop();
        }
    }

    /**
     * Stops and closes every component and takes them, and this flow, off the server.
     */
    @Override
    public void close() throws Exception
    {
        // Every step runs even after a failure; the first failure is kept and rethrown at the end,
        // and close failures are also logged.
        Exception first = null;
        try {
            stop();
        } catch (Exception e) {
            first = e;
        }
        if (exceptionStore != null) {
            BaseServer.unsubscribe(srv().getExceptionStream(), exceptionLink);
            try {
                exceptionStore.close();
            } catch (Exception e) {
                logger.warn("Closing " + exceptionStore + " failed", e);
                if (first == null)
                    first = e;
            }
            // Two-argument remove drops the entry only while it still maps to this store, so
            // another object under the same id stays.
            srv().openObjects.remove(exceptionStore.getMetaID(), exceptionStore);
        }
        List<UUID> ids = new ArrayList<UUID>(components.keySet());
        // Reverse build order closes sources first and streams last.
        Collections.reverse(ids);
        for (UUID id : ids) {
            try {
                components.get(id).close();
            } catch (Exception e) {
                logger.warn("Closing " + components.get(id) + " failed", e);
                if (first == null)
                    first = e;
            }
            if (srv() != null)
                srv().openObjects.remove(id, components.get(id));
        }
        // After this, getComponent and getDeployedObjects see no members of this flow.
        components.clear();
        if (srv() != null)
            srv().openObjects.remove(getMetaID(), this);
        if (first != null)
            throw first;
    }
}
