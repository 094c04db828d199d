/*
 * Routes each incoming event to output channels, one per forwarding rule. A generated predicate
 * processor, loaded from bytecode in the metadata, evaluates every rule's expression against the
 * event. The constructor builds the channels, connectParts resolves the input publisher and each
 * rule's subscriber, and start then wires the subscriptions, so the calls must come in that order.
 * Atomic input and output counters and the latest-activity time are updated by receive and read by
 * the monitoring method, which turns them into per-period deltas and rates.
 */
package com.alrivo.runtime.components;

import com.alrivo.classloading.WALoader;
import com.alrivo.proc.events.commands.TaldadexCommandEvent;
import com.alrivo.runtime.BaseServer;
import com.alrivo.runtime.StreamEventFactory;
import com.alrivo.runtime.StreamExprProcessor;
import com.alrivo.runtime.channels.Channel;
import com.alrivo.runtime.containers.IBatch;
import com.alrivo.runtime.containers.ITaskEvent;
import com.alrivo.runtime.containers.WAEvent;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.monitor.MonitorEvent;
import com.alrivo.runtime.monitor.MonitorEventsCollection;
import com.alrivo.uuid.UUID;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Router extends FlowComponent implements PubSub, Restartable,
    Compound
{

  private static final Logger logger = LogManager.getLogger(Router.class);

  private final MetaInfo.Router routerInfo;
  private Publisher dataSource;
  private final OutputChannel[] outChannels;
  private final StreamExprProcessor streamExprProcessor;
  public String uiConfig;
  
  private volatile boolean running = false;
  /**
   * Grows by the size of each data batch received; command events are not counted.
   */
  private AtomicLong inputTotal = new AtomicLong();
  /**
   * Grows once per publish, so an event matched by two rules adds two.
   */
  private AtomicLong outputTotal = new AtomicLong();

  /**
   * Totals from the previous monitoring call; these are null until the first call and are used to
   * turn running totals into per-period deltas and rates.
   */
  private Long prevInputTotal = null;
  private Long prevOutputTotal = null;
  /**
   * Wall-clock millis of the last data batch processed, or null before any batch.
   */
  private Long latestActivity = null;

  public Router(MetaInfo.Router routerInfo, BaseServer srv) throws Exception
  {
    super(srv, routerInfo);
    this.routerInfo = routerInfo;

    // The predicate class is loaded through a CQLoader layered on the WA class loader; with no
    // class there is no processor, results stay null, and then every rule must lack an expression.
    ClassLoader cl = WALoader.get();
    assert cl != null;
    CQLoader classLoader = new CQLoader(cl);
    Class<?> exprProcessorClass = classLoader
        .loadByteCode(routerInfo.streamExprProcessor);
    this.streamExprProcessor = exprProcessorClass == null ? null
        : (StreamExprProcessor) exprProcessorClass.newInstance();

    Iterator<MetaInfo.Router.ForwardingRule> rit = routerInfo.forwardingRules
        .iterator();
    // There is one channel per forwarding rule, in the rule collection's iteration order;
    // connectParts walks the rules in the same order, so index i pairs channel i with rule i.
    this.outChannels = new OutputChannel[routerInfo.forwardingRules.size()];

    int rIndex = 0;
    while (rit.hasNext()) {
      MetaInfo.Router.ForwardingRule ruleMeta = rit.next();
      OutputChannel tempChannel = new OutputChannel();
      tempChannel.output = srv.createSimpleChannel();
      tempChannel.forwardingExpr = ruleMeta.getForwardingExpr();

      this.outChannels[rIndex] = tempChannel;
      rIndex++;
    }

  }

  /**
   * Only the first rule's output is exposed, so at least one forwarding rule is required.
   */
  @Override
  public Channel getChannel()
  {
    // currently getting the firstChannel
    return outChannels[0].output;
  }

  /**
   * Unsubscribes first through stop, then closes every output channel.
   */
  @Override
  public void close() throws Exception
  {
    stop();
    for (OutputChannel c : outChannels)
      c.output.close();
  }

  /**
   * Reports running totals plus the change since the previous call; for example, inputs of 100
   * then 250 give EVENTS_PER_TIMEPERIOD 150, while the first call reports the whole total.
   */
  @Override
  public void addSpecificMonitorEvents(MonitorEventsCollection monEvs)
  {
    Long it = inputTotal.get();
    Long ot = outputTotal.get();
    monEvs.getTimeStamp();
    monEvs.add(MonitorEvent.Type.INPUT, it);
    monEvs.add(MonitorEvent.Type.EVENTS_PER_TIMEPERIOD,
        Long.valueOf(prevInputTotal == null ? it.longValue() : it - prevInputTotal));
    // Rates need a previous timestamp kept by the superclass; a missing previous total is taken as
    // zero.
    if (prevTimeStamp != null) {
      Float ir = (prevInputTotal == null ? monEvs.getRate(it, Long.valueOf(0))
          : monEvs.getRate(it, prevInputTotal));
      monEvs.add(MonitorEvent.Type.INPUT_RATE, ir);
      monEvs.add(MonitorEvent.Type.RATE, ir);

      Float or = (prevOutputTotal == null
          ? monEvs.getRate(ot, Long.valueOf(0))
          : monEvs.getRate(ot, prevOutputTotal));
      monEvs.add(MonitorEvent.Type.OUTPUT_RATE, or);
    }

    monEvs.add(MonitorEvent.Type.OUTPUT, ot);

    if (latestActivity != null)
      monEvs.add(MonitorEvent.Type.LATEST_ACTIVITY, latestActivity);

    // Saved last so that the next call measures against this snapshot.
    prevInputTotal = it;
    prevOutputTotal = ot;
  }

  /**
   * Synchronized so that one batch is routed at a time, which keeps the shared processor row and
   * the counters consistent.
   */
  @Override
  public synchronized void receive(int linkID, ITaskEvent taskEvent)
      throws Exception
  {
    setProcessThread();
    // Command events act on the router itself and are neither counted nor routed.
    if (taskEvent instanceof TaldadexCommandEvent) {
      ((TaldadexCommandEvent) taskEvent).performCommand(this);
      return;
    }

    // inputTotal grows by the batch size before routing, including events that no rule matches.
    IBatch<WAEvent> waEventIBatch = taskEvent.batch();
    int batchSize = taskEvent.batch().size();
    inputTotal.addAndGet(batchSize);

    for (WAEvent event : waEventIBatch) {
      Object[] results = null;
      // The processor evaluates all rule predicates for the current row at once; results[i] holds
      // rule i's Boolean and is read only for channels that have an expression.
      if (streamExprProcessor != null) {
        streamExprProcessor.setRow(event);
        results = streamExprProcessor.processRouterPredicates();
      }

      // Channels are checked in rule order, and routeFlag becomes true only when a predicate
      // channel matches. A catch-all channel (null expression) therefore gets the event only if no
      // earlier predicate channel took it, while several predicate channels can all receive the
      // same event.
      boolean routeFlag = false;
      for (int index = 0; index < outChannels.length; index++) {
        OutputChannel channel = outChannels[index];
        if (channel.forwardingExpr == null) {
          if(!routeFlag) { // route to catch all stream || lower streams
            ITaskEvent newEv;
            // A single-event batch is forwarded as is; otherwise each event gets its own stream
            // event carrying its data, position and LeeEntry.
            if (batchSize == 1) {
              newEv = taskEvent;
            } else {
              newEv = StreamEventFactory.createStreamEvent(event.data,event.position);
              ((WAEvent)(newEv.batch().first())).setLeeEntry(((WAEvent)event).getLeeEntry());
            }
            channel.output.publish(newEv);
            outputTotal.incrementAndGet();
          }
        } else {
          // Assumes the entry is a Boolean; a null entry would fail on unboxing.
          boolean res = ((Boolean) results[index]);
          if (res == true) {
            ITaskEvent newEv;
            if (batchSize == 1) {
              newEv = taskEvent;
            } else {
              newEv = StreamEventFactory.createStreamEvent(event.data,event.position);
              ((WAEvent)newEv.batch().first()).setLeeEntry(((WAEvent)event).getLeeEntry());
            }
            channel.output.publish(newEv);
            outputTotal.incrementAndGet();
            routeFlag = true; // mark the event as routed
          }
        }
      }
    }
    // Stamped after the whole batch, so an empty batch still updates the activity time.
    latestActivity = Long.valueOf(System.currentTimeMillis());
  }

  /**
   * Must run before start; it resolves the input publisher and, pairing rules with channels by
   * position, each output stream's subscriber and ID.
   */
  @Override
  public void connectParts(Flow flow) throws Exception
  {
    dataSource = flow.getPublisher(routerInfo.inStream);
    Iterator<MetaInfo.Router.ForwardingRule> it = routerInfo.forwardingRules
        .iterator();

    for (OutputChannel channel : outChannels) {
      MetaInfo.Router.ForwardingRule rule = it.next();
      channel.outStreamID = rule.getOutStream();
      channel.dataSink = flow.getSubscriber(rule.getOutStream());
    }
  }

  /**
   * Repeated calls do nothing; this subscribes the router to its input with link ID -1 and each
   * rule's sink to that rule's output channel.
   */
  @Override
  public void start() throws Exception
  {
    if (running)
      return;

    running = true;

    // Notify concerned components that they can now start receiving events.
    BaseServer.subscribe(dataSource, new Link(this, -1));
    for (OutputChannel channel : outChannels)
      BaseServer.subscribe(channel.output, new Link(channel.dataSink));
  }

  /**
   * Undoes the subscriptions made by start and clears the processing thread set in receive.
   */
  @Override
  public void stop() throws Exception
  {
    if (!running)
      return;

    running = false;

    // Notify concerned components that they should stop receiving events.
    BaseServer.unsubscribe(dataSource, this);
    for (OutputChannel channel : outChannels)
      BaseServer.unsubscribe(channel.output, new Link(channel.dataSink));
    
    resetProcessThread();
  }

  @Override
  public boolean isRunning()
  {
    return running;
  }

  /**
   * Broadcasts to every output channel without evaluating any predicate.
   */
  @Override
  public void publish(ITaskEvent event) throws Exception
  {
    /* currently implementing as it is not specific to another channel */
    for (OutputChannel channel : outChannels)
      channel.output.publish(event);
  }

  /**
   * Per-rule routing state: the expression (null for a catch-all), the channel events are
   * published on, and the sink and stream ID filled in by connectParts.
   */
  static class OutputChannel
  {
    Subscriber dataSink;
    String forwardingExpr;
    Channel output;
    UUID outStreamID;
  }

}
