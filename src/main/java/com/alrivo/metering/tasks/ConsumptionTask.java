/*
 * Periodically collects consumption snapshots from trackers on one application's deployed
 * components and records them in the metering database. Trackers are reset only after a successful
 * record. The constructor decides once whether the task is disabled, by configuration or because
 * the app is a system app, and a disabled task never initializes, schedules or runs. Scheduled
 * runs and the final run inside stop share a lock, so they never overlap.
 */
package com.alrivo.metering.tasks;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.Constants;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.metering.trackers.ComponentTracker;
import com.alrivo.metering.trackers.OPasSourceTracker;
import com.alrivo.metering.trackers.OPasTargetTracker;
import com.alrivo.metering.trackers.PersistentStreamTracker;
import com.alrivo.metering.trackers.SourceTracker;
import com.alrivo.metering.trackers.TargetTracker;
import com.alrivo.metering.trackers.WactionStoreTracker;
import com.alrivo.persistence.WactionStore;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.components.Flow;
import com.alrivo.runtime.components.FlowComponent;
import com.alrivo.runtime.components.MultiComponent;
import com.alrivo.runtime.components.Source;
import com.alrivo.runtime.components.Stream;
import com.alrivo.runtime.components.Target;
import com.alrivo.runtime.components.openprocessor.OpenProcessor;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.utility.DeployUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConsumptionTask extends AbstractTask
{
	private static final Logger logger = LogManager.getLogger(ConsumptionTask.class);

	/**
	 * Filled during construction and then read by each run.
	 */
	private final List<ComponentTracker> componentTrackers;
	private final boolean disabled;
	private final Lock runLock;

	public ConsumptionTask(Flow app)
	{
		this.componentTrackers = new ArrayList<ComponentTracker>();
		// When true the constructor returns before initialize, so taskName and schedule stay unset
		// and start, stop and run all check this flag first.
		this.disabled = (Configs.isMeteringDisabled() || DeployUtility.isSystemApp(app.getMetaFullName()));
		this.runLock = new ReentrantLock();

		if (this.disabled)
		{
			return;
		}

		String taskName = "ConsumptionMeteringTask-" + app.getMetaFullName();
		super.initialize(taskName, Constants.Schedule_ConsumptionCycle);
		registerConsumptionTrackers(app);
	}

	private void registerConsumptionTrackers(Flow app)
	{
		long currentTime = System.currentTimeMillis();
		logger.debug("Registering consumption trackers for application: {}", app.getMetaFullName());

		// Begins with the deployed objects and appends the members of each MultiComponent,
		// expanding one level of nesting.
		List<FlowComponent> candidates = new ArrayList<FlowComponent>(app.getDeployedObjects());
		for (FlowComponent comp : app.getDeployedObjects())
		{
			if (comp instanceof MultiComponent)
			{
				MultiComponent multi = (MultiComponent)comp;
				candidates.addAll(multi.getComponents());
			}
		}

		List<FlowComponent> processed = new ArrayList<FlowComponent>();
		for (FlowComponent comp : candidates)
		{
			// A component listed both directly and inside a MultiComponent is handled only once.
			if (processed.contains(comp))
			{
				continue;
			}

			processed.add(comp);
			// An exception for one component is logged and skipped, so the rest still get
			// trackers.
			try
			{
				ComponentTracker tracker = registerComponentTracker(comp);
				if (tracker != null)
				{
					logger.debug("Registering consumption tracker for component: {}", comp.getMetaFullName());
				}
			}
			catch (Exception ex)
			{
				logger.error("Registering consumption tracker for component: {} failed.",
							 comp.getMetaFullName(),
							 ex);
			}
		}

		logger.debug("Registering consumption trackers for application: {}, took: {} ms",
				 	 app.getMetaFullName(),
					 (System.currentTimeMillis() - currentTime));
	}

	private ComponentTracker registerComponentTracker(FlowComponent component)
	{
		ComponentTracker tracker = null;

		try
		{
			// In the SMS product only sources, targets and open processors flagged as initial
			// loaders are tracked; a loader gets an OPasSourceTracker and an OPasTargetTracker,
			// and only the second is returned.
			if (Configs.isSmsProduct())
			{
				if (component instanceof Source)
				{
					Source source = (Source)component;
					tracker = new SourceTracker(source);

					this.componentTrackers.add(tracker);
				}
				else if (component instanceof Target)
				{
					Target target = (Target)component;
					tracker = new TargetTracker(target);

					this.componentTrackers.add(tracker);
				}
				else if (component instanceof OpenProcessor)
				{
					OpenProcessor op = (OpenProcessor)component;
					if (op.isSmsInitialLoader())
					{
						tracker = new OPasSourceTracker(op);
						this.componentTrackers.add(tracker);
						tracker = new OPasTargetTracker(op);
						this.componentTrackers.add(tracker);
					}
				}
			}
			else
			{
				// Outside SMS, a stream gets a tracker only when its meta info has a pset, and a
				// WactionStore only when its properties lack a JDBC_DRIVER entry.
				if (component instanceof Source)
				{
					Source source = (Source)component;
					tracker = new SourceTracker(source);

					this.componentTrackers.add(tracker);
				}
				else if (component instanceof Target)
				{
					Target target = (Target)component;
					tracker = new TargetTracker(target);

					this.componentTrackers.add(tracker);
				}
				else if (component instanceof Stream)
				{
					Stream stream = (Stream)component;
					MetaInfo.Stream streamInfo = stream.getMetaInfo();
					if (streamInfo.pset != null)
					{
						tracker = new PersistentStreamTracker(stream);
					}
				}
				else if (component instanceof WactionStore)
				{
					WactionStore store = (WactionStore)component;
					MetaInfo.WActionStore storeInfo = (MetaInfo.WActionStore)store.getMetaInfo();
					if (storeInfo.getProperties().get("JDBC_DRIVER") == null)
					{
						tracker = new WactionStoreTracker(store);
					}
				}
			}
		}
		catch (MeteringException ex)
		{
			logger.error("Registering consumption tracker for component: {} failed.",
						 component.getMetaFullName(),
						 ex);
		}

		// Null when no case matched or when a tracker constructor threw a MeteringException, which
		// is logged here rather than passed on.
		return tracker;
	}

	@Override
	public void start()
	{
		if (!this.disabled && !super.running())
		{
			super.start(0L);
		}
	}

	@Override
	public void stop()
	{
		if (!this.disabled && super.running())
		{
			// One last reading before the scheduler shuts down, so consumption gathered since the
			// last scheduled run is still recorded.
			run();
			super.stop(100L);
		}
	}

	@Override
	public void run()
	{
		if (this.disabled)
		{
			return;
		}

		// tryLock makes an overlapping call return at once instead of waiting, so that call
		// records nothing.
		if (this.runLock.tryLock())
		{
			try
			{
				runImpl();
			}
			finally
			{
				this.runLock.unlock();
			}
		}
	}

	private void runImpl()
	{
		try
		{
			String savedName = Thread.currentThread().getName();
			Thread.currentThread().setName(this.taskName);

			long currentTime = System.currentTimeMillis();
			logger.debug("Task: {}, started at: {}", this.taskName, currentTime);

			List<ConsumptionSnapshot> consumptions = new ArrayList<ConsumptionSnapshot>();
			List<ComponentTracker> consumpTrackers = new ArrayList<ComponentTracker>();
			for (ComponentTracker tracker : this.componentTrackers)
			{
				// A tracker returning null has nothing to report and is left out of both lists, so
				// it is neither recorded nor reset.
				ConsumptionSnapshot consumption = tracker.getConsumption();
				if (consumption != null)
				{
					consumptions.add(consumption);
					consumpTrackers.add(tracker);
				}
			}

			if (consumptions.size() > 0)
			{
				Boolean recorded;
				// On a client member the record runs on any cluster member through the distributed
				// executor; otherwise the local MeteringDb records it directly.
				if (HazelcastSingleton.isClientMember())
				{
					recorded = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new MeteringDb.RemoteRecordConsumptions(consumptions));
				}
				else
				{
					recorded = MeteringDb.get().recordConsumptions(consumptions);
				}
				// A null or false result leaves tracker counts in place, so the same consumption
				// is offered again on the next run.
				if (recorded != null && recorded)
				{
					for (ComponentTracker tracker : consumpTrackers)
					{
						tracker.reset();
					}
				}
			}

			logger.debug("Task: {}, took: {} ms", this.taskName, (System.currentTimeMillis() - currentTime));
			Thread.currentThread().setName(savedName);
		}
		catch (Exception ex)
		{
			// Catching here keeps later runs coming, because under scheduleAtFixedRate an
			// exception escaping run cancels further executions.
			logger.error("Task: {}, failed.", this.taskName, ex);
		}
	}
}
