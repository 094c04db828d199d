/*
 * Cluster-wide periodic task. Each run records consumption from the internal cluster trackers,
 * then records usage and adds metering cycles for the run's start time. It is disabled only by
 * configuration. As with the consumption task, stop makes a final run first, and a lock keeps runs
 * from overlapping.
 */
package com.alrivo.metering.tasks;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.Constants;
import com.alrivo.metering.persistence.MeteringDb;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.metering.trackers.ApacheKafkaTracker;
import com.alrivo.metering.trackers.ClusterTracker;
import com.alrivo.metering.trackers.ElasticSearchTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeteringTask extends AbstractTask
{
	private static final Logger logger = LogManager.getLogger(MeteringTask.class);

	private final List<ClusterTracker> clusterTrackers;
	private final boolean disabled;
	private final Lock runLock;

	public MeteringTask()
	{
		this.clusterTrackers = new ArrayList<ClusterTracker>();
		this.disabled = Configs.isMeteringDisabled();
		this.runLock = new ReentrantLock();

		if (this.disabled)
		{
			return;
		}

		String taskName = "UsageMeteringTask-" + HazelcastSingleton.getClusterName();
		super.initialize(taskName, Constants.Schedule_MeteringCycle);
		registerClusterTrackers();
	}

	private void registerClusterTrackers()
	{
		// Elasticsearch and Kafka trackers are registered only outside the SMS product; in SMS the
		// list stays empty, so runs only record usage and add cycles.
		if (!Configs.isSmsProduct())
		{
			logger.debug("Registering consumption trackers for Internal ApacheKafka and Elasticsearch clusters.");
			this.clusterTrackers.add(new ElasticSearchTracker());
			this.clusterTrackers.add(new ApacheKafkaTracker());
		}
	}

	@Override
	public void start()
	{
		if (!this.disabled && !super.running())
		{
			// Cycles are added for the current time before scheduling, and the first run then
			// waits 5000 ms past the next metering slot.
			MeteringDb.get().addCycles(System.currentTimeMillis());
			super.start(5000L);
		}
	}

	@Override
	public void stop()
	{
		if (!this.disabled && super.running())
		{
			run();
			super.stop(1000L);
		}
	}

	@Override
	public void run()
	{
		if (this.disabled)
		{
			return;
		}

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
			MeteringDb meteringDb = MeteringDb.get();

			String savedName = Thread.currentThread().getName();
			Thread.currentThread().setName(this.taskName);

			long currentTime = System.currentTimeMillis();
			logger.debug("Task: {}, started at: {}", this.taskName, currentTime);

			List<ConsumptionSnapshot> consumptions;
			// Consumption is recorded first, then usage and cycles, all using the single timestamp
			// taken at the start of the run.
			for (ClusterTracker tracker : this.clusterTrackers)
			{
				consumptions = tracker.getConsumptions();
				meteringDb.recordConsumptions(consumptions);
			}

			meteringDb.recordUsage(currentTime);
			meteringDb.addCycles(currentTime);

			logger.debug("Task: {}, took: {} ms", this.taskName, (System.currentTimeMillis() - currentTime));
			Thread.currentThread().setName(savedName);
		}
		catch (Exception ex)
		{
			// Swallowing the failure keeps the fixed-rate schedule running.
			logger.error("Task: {}, failed.", this.taskName, ex);
		}
	}
}
