/*
 * Stores and computes metering data through JPA: component registration, consumption snapshots and
 * checkpoints, billing and metering cycles, rate configuration, and per-cycle usage with credit
 * drawdown. One process-wide instance, built on the first get(), owns the data store. Its
 * constructor checks the schema and applies startup rates before the instance is used, and it
 * exits the JVM if either step fails. Each public operation opens its own EntityManager and
 * transaction, runs private helpers that share that context, and retries the whole unit up to
 * three times with a 500 ms pause. The Remote* classes wrap operations as RemoteCall tasks, and
 * their call() runs the operation on the singleton of the node that executes them. recordUsage
 * does work only after addCycles has created a metering cycle, and it folds in whatever snapshots
 * recordConsumptions has stored.
 */
package com.alrivo.metering.persistence;

import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.core.Member;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.license.LicenseManager.ProductTier;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.metering.api.dto.AdapterRateReqDto;
import com.alrivo.metering.api.dto.SmsRateReqDto;
import com.alrivo.metering.common.Configs;
import com.alrivo.metering.common.Constants;
import com.alrivo.metering.common.EnumTypes.AdapterTier;
import com.alrivo.metering.common.EnumTypes.AppType;
import com.alrivo.metering.common.EnumTypes.ConsumptionUnit;
import com.alrivo.metering.common.EnumTypes.ItemType;
import com.alrivo.metering.common.MeteringException;
import com.alrivo.metering.persistence.dao.Adapter;
import com.alrivo.metering.persistence.dao.AdapterRate;
import com.alrivo.metering.persistence.dao.Application;
import com.alrivo.metering.persistence.dao.BillingCycle;
import com.alrivo.metering.persistence.dao.BillingTier;
import com.alrivo.metering.persistence.dao.Component;
import com.alrivo.metering.persistence.dao.ConsumptionChkpt;
import com.alrivo.metering.persistence.dao.ConsumptionCumulative;
import com.alrivo.metering.persistence.dao.ConsumptionIncremental;
import com.alrivo.metering.persistence.dao.ConsumptionSnapshot;
import com.alrivo.metering.persistence.dao.CreditAllocation;
import com.alrivo.metering.persistence.dao.CreditConsumption;
import com.alrivo.metering.persistence.dao.CreditUsage;
import com.alrivo.metering.persistence.dao.CycleRate;
import com.alrivo.metering.persistence.dao.MeteringCycle;
import com.alrivo.metering.persistence.dao.PropertyValue;
import com.alrivo.metering.persistence.dao.SmsRate;
import com.alrivo.metering.persistence.dao.UsageCumulative;
import com.alrivo.metering.persistence.dao.UsageIncremental;
import com.alrivo.metering.persistence.dao.UsageSummary;
import com.alrivo.recovery.ComponentCheckpoint;
import com.alrivo.recovery.ImmutableStemma;
import com.alrivo.recovery.SourcePosition;
import com.alrivo.recovery.Stemma;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo.MetaObject;
import com.alrivo.runtime.meta.MetaInfo.Source;
import com.alrivo.runtime.meta.MetaInfo.Target;
import com.alrivo.runtime.segmentation.FeatureState;
import com.alrivo.runtime.segmentation.SegmentationHelper;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;
import javax.persistence.LockModeType;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MeteringDb {
	private static final Logger logger = LogManager.getLogger(MeteringDb.class);

	/**
	 * Source of EntityManagers, set once in the constructor and shared by every operation; each
	 * operation treats the manager it gets as its own and closes it in its finally block.
	 */
	private MeteringDataStore meteringDataStore;

	/**
	 * Holder idiom: the JVM initializes this nested class, and so builds the instance, on the
	 * first get() call, and class initialization makes that happen once even with concurrent
	 * callers.
	 */
	private static class SingletonHolder {
		private static final MeteringDb instance = new MeteringDb();
	}

	public static MeteringDb get() {
		return SingletonHolder.instance;
	}

	/**
	 * Construction is all-or-nothing. A data store that cannot be obtained, a schema that fails
	 * validation, or a startup rate that cannot be applied each end the JVM with status 1 rather
	 * than leaving a half-ready singleton.
	 */
	private MeteringDb() {
		try {
			meteringDataStore = MeteringDataStore.get();
		} catch (Exception e) {
			Server.printf("Failed to connect with metering data store. Shutting down the Server.");
			System.exit(1);
		}
		try {
			validateSchema();
			
			// Startup rates come from system properties only outside SaaS: the SMS product reads
			// one SMS rate, other products read a JSON array of adapter rates. fromApi is false,
			// so they are written only while no rate is configured yet and never overwrite rates
			// set through the API.
			if (!Configs.isSaasDeployment()) {
				if (Configs.isSmsProduct()) {
					String propSmsRate = System.getProperty("taldadex.cluster.sms.rate");
					if (!isNullOrEmpty(propSmsRate)) {
						processSmsRateReq(propSmsRate, false);	
					}
				} else {
					String propAdapterRates = System.getProperty("taldadex.cluster.adapter.rates");
					if (!isNullOrEmpty(propAdapterRates)) {
						processAdapterRateReqs(propAdapterRates, false);
					}
				}
			}
		} catch (Exception e) {
			Server.printf(e.getMessage() + " Shutting down the Server.");
			System.exit(1);
		}
	}

	public EntityManager getEntityManager() {
		return meteringDataStore.getEntityManager();
	}

	/**
	 * Reads the single row of the signature table with a native query and accepts the schema only
	 * when it holds the expected marker string.
	 */
	private void validateSchema() {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		// Retry loop, repeated in the same form by the public operations. Failures on attempts 1
		// and 2 roll back, log, sleep 500 ms and loop with a fresh manager; the third failure is
		// rethrown. An interrupt during the pause stops retrying and rethrows the original
		// failure.
		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				String query = "SELECT signature FROM signature";
				Query qry = ctx.createNativeQuery(query);
				String result = (String) qry.getSingleResult();
				// Only an exact match passes; a null or different value falls through to the error
				// below.
				if (result != null && result.equals("~Streaming Integration and Intelligence~")) {
					txn.commit();
					return;
				}
				logger.error("Invalid signature: {}", result == null ? "." : result);
				throw new MeteringException("Metering schema is not properly initialized. "
						+ "Please make sure DefineMeteringReposXxx.sql script is executed.");
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Validate metering schema, attempt {}/{} failed",
						retryCount, 3);
				// On the final attempt a MeteringException (bad signature) propagates unchanged,
				// while any other error, such as a missing table, is logged and replaced by a
				// generic MeteringException.
				if (retryCount >= 3) {
					if (e instanceof MeteringException) 
						throw e;
					logger.error("Metering schema is not properly initialized.", e);
					throw new MeteringException("Metering schema is not properly initialized.");
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				// Runs on success and failure alike, so the manager is cleared and closed before
				// the next attempt opens another one, and returned entities are detached.
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Loads one entity by primary key in a short transaction and returns null when no row matches,
	 * as find does. The result is detached by the clear and close in finally, so later changes to
	 * it are not stored unless it is passed to saveObject.
	 */
	public <T> T findObject(Class<T> type, Object pk) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				T obj = ctx.find(type, pk);

				txn.commit();
				return obj;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Find object, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Object with type: {}, primary key: {} not found.", 
							type.getSimpleName(), pk == null ? "." : pk.toString(), e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Inserts obj. If the insert or its commit fails with a PersistenceException and overwrite is
	 * true, it rolls back and merges obj in a second transaction on the same manager, which makes
	 * the call an upsert. With overwrite false the failure reaches the outer retry handler, so a
	 * duplicate key is tried three times before it is rethrown.
	 */
	public <T> T saveObject(T obj, boolean overwrite) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				try {
					ctx.persist(obj);
					txn.commit();
				} catch (PersistenceException e) {
					if (!overwrite) throw e;
					if (txn != null && txn.isActive()) {
						try {
							txn.rollback();
						} catch (Exception ex) {
							// ignore
						}
					}

					// A new transaction is needed because the first one was rolled back; obj is
					// replaced by the copy merge returns, and that copy is what the caller gets.
					txn = ctx.getTransaction();
					txn.begin();

					obj = ctx.merge(obj);
					txn.commit();
				}

				return obj;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Save object, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Object: {} could not be saved.", 
							obj == null ? "." : obj.toString(), e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Runs a JPQL select with named parameters in its own retried transaction; params may be null.
	 */
	public List<?> runQuery(String query, Map<String, Object> params) {
		return runQuery(query, params, false);
	}

	/**
	 * Like runQuery, for queries that select several expressions; each row comes back as an
	 * Object[] in select order.
	 */
	public List<?> runGroupQuery(String query, Map<String, Object> params) {
		return runQuery(query, params, true);
	}

	/**
	 * Dispatch point behind the two public query methods; the group flag only picks the helper,
	 * and the transaction and retry handling are identical.
	 */
	@SuppressWarnings("unchecked")
	private List<?> runQuery(String query, Map<String, Object> params, boolean group) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				List<?> result;
				if (group) {
					result = runGroupByQuery(ctx, query, params);
				} else {
					result = runQuery(ctx, false, query, params);
				}
				txn.commit();
				return result;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Run query, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Failed to execute query: {}", query, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Read helper used inside a caller's transaction. With lock true the rows are read with
	 * PESSIMISTIC_WRITE and stay locked against other writers until that transaction ends, which
	 * is how the read-then-update steps below keep two nodes from updating the same row. Each
	 * params key must match a :name in the query.
	 */
	@SuppressWarnings("unchecked")
	private List<?> runQuery(EntityManager ctx, boolean lock,
			String query, Map<String, Object> params) {
		Query qry = ctx.createQuery(query);
		if (lock)
			qry.setLockMode(LockModeType.PESSIMISTIC_WRITE);

		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet())
				qry.setParameter(param.getKey(), param.getValue());
		}
		logger.trace("Running query: {}", query);

		List<?> result = qry.getResultList();
		// Callers test isEmpty() on the result, so a null from the provider is replaced with an
		// empty list.
		if (result == null) {
			result = new ArrayList<>();
		}

		return result;
	}

	/**
	 * Same as the read helper without locking; each row holds the selected expressions in order,
	 * e.g. [adapter, sum] for getConsumptionByAdapter.
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> runGroupByQuery(EntityManager ctx, 
			String query, Map<String, Object> params) {
		Query qry = ctx.createQuery(query);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet())
				qry.setParameter(param.getKey(), param.getValue());
		}
		logger.trace("Running group by query: {}", query);

		List<Object[]> result = qry.getResultList();
		if (result == null) {
			result = new ArrayList<>();
		}

		return result;
	}

	/**
	 * Executes a JPQL bulk UPDATE and returns the number of rows changed. Bulk updates go straight
	 * to the database, so entities already loaded in ctx keep their old field values.
	 */
	private int runUpdateQuery(EntityManager ctx, String query,
			Map<String, Object> params) {
		Query qry = ctx.createQuery(query);
		if (params != null) {
			for (Map.Entry<String, Object> param : params.entrySet())
				qry.setParameter(param.getKey(), param.getValue());
		}
		logger.trace("Running update query: {}", query);

		int result = qry.executeUpdate();

		return result;
	}

	/**
	 * The value is trimmed first, so whitespace counts as empty; e.g. "  " returns true.
	 */
	public boolean isNullOrEmpty(String val) {
		return val == null || val.trim().isEmpty();
	}

	/**
	 * True once the rate property row holds a non-blank value, which processSmsRateReq or
	 * processAdapterRateReqs writes.
	 */
	public boolean isRateConfigured() {
		PropertyValue pvRateConfig = findObject(PropertyValue.class, "MeteringRateConfigured");

		return !isNullOrEmpty(pvRateConfig.value);
	}

	/**
	 * Parses the JSON payload and requires a tier plus both costs, each zero or above. Any parse
	 * or check failure, including the MeteringExceptions thrown here, becomes an
	 * IllegalArgumentException that carries the cause's message.
	 */
	private SmsRateReqDto validateSmsRateReq(String rateReq) {
		try {
			SmsRateReqDto dtoRateReq = ObjectMapperFactory.getInstance().readValue(rateReq, SmsRateReqDto.class);
			if (isNullOrEmpty(dtoRateReq.tier)
					|| dtoRateReq.migrationCostPerMil == null
					|| dtoRateReq.replicationCostPerMil == null) {
				throw new MeteringException("Missing required field.");
			}
			if (dtoRateReq.migrationCostPerMil < 0.0 
					|| dtoRateReq.replicationCostPerMil < 0.0) {
				throw new MeteringException("Invalid field data.");
			}
			return dtoRateReq;
		} catch (Exception e) {
			logger.error("Invalid Json Payload.", e);
			throw new IllegalArgumentException("Invalid Json Payload - " + e.getMessage());
		}
	}

	/**
	 * Applies an SMS rate while holding a write lock on the rate property row, which serializes
	 * concurrent requests on different nodes. The rate is written when none is configured yet or
	 * when the call comes from the API; e.g. a startup call with a rate already stored changes
	 * nothing and returns null. A bad payload fails the same way on each attempt and ends as
	 * IllegalArgumentException; other failures become MeteringException.
	 */
	public SmsRateReqDto processSmsRateReq(String rateReq, boolean fromApi) {
		boolean startMeteringTask = false;
		SmsRateReqDto dtoSmsRateReq = null;

		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				PropertyValue pvRateConfig = ctx.find(PropertyValue.class, 
						"MeteringRateConfigured", LockModeType.PESSIMISTIC_WRITE);
				// A blank value marks the first configuration. It decides whether a startup call
				// may write and whether the metering task must be started.
				boolean firstTime = isNullOrEmpty(pvRateConfig.value);

				if (firstTime || fromApi) {
					dtoSmsRateReq = validateSmsRateReq(rateReq);
					setSmsRate(ctx, dtoSmsRateReq);

					// The validated request, serialized back to JSON, becomes the stored value;
					// recordRates later copies this string into each cycle's rate record.
					String rate = ObjectMapperFactory.getInstance().valueToTree(dtoSmsRateReq).toString();
					pvRateConfig.setValue(rate);
					ctx.merge(pvRateConfig);

					// Only a first configuration that arrives through the API starts the metering
					// task; a first configuration at startup does not.
					if (firstTime && fromApi) {
						startMeteringTask = true;
					}
				}
				txn.commit();
				break;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Configure SMS rate, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					if (e instanceof IllegalArgumentException) {
						throw e;
					}
					logger.error("SMS rate could not be configured.", e);
					throw new MeteringException("SMS rate could not be configured.");
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}

		// Runs after the loop, once the transaction has committed and the manager is closed, so
		// remote nodes see the stored rate and no row lock is held during the cluster-wide call.
		if (startMeteringTask) {
			startMeteringTaskDistributed();
		}
		return dtoSmsRateReq;
	}

	/**
	 * Parses a JSON array in which every entry needs a tier and a costPerMil of zero or more; one
	 * bad entry rejects the whole list. An empty array passes and yields an empty list.
	 */
	private List<AdapterRateReqDto> validateAdapterRateReqs(String rateReqs) {
		try {
			AdapterRateReqDto[] dtoRateReqs = ObjectMapperFactory.getInstance().readValue(rateReqs, AdapterRateReqDto[].class);
			for (AdapterRateReqDto dtoRateReq : dtoRateReqs) {
				if (isNullOrEmpty(dtoRateReq.tier) || dtoRateReq.costPerMil == null) {
					throw new MeteringException("Missing required field.");
				}
				if (dtoRateReq.costPerMil < 0.0) {
					throw new MeteringException("Invalid field data.");
				}
			}
			return Arrays.asList(dtoRateReqs);
		} catch (Exception e) {
			logger.error("Invalid Json Payload.", e);
			throw new IllegalArgumentException("Invalid Json Payload - " + e.getMessage());
		}
	}

	/**
	 * Adapter counterpart of processSmsRateReq, with the same lock, first-time rule, retry and
	 * error mapping. setAdapterRates applies the rates per tier, and the whole request array is
	 * stored as the configured value.
	 */
	public List<AdapterRateReqDto> processAdapterRateReqs(String rateReqs, boolean fromApi) {
		boolean startMeteringTask = false;
		List<AdapterRateReqDto> dtoAdapterRateReqs = null;

		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				PropertyValue pvRateConfig = ctx.find(PropertyValue.class, 
						"MeteringRateConfigured", LockModeType.PESSIMISTIC_WRITE);
				boolean firstTime = isNullOrEmpty(pvRateConfig.value);

				if (firstTime || fromApi) {
					dtoAdapterRateReqs = validateAdapterRateReqs(rateReqs);
					setAdapterRates(ctx, dtoAdapterRateReqs);

					String rate = ObjectMapperFactory.getInstance().valueToTree(dtoAdapterRateReqs).toString();
					pvRateConfig.setValue(rate);
					ctx.merge(pvRateConfig);

					if (firstTime && fromApi) {
						startMeteringTask = true;
					}
				}
				txn.commit();
				break;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Configure adapter rate, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					if (e instanceof IllegalArgumentException) {
						throw e;
					}
					logger.error("Adapter rates could not be configured.", e);
					throw new MeteringException("Adapter rates could not be configured.");
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}

		if (startMeteringTask) {
			startMeteringTaskDistributed();
		}
		return dtoAdapterRateReqs;
	}

	/**
	 * Sends RemoteStartMeteringTask to every server known to the Hazelcast cluster and collects
	 * the replies. Each reply is null on success or an error message; a non-empty collection is
	 * logged as failures and returned. A failed node does not undo the rate already committed.
	 */
	private Collection<String> startMeteringTaskDistributed() {
		HazelcastInstance hz = HazelcastSingleton.get();
		Set<Member> servers = DistributedExecutionManager.getAllServers(hz);

		RemoteCall<String> task = new RemoteStartMeteringTask();
		Collection<String> result = DistributedExecutionManager.exec(hz, task, servers);
		if (result != null && !result.isEmpty()) {
			logger.error("Starting metering task failed in {} node(s), message(s): \n{}", 
					result.size(), String.join("\n", result));
		}
		return result;
	}

	/**
	 * Runs on the receiving node and reports an error as the returned message instead of throwing,
	 * so a failure is passed back as data.
	 */
	public static class RemoteStartMeteringTask implements RemoteCall<String> {
		public RemoteStartMeteringTask() {
		}

		@Override
		public String call() {
			try {
				Server.getServer().getAppManager().startMeteringTask();
				return null;
			} catch (Exception e) {
				logger.error("Starting metering task failed.", e);
				return e.getMessage();
			}
		}
	}

	/**
	 * Tries every ItemType in enum order and returns the first adapter whose name matches,
	 * ignoring case. The id 9999 row that the helper gives for no match is skipped, and null is
	 * returned when no type matches.
	 */
	public Adapter getAdapterByName(String adapterName) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				for (ItemType type: ItemType.values()) {
					Adapter adapter = getAdapterByName(ctx, type, adapterName, false);
					if (adapter.adapterId != 9999) {
						return adapter;
					}
				}

				txn.commit();
				return null;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Get adapter, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Obtaining adapter with name: {} failed.", adapterName, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Matches the name case-insensitively within one component type. With no match it returns the
	 * adapter row with id 9999 instead of null, which is why callers compare adapterId with 9999.
	 * With several matches it logs a warning and takes the first one.
	 */
	private Adapter getAdapterByName(EntityManager ctx, ItemType type, String adapterName, boolean lock) {
		try {
			String query = "SELECT a FROM Adapter a WHERE LOWER(a.adapterName) = LOWER(:adapterName)"
					+ " AND a.componentType.type = :type";
			Map<String, Object> params = new HashMap<>();
			params.put("adapterName", adapterName);
			params.put("type", type);

			@SuppressWarnings("unchecked")
			List<Adapter> adapters = (List<Adapter>) runQuery(ctx, lock, query, params);
			Adapter adapter;

			if (adapters.isEmpty()) {
				adapter = ctx.find(Adapter.class, 9999);
			} else {
				if (adapters.size() > 1) {
					logger.warn("More than one adapter with name: {} found.", adapterName);
				}
				adapter = adapters.get(0);
			}
			return adapter;
		} catch (Exception e) {
			logger.error("Obtaining adapter with name: {} and type: {} failed.", adapterName, type.toString());
			throw e;
		}
	}

	/**
	 * Remote wrapper, so the tombstone is written through the singleton of the node that runs the
	 * task.
	 */
	public static class RemoteDropComponent implements RemoteCall<Boolean> {
		private UUID componentId;

		public RemoteDropComponent(UUID componentId) {
			this.componentId = componentId;
		}

		@Override
		public Boolean call() {
			return MeteringDb.get().dropComponent(componentId);
		}
	}

	/**
	 * Marks a component as dropped, or failing that an application with the same id, by setting
	 * its tombstone flag; the rows are kept. Both lookups take a write lock. It returns false when
	 * neither exists, and dropping an item that is already dropped succeeds again.
	 */
	public Boolean dropComponent(UUID componentId) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				boolean success = false;
				Component component = ctx.find(Component.class, componentId, LockModeType.PESSIMISTIC_WRITE);
				if (component != null) {
					component.tombstone = true;
					ctx.merge(component);
					success = true;
				} else {
					Application app = ctx.find(Application.class, componentId, LockModeType.PESSIMISTIC_WRITE);
					if (app != null) {
						app.tombstone = true;
						ctx.merge(app);
						success = true;
					}
				}

				txn.commit();
				return success;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Drop component, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Dropping component with id: {} failed.", componentId, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Resolves the application that owns the component and attaches it. The SMS product accepts
	 * only an application already registered with an SMS migration or replication type. Other
	 * products create a missing application under the default project and reject one registered
	 * with any other type.
	 */
	private Component setApplicationToComponent(EntityManager ctx, Component partial, MetaObject appInfo) {
		Application app = ctx.find(Application.class, appInfo.getUuid());

		if (Configs.isSmsProduct()) {
			if (app == null || (app.appType != AppType.SmsMigration && app.appType != AppType.SmsReplication)) {
				throw new MeteringException("SMS application with id: " + appInfo.getUuid() + " is not registered.");
			}
		} else {
			if (app == null) {
				Application project = ctx.find(Application.class, Constants.ProjectId_DefaultProject);
				app = new Application(project, appInfo.getUuid(), appInfo.getFullName(), AppType.TaldadexApp);
				// Persisted in the caller's transaction, so a later failure while adding the
				// component rolls the new application back too.
				ctx.persist(app);
			} else if (app.appType != AppType.TaldadexApp) {
				throw new MeteringException("Application: " + appInfo.getFullName() + " is not registered as a Taldadex application.");
			}
		}

		partial.application = app;
		return partial;
	}

	/**
	 * Chooses the adapter name and attaches the matching adapter; it reads partial.application, so
	 * setApplicationToComponent must run first. SMS names follow the application type and the item
	 * direction. Other products read the adapterName property from source or target metadata and
	 * use fixed names for streams and stores. With no name, "UnknownAdapter" is used; with no
	 * match, the 9999 row stays attached and an error is logged.
	 */
	private Component setAdapterToComponent(EntityManager ctx, Component partial, MetaObject metaInfo, ItemType type) {
		String adapterName = null;
		if (Configs.isSmsProduct()) {
			switch (type) {
			case Source:
				switch (partial.application.appType) {
				case SmsMigration:
					adapterName = "SmsMigrationReader";
					// For an SMS migration source that is an OPENPROCESSOR, the component takes
					// the application's id as its own key.
					if (metaInfo.getType() == EntityType.OPENPROCESSOR) {
						partial.componentId = partial.application.appId;
					}
					break;
				case SmsReplication:
					adapterName = "SmsReplicationReader";
					break;
				default: // do nothing
				}
				break;
			case Target:
				switch (partial.application.appType) {
				case SmsMigration:
					adapterName = "SmsMigrationWriter";
					break;
				case SmsReplication:
					adapterName = "SmsReplicationWriter";
					break;
				default: // do nothing
				}
				break;
			default: // do nothing
			}
		} else {
			switch (type) {
			case Source: {
				// The cast relies on Source items arriving with Source metadata, and the Target
				// case likewise.
				Source sourceInfo = (Source) metaInfo;
				adapterName = (String) sourceInfo.properties.get("adapterName");
				break;
			}
			case Target: {
				Target targetInfo = (Target) metaInfo;
				adapterName = (String) targetInfo.properties.get("adapterName");
				break;
			}
			case PersistentStream:
				adapterName = "ApacheKafkaCluster";
				break;
			case WactionStore:
				adapterName = "ElasticsearchCluster";
				break;
			default: // do nothing
			}
		}

		if (adapterName == null) {
			adapterName = "UnknownAdapter";
		}

		partial.adapter = getAdapterByName(ctx, type, adapterName, false);
		if (partial.adapter.adapterId == 9999) {
			logger.error("Adapter for componentName: {} could not be determined.", partial.componentName);
		}
		return partial;
	}

	/**
	 * Registers a component once. An existing row with the same id is returned as it is, even when
	 * tombstoned, which is only logged. A new row gets its application and its adapter resolved in
	 * this transaction before it is persisted.
	 */
	public Component addComponent(MetaObject metaInfo, ItemType type) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				Component component = ctx.find(Component.class, metaInfo.getUuid());
				if (component != null) {
					if (component.tombstone) {
						logger.warn("Component with name: {} is already dropped.", component.componentName);
					}
				} else {
					component = new Component(metaInfo);
					setApplicationToComponent(ctx, component, MetaObject.getCurrentApp(metaInfo));
					setAdapterToComponent(ctx, component, metaInfo, type);
					
					// For SMS the component is moved to the application's project after the
					// adapter has been chosen from the application's type, so SMS consumption
					// later groups by project id.
					if (Configs.isSmsProduct()) {
						component.application = component.application.project; // adding components to project
					}
					ctx.persist(component);
				}

				txn.commit();
				return component;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Add component, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Adding component with name: {} failed.", metaInfo.getFullName(), e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Lists live components whose adapter belongs to the given component type; tombstoned ones are
	 * excluded.
	 */
	@SuppressWarnings("unchecked")
	public List<Component> getComponentsOfType(ItemType type) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				String query = "SELECT c FROM Component c "
						+ "WHERE c.adapter.componentType.type = :type "
						+ "AND c.tombstone = :tombstone ";
				Map<String, Object> params = new HashMap<>();
				params.put("type", type);
				params.put("tombstone", false);

				List<Component> components = (List<Component>) runQuery(ctx, false, query, params);

				txn.commit();
				return components;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Get components, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Obtaining components with type: {} failed.", type.toString(), e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Remote wrapper around addComponent; the metadata and type travel with the task and are
	 * registered by the node that executes it.
	 */
	public static class RemoteAddComponent implements RemoteCall<Component> {
		private MetaObject metaInfo;
		private ItemType type;

		public RemoteAddComponent(MetaObject metaInfo, ItemType type) {
			this.metaInfo = metaInfo;
			this.type = type;
		}

		@Override
		public Component call() {
			return MeteringDb.get().addComponent(metaInfo, type);
		}
	}

	/**
	 * Remote wrapper that reads a component's stored checkpoint on the executing node.
	 */
	public static class RemoteGetConsumptionChkpt implements RemoteCall<ComponentCheckpoint> {
		private UUID componentId;

		public RemoteGetConsumptionChkpt(UUID componentId) {
			this.componentId = componentId;
		}

		@Override
		public ComponentCheckpoint call() {
			return MeteringDb.get().getConsumptionChkpt(componentId);
		}
	}

	/**
	 * Rebuilds a recovery checkpoint from the positions stored for one component, one per
	 * distribution id, and returns null when nothing is stored. Each row becomes a stemma whose
	 * low and high positions are both the saved position; rows with a null position are skipped
	 * with a warning.
	 */
	@SuppressWarnings("unchecked")
	public ComponentCheckpoint getConsumptionChkpt(UUID componentId) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				String query = "SELECT c FROM ConsumptionChkpt c WHERE c.component.componentId = :componentId";
				Map<String, Object> params = new HashMap<>();
				params.put("componentId", componentId);

				List<ConsumptionChkpt> chkpts = (List<ConsumptionChkpt>) runQuery(ctx, false, query, params);

				// Committed before the result is built; afterwards only fields already loaded on
				// the rows are read.
				txn.commit();
				if (chkpts.isEmpty()) return null;

				Set<ImmutableStemma> stemmas = new HashSet<>();
				for (ConsumptionChkpt chkpt : chkpts) {
					String distId = chkpt.distributionId;
					// recordConsumptionChkpt stores "*" when there is no distribution id, so "*"
					// maps back to null here.
					if (distId.equals("*")) distId = null;

					if (chkpt.position == null) {
						logger.warn("Saved checkpoint position for componentId: {} should not be null.", componentId);
						continue;
					}
					ImmutableStemma stemma = ImmutableStemma.from(componentId, distId,
							chkpt.position, chkpt.position, "@");
					stemmas.add(stemma);
				}

				return new ComponentCheckpoint(0L, componentId, stemmas);
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Get checkpoint, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Obtaining consumption checkpoint for componentId: {} failed.",
							componentId, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Upserts one checkpoint row per component and distribution id under a write lock and never
	 * moves a stored position backwards. An existing row is replaced only when its position is
	 * null or the new high position compares greater. Stemmas without a high position, or for
	 * unknown components, are skipped. Returns only the rows inserted or replaced.
	 */
	@SuppressWarnings("unchecked")
	private List<ConsumptionChkpt> recordConsumptionChkpt(EntityManager ctx, ComponentCheckpoint compChkpt) {
		try {
			List<ConsumptionChkpt> chkpts = new ArrayList<>();

			for (Stemma stemma : compChkpt.getCheckpointStemmas().values()) {
				UUID componentId = stemma.getComponentID();
				Component component = ctx.find(Component.class, componentId);
				if (component != null) {
					String distId = stemma.getDistributionID();
					// A null or empty distribution id is stored as "*" so that the equality match
					// in the query below can find it.
					if (distId == null || distId.isEmpty()) distId = "*";

					SourcePosition position = stemma.getHighSourcePosition();
					if (position != null) {
						ConsumptionChkpt consumpChkpt = new ConsumptionChkpt(component, distId, position);

						String query = "SELECT c FROM ConsumptionChkpt c WHERE c.component.componentId = :componentId "
								+ "AND c.distributionId = :distId";
						Map<String, Object> params = new HashMap<>();
						params.put("componentId", component.componentId);
						params.put("distId", distId);

						List<ConsumptionChkpt> consumpChkpts = (List<ConsumptionChkpt>) runQuery(ctx, true, query, params);
						if (consumpChkpts.isEmpty()) {
							ctx.persist(consumpChkpt);
							chkpts.add(consumpChkpt);
						} else {
							if (consumpChkpts.size() > 1) {
								logger.warn("More than one consumption checkpoint for"
										+ " componentName: {} with distributionId: {} found.",
										component.componentName, distId);
							}

							ConsumptionChkpt existingChkpt = consumpChkpts.get(0);

							boolean merge = false;
							if (existingChkpt.position == null) {
								merge = true;
								logger.warn("Saved checkpoint position for componentId: {} should not be null.", componentId);
							} else if (consumpChkpt.position.compareTo(existingChkpt.position) > 0) {
								merge = true;
							}
							if (merge) {
								// Reusing the existing key makes merge update that row instead of
								// inserting a second one.
								consumpChkpt.chkptId = existingChkpt.chkptId;
								ctx.merge(consumpChkpt);
								chkpts.add(consumpChkpt);
							}
						}
						// Flushing after each stemma makes the write visible to the lookup for the
						// next stemma in the same transaction.
						ctx.flush();
					}
				} else {
					logger.warn("Component with id: {} is not unregistered."
							+ " Cannot record consumption checkpoint.", componentId.toString());
				}
			}
			return chkpts;
		} catch (Exception e) {
			logger.error("Recording consumption checkpoint for componentId: {} failed.",
					compChkpt.getComponentUuid().toString());
			throw e;
		}
	}

	/**
	 * Stores a batch of consumption snapshots keyed by component and server, plus any checkpoint
	 * each carries, in one transaction. An existing row is read under a write lock, which
	 * serializes reporters for the same key. A failure anywhere rolls back the whole batch, and
	 * the retry replays all of it.
	 */
	@SuppressWarnings("unchecked")
	public boolean recordConsumptions(List<ConsumptionSnapshot> snapshots) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				for (ConsumptionSnapshot snapshot : snapshots) {
					String query = "SELECT c FROM ConsumptionSnapshot c WHERE c.component.componentId = :componentId"
							+ " AND c.serverId = :serverId";
					Map<String, Object> params = new HashMap<>();
					params.put("componentId", snapshot.component.componentId);
					params.put("serverId", snapshot.serverId);

					List<ConsumptionSnapshot> existingSnapshots = (List<ConsumptionSnapshot>) runQuery(ctx, true, query, params);
					if (existingSnapshots.isEmpty()) {
						ctx.persist(snapshot);
					} else {
						if (existingSnapshots.size() > 1) {
							logger.warn("More than one consumption for"
									+ " componentName: {} with serverId: {} found.",
									snapshot.component.componentName, snapshot.serverId);
						}
						ConsumptionSnapshot existingSnapshot = existingSnapshots.get(0);			
						// Combines the incoming snapshot with the stored row as
						// ConsumptionSnapshot.merge defines; ctx.merge then writes the combined
						// snapshot.
						snapshot.merge(existingSnapshot);
						ctx.merge(snapshot);
					}
					ctx.flush();
					// The checkpoint is written after the snapshot is flushed, so the consumption
					// and its position commit together or not at all.
					if (snapshot.chkpt != null) {
						recordConsumptionChkpt(ctx, snapshot.chkpt);
					}
				}

				txn.commit();
				return true;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Record consumption, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Recording consumptions failed.", e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	public static class RemoteRecordConsumptions implements RemoteCall<Boolean> {
		private List<ConsumptionSnapshot> snapshots;

		public RemoteRecordConsumptions(List<ConsumptionSnapshot> snapshots) {
			this.snapshots = snapshots;
		}

		@Override
		public Boolean call() {
			return MeteringDb.get().recordConsumptions(snapshots);
		}
	}

	/**
	 * Finds the billing cycle that covers currentTime, with the start inclusive and the end
	 * exclusive: for a cycle from 100 to 200, time 100 matches and 200 does not. Overlaps resolve
	 * to the latest end, then the latest start, with a warning. Null means no cycle covers the
	 * time.
	 */
	@SuppressWarnings("unchecked")
	private BillingCycle getCurrentBillingCycle(EntityManager ctx, boolean lock, long currentTime) {
		try {
			String query = "SELECT c FROM BillingCycle c "
					+ "WHERE c.startTime <= :currentTime1 "
					+ "AND   c.endTime > :currentTime2 "
					+ "ORDER BY c.endTime desc, c.startTime desc";
			Map<String, Object> params = new HashMap<>();
			params.put("currentTime1", currentTime);
			params.put("currentTime2", currentTime);

			List<BillingCycle> cycles = (List<BillingCycle>) runQuery(ctx, lock, query, params);
			if (cycles.isEmpty()) {
				return null;
			}

			BillingCycle billingCycle = cycles.get(0);
			if (cycles.size() > 1) {
				logger.warn("More than one billing cycle for time: {} found.", currentTime);
			}

			return billingCycle;
		} catch (Exception e) {
			logger.error("Obtaining billing cycle for current time: {} failed.", currentTime);
			throw e;
		}
	}

	/**
	 * Returns the cycle with the highest billingId, or null when there is none or that id is -1,
	 * the fallback cycle addCycles uses in SaaS. addBillingCycle uses it to pick the next id.
	 */
	@SuppressWarnings("unchecked")
	private BillingCycle getGreatestBillingCycle(EntityManager ctx, boolean lock) {
		try {
			String query = "SELECT c FROM BillingCycle c WHERE c.billingId = "
					+ "(SELECT MAX(b.billingId) FROM BillingCycle b)";

			List<BillingCycle> cycles = (List<BillingCycle>) runQuery(ctx, lock, query, null);
			if (cycles.isEmpty()) {
				return null;
			}

			BillingCycle billingCycle = cycles.get(0);
			if (cycles.size() > 1) {
				logger.warn("More than one billing cycle with id: {} found.", billingCycle.billingId);
			}

			return (billingCycle.billingId == -1L) ? null : billingCycle;
		} catch (Exception e) {
			logger.error("Obtaining greatest billing cycle failed.");
			throw e;
		}
	}

	/**
	 * Same half-open time match as getCurrentBillingCycle, for metering cycles; overlaps resolve
	 * to the latest end without a warning.
	 */
	@SuppressWarnings("unchecked")
	private MeteringCycle getCurrentMeteringCycle(EntityManager ctx, boolean lock, long currentTime) {
		try {
			String query = "SELECT c FROM MeteringCycle c "
					+ "WHERE c.startTime <= :currentTime1 "
					+ "AND   c.endTime > :currentTime2 "
					+ "ORDER BY c.endTime desc, c.startTime desc";
			Map<String, Object> params = new HashMap<>();
			params.put("currentTime1", currentTime);
			params.put("currentTime2", currentTime);

			List<MeteringCycle> cycles = (List<MeteringCycle>) runQuery(ctx, lock, query, params);
			if (cycles.isEmpty()) {
				return null;
			}

			MeteringCycle meteringCycle = cycles.get(0);
			return meteringCycle;
		} catch (Exception e) {
			logger.error("Obtaining metering cycle for current time: {} failed.", currentTime);
			throw e;
		}
	}

	/**
	 * Returns the cycle with the greatest end time, ties going to the latest start. It is treated
	 * as the newest cycle whatever the current time is.
	 */
	@SuppressWarnings("unchecked")
	private MeteringCycle getLatestMeteringCycle(EntityManager ctx, boolean lock) {
		try {
			String query = "SELECT c FROM MeteringCycle c WHERE c.endTime = "
					+ "(SELECT MAX(m.endTime) FROM MeteringCycle m) "
					+ "ORDER BY c.startTime desc";

			List<MeteringCycle> cycles = (List<MeteringCycle>) runQuery(ctx, lock, query, null);
			if (cycles.isEmpty()) {
				return null;
			}

			MeteringCycle meteringCycle = cycles.get(0);
			return meteringCycle;
		} catch (Exception e) {
			logger.error("Obtaining latest metering cycle failed.");
			throw e;
		}
	}

	/**
	 * Creates the billing cycle whose bounds and label come from the billing schedule around
	 * currentTime. Its id is one above the greatest, e.g. 7 after 6, or 1 when no cycle or only
	 * the -1 cycle exists. The tier is the row for the configured product tier.
	 */
	private BillingCycle addBillingCycle(EntityManager ctx, long currentTime) {
		long billingId = 1;
		try {
			BillingCycle greatestBillingCycle = getGreatestBillingCycle(ctx, false);
			if (greatestBillingCycle != null) {
				billingId = greatestBillingCycle.billingId + 1;
			}

			long startTime = Constants.Schedule_BillingCycle.startOfSchedule(currentTime);
			long endTime = Constants.Schedule_BillingCycle.endOfSchedule(currentTime);
			String label = Constants.Schedule_BillingCycle.scheduleLabel(currentTime);

			BillingTier billingTier = ctx.find(BillingTier.class, Configs.getProductTier());

			BillingCycle billingCycle = new BillingCycle(billingId, label, startTime, endTime,
					billingTier);
			ctx.persist(billingCycle);
			// Flushed so that queries later in the same transaction find the new cycle.
			ctx.flush();

			return billingCycle;
		} catch (Exception e) {
			logger.error("Adding billing cycle for current time: {}, with billingId: {} failed.",
					currentTime, billingId);
			throw e;
		}
	}

	/**
	 * Creates a metering cycle that ends at the end of the schedule around currentTime. It starts
	 * at the schedule start when there is no earlier cycle, at the previous end when the previous
	 * cycle is closed (so cycles join without a gap), and at the previous start when that cycle is
	 * still open, so the new row spans the unfinished stretch.
	 */
	private MeteringCycle addMeteringCycle(EntityManager ctx, long currentTime,
			BillingCycle billingCycle, MeteringCycle prevMeteringCycle) {
		try {
			long startTime;
			if (prevMeteringCycle == null) {
				startTime = Constants.Schedule_MeteringCycle.startOfSchedule(currentTime);
			} else if (prevMeteringCycle.isClosed()) {
				startTime = prevMeteringCycle.endTime;
			} else {
				startTime = prevMeteringCycle.startTime;
			}
			long endTime = Constants.Schedule_MeteringCycle.endOfSchedule(currentTime);

			MeteringCycle meteringCycle = new MeteringCycle(billingCycle, startTime, endTime);
			ctx.persist(meteringCycle);
			ctx.flush();

			return meteringCycle;
		} catch (Exception e) {
			logger.error("Adding metering cycle for current time: {}, with previous meteringId: {} failed.",
					currentTime, prevMeteringCycle == null ? "." : prevMeteringCycle.meteringId);
			throw e;
		}
	}

	/**
	 * Makes sure a billing cycle and a metering cycle exist for currentTime and returns the
	 * metering cycle, or null when the clock went backward. Outside SaaS a missing billing cycle
	 * is created. In SaaS billing cycles are only read, and the -1 row is used with an error
	 * logged.
	 */
	public MeteringCycle addCycles(long currentTime) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				BillingCycle billingCycle = getCurrentBillingCycle(ctx, false, currentTime);
				if (billingCycle == null) {
					if (Configs.isSaasDeployment()) {
						logger.error("Billing cycle not found for current time: {}", currentTime);
						billingCycle = ctx.find(BillingCycle.class, -1L);
					} else {
						billingCycle = addBillingCycle(ctx, currentTime);
					}
				}

				MeteringCycle meteringCycle = getCurrentMeteringCycle(ctx, false, currentTime);
				MeteringCycle lastMeteringCycle = getLatestMeteringCycle(ctx, false);
				// A cycle is created only when none exist or currentTime is at or past the newest
				// end; e.g. with the newest ending at 200, time 200 creates one, while time 190
				// with no covering cycle means the clock moved back.
				if (meteringCycle == null) {
					if (lastMeteringCycle == null) {
						meteringCycle = addMeteringCycle(ctx, currentTime, billingCycle, null);
					} else if (currentTime >= lastMeteringCycle.endTime) {
						meteringCycle = addMeteringCycle(ctx, currentTime, billingCycle, lastMeteringCycle);
					} else {
						logger.warn("Clock went backward! Current time is: {}, but"
								+ " the last metering cycle with id: {} is in the future.", 
								currentTime, lastMeteringCycle.meteringId);
					}
				} else {
					// lastMeteringCycle is non-null here because a cycle covers currentTime; the
					// checks below only log, and the existing cycle is returned unchanged.
					if (meteringCycle.billingCycle.billingId != billingCycle.billingId) {
						logger.warn("For current time: {}, billing cycle id: {} does not match with"
								+ " metering cycle billingId: {}.", currentTime, billingCycle.billingId,
								meteringCycle.billingCycle.billingId);
					}
					if (meteringCycle.isClosed()) {
						logger.warn("Metering cycle with id: {} for current time: {} is already closed.",
								meteringCycle.meteringId, currentTime);
					} else {
						logger.debug("Metering cycle with id: {} for current time: {} is already exists.",
								meteringCycle.meteringId, currentTime);
					}
					if (meteringCycle.endTime < lastMeteringCycle.endTime) {
						logger.warn("Clock went backward! Current metering cycle id is: {}, but"
								+ " the last metering cycle with id: {} is in the future.", 
								meteringCycle.meteringId, lastMeteringCycle.meteringId);
					}
				}

				txn.commit();
				return meteringCycle;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Add cycles, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Adding new cycles failed.", e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Stores the configured rate JSON with the metering cycle, so each cycle keeps the rates it
	 * was priced with after later changes. "." is stored when the rate property row is missing.
	 */
	private CycleRate recordRates(EntityManager ctx, MeteringCycle meteringCycle) {
		try {
			PropertyValue pvRateConfig = ctx.find(PropertyValue.class, "MeteringRateConfigured");
			String rates = pvRateConfig == null ? "." : pvRateConfig.value;

			CycleRate cycleRate = new CycleRate(meteringCycle, rates);
			ctx.persist(cycleRate);
			ctx.flush();
			return cycleRate;
		} catch (Exception e) {
			logger.error("Recording cycle rate for meteringId: {} failed.",
					meteringCycle.meteringId);
			throw e;
		}
	}

	/**
	 * Moves raw consumption out of every non-zero snapshot into this cycle. Each locked snapshot
	 * yields an incremental row, has its raw value reset to 0 so the next cycle does not count it
	 * again, and is added to the component's cumulative row for the billing cycle, which is
	 * created on first use. Returns the number of snapshots moved.
	 */
	@SuppressWarnings("unchecked")
	private int addConsumptionsFromSnapshots(EntityManager ctx, MeteringCycle meteringCycle) {
		try {
			String querySnap = "SELECT c FROM ConsumptionSnapshot c WHERE c.consumpRaw <> 0";
			String queryCumul = "SELECT c FROM ConsumptionCumulative c"
					+ " WHERE c.billingCycle.billingId = :billingId AND   c.component.componentId = :componentId";
			// One map serves every iteration: billingId stays fixed and componentId is overwritten
			// for each snapshot before the lookup.
			Map<String, Object> params = new HashMap<>();
			params.put("billingId", meteringCycle.billingCycle.billingId);

			List<ConsumptionSnapshot> snapshots = (List<ConsumptionSnapshot>) runQuery(ctx, true, querySnap, null);
			for (ConsumptionSnapshot snapshot : snapshots) {
				ConsumptionIncremental consumpIncr = new ConsumptionIncremental(meteringCycle, snapshot);
				ctx.persist(consumpIncr);

				snapshot.consumpRaw = 0;
				ctx.merge(snapshot);

				params.put("componentId", consumpIncr.component.componentId);
				List<ConsumptionCumulative> consumpCumuls = (List<ConsumptionCumulative>) runQuery(ctx, true, queryCumul, params);

				if (consumpCumuls.isEmpty()) {
					ConsumptionCumulative consumpCumul = new ConsumptionCumulative(consumpIncr);
					ctx.persist(consumpCumul);
				} else {
					if (consumpCumuls.size() > 1) {
						logger.warn("More than one cumulative consumption for"
								+ " componentName: {}, billingId: {} found.",
								consumpIncr.component.componentName, meteringCycle.billingCycle.billingId);
					}
					ConsumptionCumulative consumpCumul = consumpCumuls.get(0);
					consumpCumul.add(consumpIncr);
					ctx.merge(consumpCumul);
				}
				ctx.flush();
			}
			return snapshots.size();
		} catch (Exception e) {
			logger.error("Adding consumptions from snapshots for meteringId: {} failed.",
					meteringCycle.meteringId);
			throw e;
		}
	}

	/**
	 * Writes each requested cost per million to its tier's rate row under a write lock and logs
	 * the old and new values. NonTiered entries are skipped with a warning, so the returned list
	 * holds only the rows changed.
	 */
	private List<AdapterRate> setAdapterRates(EntityManager ctx, List<AdapterRateReqDto> dtoRateReqs) {
		try {
			List<AdapterRate> adapterRates = new ArrayList<>();
			for (AdapterRateReqDto dtoRateReq : dtoRateReqs) {
				AdapterTier tier = AdapterTier.fromStr(dtoRateReq.tier);
				if (tier == AdapterTier.NonTiered) {
					logger.warn("Unable to change rate for adapter tier: {}", dtoRateReq.tier);
					continue;
				}

				AdapterRate adapterRate = ctx.find(AdapterRate.class, tier, LockModeType.PESSIMISTIC_WRITE);

				AdapterRateReqDto dtoRateCur = new AdapterRateReqDto(adapterRate);
				String before = ObjectMapperFactory.getInstance().valueToTree(dtoRateCur).toString();
				String after = ObjectMapperFactory.getInstance().valueToTree(dtoRateReq).toString();

				adapterRate.unitsPerMillion = dtoRateReq.costPerMil;
				ctx.merge(adapterRate);
				logger.warn("Adapter rate changed from: {}, to: {}", before, after);

				adapterRates.add(adapterRate);
			}
			ctx.flush();
			return adapterRates;
		} catch (Exception e) {
			logger.error("Setting new adapter rates failed.");
			throw e;
		}
	}

	/**
	 * Returns the current rate of every tier except NonTiered, as request DTOs.
	 */
	@SuppressWarnings("unchecked")
	private List<AdapterRateReqDto> getAdapterRates(EntityManager ctx, boolean lock) {
		try {
			List<AdapterRateReqDto> dtoRates = new ArrayList<>();

			String query = "SELECT r FROM AdapterRate r WHERE  r.tier != :tier ";
			Map<String, Object> params = new HashMap<>();
			params.put("tier", AdapterTier.NonTiered);
			List<AdapterRate> adapterRates = (List<AdapterRate>) runQuery(ctx, lock, query, params);

			for (AdapterRate adapterRate : adapterRates) {
				dtoRates.add(new AdapterRateReqDto(adapterRate));
			}
			return dtoRates;
		} catch (Exception e) {
			logger.error("Obtaining current adapter rates failed.");
			throw e;
		}
	}

	/**
	 * Overwrites the tier name and both per-million costs on the SMS rate row, which is read under
	 * a write lock, and logs the values before and after the change.
	 */
	private SmsRate setSmsRate(EntityManager ctx, SmsRateReqDto dtoRateReq) {
		try {
			SmsRate smsRate = getSmsRate(ctx, true);

			SmsRateReqDto dtoRateCur = new SmsRateReqDto(smsRate);
			String before = ObjectMapperFactory.getInstance().valueToTree(dtoRateCur).toString();
			String after = ObjectMapperFactory.getInstance().valueToTree(dtoRateReq).toString();

			smsRate.tierName = dtoRateReq.tier;
			smsRate.unitsPerMigrationMil = dtoRateReq.migrationCostPerMil;
			smsRate.unitsPerReplicationMil = dtoRateReq.replicationCostPerMil;

			ctx.merge(smsRate);
			ctx.flush();
			logger.warn("SMS rate changed from: {}, to: {}", before, after);

			return smsRate;
		} catch (Exception e) {
			logger.error("Setting new SMS rate failed.");
			throw e;
		}
	}

	/**
	 * Reads the SMS rate row with id 1, the only SMS rate row this class uses; with lock true the
	 * row stays write-locked until the transaction ends.
	 */
	private SmsRate getSmsRate(EntityManager ctx, boolean lock) {
		try {
			SmsRate smsRate;
			if (lock) {
				smsRate = ctx.find(SmsRate.class, 1, LockModeType.PESSIMISTIC_WRITE);
			} else {
				smsRate = ctx.find(SmsRate.class, 1);
			}

			return smsRate;
		} catch (Exception e) {
			logger.error("Obtaining current SMS rate failed.");
			throw e;
		}
	}

	/**
	 * Projects are applications without a parent; the default project is left out, so no SMS usage
	 * is computed for it.
	 */
	@SuppressWarnings("unchecked")
	private List<Application> getProjects(EntityManager ctx, boolean lock) {
		try {
			String query = "SELECT a FROM Application a WHERE a.project IS NULL "
					+ "AND   a.appId != :projectId";
			Map<String, Object> params = new HashMap<>();
			params.put("projectId", Constants.ProjectId_DefaultProject);

			List<Application> projects = (List<Application>) runQuery(ctx, lock, query, params);
			return projects;
		} catch (Exception e) {
			logger.error("Obtaining projects failed.");
			throw e;
		}
	}

	/**
	 * Applications are rows that have a parent project; projects themselves are excluded.
	 */
	@SuppressWarnings("unchecked")
	private List<Application> getApplications(EntityManager ctx, boolean lock) {
		try {
			String query = "SELECT a FROM Application a WHERE a.project IS NOT NULL ";
			List<Application> apps = (List<Application>) runQuery(ctx, lock, query, null);

			return apps;
		} catch (Exception e) {
			logger.error("Obtaining applications failed.");
			throw e;
		}
	}

	/**
	 * Returns the feature adapters for add-ons that segmentation reports as enabled, or none when
	 * the cycle's billing tier is NONSEGMENTED. Errors reading feature states are rethrown as
	 * MeteringException.
	 */
	private List<Adapter> getSubscribedFeatures(EntityManager ctx, MeteringCycle meteringCycle, boolean lock) {
		try {
			List<Adapter> features = new ArrayList<>();
			if (meteringCycle.billingCycle.billingTier.tier == ProductTier.NONSEGMENTED) {
				return features;
			}

			Map<String, FeatureState> allFeatures = SegmentationHelper.getFeatureStates();
			for (Entry<String, FeatureState> feature : allFeatures.entrySet()) {
				if (feature.getValue() ==  FeatureState.ADDON_ENABLED) {
					Adapter adapter = getAdapterByName(ctx, ItemType.Feature, feature.getKey(), lock);
					if (adapter == null) {
						logger.error("Adapter for subscribed feature: {} not found.", feature.getKey());
						continue;
					}

					features.add(adapter);
				}
			}
			return features;
		} catch (MetaDataRepositoryException e) {
			logger.error("Obtaining subscribed features failed.");
			throw new MeteringException(e);
		}
	}

	/**
	 * Sums this cycle's scaled incremental consumption for one application, grouped by adapter;
	 * e.g. rows of 2.0 and 3.5 on one adapter give 5.5. Adapters without rows are absent from the
	 * map.
	 */
	@SuppressWarnings("unchecked")
	private Map<Adapter, Double> getConsumptionByAdapter(EntityManager ctx, MeteringCycle meteringCycle, Application app) {
		try {
			String query = "SELECT c.component.adapter, SUM(c.consumpScaled) "
					+ "FROM  ConsumptionIncremental c "
					+ "WHERE c.meteringCycle.meteringId = :meteringId "
					+ "AND   c.component.application.appId = :appId "
					+ "GROUP BY c.component.adapter";
			Map<String, Object> params = new HashMap<>();
			params.put("meteringId", meteringCycle.meteringId);
			params.put("appId", app.appId);

			List<Object[]> result = runGroupByQuery(ctx, query, params);
			Map<Adapter, Double> consumpByAdapter = new HashMap<>();
			for (Object[] record : result) {
				consumpByAdapter.put((Adapter)record[0], (Double)record[1]);
			}
			return consumpByAdapter;
		} catch (Exception e) {
			logger.error("Aggregating consumption by adapter for meteringId: {}, project/appName: {} failed.",
					meteringCycle.meteringId, app.appName);
			throw e;
		}
	}

	/**
	 * Zeroes the remaining balance of consumption and usage credits whose expiry is set and falls
	 * at or before givenTime, and returns the rows changed in both tables. An expiryAt of 0 is
	 * never expired here.
	 */
	private int expireCredits(EntityManager ctx, long givenTime) {
		try {
			String query = "UPDATE CreditConsumption cc SET cc.creditRemain = 0.0"
					+ " WHERE cc.creditRemain > 0.0"
					+ " AND cc.expiryAt <> 0"
					+ " AND cc.expiryAt <= :givenTime ";
			Map<String, Object> params = new HashMap<>();
			params.put("givenTime", givenTime);
			int updates = runUpdateQuery(ctx, query, params);

			query = "UPDATE CreditUsage uc SET uc.creditRemain = 0.0"
					+ " WHERE uc.creditRemain > 0.0"
					+ " AND uc.expiryAt <> 0"
					+ " AND uc.expiryAt <= :givenTime ";
			updates += runUpdateQuery(ctx, query, params);
			ctx.flush();

			return updates;
		} catch (Exception e) {
			logger.error("Cleaning up expired credits failed.");
			throw e;
		}
	}

	/**
	 * Returns a project's consumption credits for one adapter that still have a balance and have
	 * begun by the cycle's end. They are ordered by expiry, then by id, so the one that expires
	 * first is drawn first.
	 */
	@SuppressWarnings("unchecked")
	private List<CreditConsumption> getConsumptionCredits(EntityManager ctx, MeteringCycle meteringCycle, 
			Application project, Adapter adapter, boolean lock) {
		try {
			String query = "SELECT c FROM CreditConsumption c "
					+ "WHERE c.project.appId = :projectId"
					+ " AND c.adapter.adapterId = :adapterId"
					+ " AND c.creditRemain > 0.0"
					+ " AND c.beginAt <= :givenTime";
			Map<String, Object> params = new HashMap<>();
			params.put("projectId", project.appId);
			params.put("adapterId", adapter.adapterId);
			params.put("givenTime", meteringCycle.endTime);

			List<CreditConsumption> credits = (List<CreditConsumption>) runQuery(ctx, lock, query, params);
			if (!credits.isEmpty()) {
				credits.sort((c1, c2) -> {
					// Long.signum turns the long difference into the -1, 0 or 1 a comparator
					// returns without narrowing it to int.
					int sign = Long.signum(c1.expiryAt - c2.expiryAt);
					if (sign == 0) {
						sign = Long.signum(c1.consumpCreditId - c2.consumpCreditId);
					}
					return sign;
				});
			}
			return credits;
		} catch (Exception e) {
			logger.error("Obtaining consumption credits adapterName: {}, projectId: {} failed.",
					adapter.adapterName, project.appId);
			throw e;
		}
	}

	/**
	 * Usage counterpart of getConsumptionCredits: any usage credit of the project counts, whatever
	 * its adapter.
	 */
	@SuppressWarnings("unchecked")
	private List<CreditUsage> getUsageCredits(EntityManager ctx, MeteringCycle meteringCycle, Application project, boolean lock) {
		try {
			String query = "SELECT c FROM CreditUsage c "
					+ "WHERE c.project.appId = :projectId"
					+ " AND c.creditRemain > 0.0"
					+ " AND c.beginAt <= :givenTime";
			Map<String, Object> params = new HashMap<>();
			params.put("projectId", project.appId);
			params.put("givenTime", meteringCycle.endTime);

			List<CreditUsage> credits = (List<CreditUsage>) runQuery(ctx, lock, query, params);
			if (!credits.isEmpty()) {
				credits.sort((c1, c2) -> {
					int sign = Long.signum(c1.expiryAt - c2.expiryAt);
					if (sign == 0) {
						sign = Long.signum(c1.usageCreditId - c2.usageCreditId);
					}
					return sign;
				});
			}
			return credits;
		} catch (Exception e) {
			logger.error("Obtaining usage credits for projectId: {} failed.", project.appId);
			throw e;
		}
	}

	/**
	 * Draws consumpValue from the project's consumption credits in order until it is covered and
	 * records one CreditAllocation per draw. E.g. a value of 100 against balances of 30, 50 and 40
	 * takes 30, 50, then 20, which leaves 20 on the third. If the credits run out first, less is
	 * drawn. The project is the application itself when it is a project, otherwise its parent.
	 */
	private UsageIncremental applyConsumptionCredit(EntityManager ctx, UsageIncremental usageIncr, double consumpValue) {
		Application project = (usageIncr.application.appType == AppType.Project) ?
				usageIncr.application : usageIncr.application.project;
				try {
					List<CreditConsumption> credits = getConsumptionCredits(ctx, usageIncr.meteringCycle, project, usageIncr.adapter, true);

					double consumpCredit = 0.0;
					boolean stop = false;
					for (CreditConsumption credit : credits) {
						double creditInc;
						if (consumpCredit + credit.creditRemain >= consumpValue) {
							creditInc = consumpValue - consumpCredit;
							stop = true;
						} else {
							creditInc = credit.creditRemain;
						}
						consumpCredit += creditInc;

						credit.creditRemain -= creditInc;
						ctx.merge(credit);

						CreditAllocation creditAllocation = new CreditAllocation(usageIncr, credit, creditInc);
						ctx.persist(creditAllocation);

						if (stop) break;
					}

					// Stores the value and the credit drawn; the consumpBalance that pricing reads
					// next comes from this call.
					usageIncr.setConsumptionAndCredit(consumpValue, consumpCredit);
					ctx.merge(usageIncr);
					ctx.flush();

					return usageIncr;
				} catch (Exception e) {
					logger.error("Applying consumption credit for adapterName: {}, projectId: {}, meteringId: {} failed.",
							usageIncr.adapter.adapterName, project.appId, usageIncr.meteringCycle.meteringId);
					throw e;
				}
	}

	/**
	 * Same drawdown as applyConsumptionCredit, applied to priced usage against the project's usage
	 * credits.
	 */
	private UsageIncremental applyUsageCredit(EntityManager ctx, UsageIncremental usageIncr, double usageValue) {
		Application project = (usageIncr.application.appType == AppType.Project) ?
				usageIncr.application : usageIncr.application.project;
				try {
					List<CreditUsage> credits = getUsageCredits(ctx, usageIncr.meteringCycle, project, true);

					double usageCredit = 0.0;
					boolean stop = false;
					for (CreditUsage credit : credits) {
						double creditInc;
						if (usageCredit + credit.creditRemain >= usageValue) {
							creditInc = usageValue - usageCredit;
							stop = true;
						} else {
							creditInc = credit.creditRemain;
						}
						usageCredit += creditInc;

						credit.creditRemain -= creditInc;
						ctx.merge(credit);

						CreditAllocation creditAllocation = new CreditAllocation(usageIncr, credit, creditInc);
						ctx.persist(creditAllocation);

						if (stop) break;
					}

					usageIncr.setUsageAndCredit(usageValue, usageCredit);
					ctx.merge(usageIncr);
					ctx.flush();

					return usageIncr;
				} catch (Exception e) {
					logger.error("Applying usage credit for adapterName: {}, projectId: {}, meteringId: {} failed.",
							usageIncr.adapter.adapterName, project.appId, usageIncr.meteringCycle.meteringId);
					throw e;
				}
	}

	/**
	 * Adds the increment to the running total for its billing cycle, application and adapter. The
	 * total is read under a write lock and created from the increment on first use.
	 */
	@SuppressWarnings("unchecked")
	private UsageCumulative addToCumulativeUsage(EntityManager ctx, UsageIncremental usageIncr) {
		try {
			String query = "SELECT u FROM UsageCumulative u "
					+ "WHERE u.billingCycle.billingId = :billingId"
					+ " AND   u.application.appId = :appId"
					+ " AND   u.adapter.adapterId = :adapterId ";
			Map<String, Object> params = new HashMap<>();
			params.put("billingId", usageIncr.meteringCycle.billingCycle.billingId);
			params.put("appId", usageIncr.application.appId);
			params.put("adapterId", usageIncr.adapter.adapterId);

			List<UsageCumulative> usageCumuls = (List<UsageCumulative>) runQuery(ctx, true, query, params);
			UsageCumulative usageCumul;

			if (usageCumuls.isEmpty()) {
				usageCumul = new UsageCumulative(usageIncr);
				ctx.persist(usageCumul);
			} else {
				if (usageCumuls.size() > 1) {
					logger.warn("More than one cumulative usage for"
							+ " adapterName: {}, project/appId: {}, billingId: {} found.",
							usageIncr.adapter.adapterName, usageIncr.application.appId,
							usageIncr.meteringCycle.billingCycle.billingId);
				}

				usageCumul = usageCumuls.get(0);
				usageCumul.plus(usageIncr);
				ctx.merge(usageCumul);
			}
			ctx.flush();

			return usageCumul;
		} catch (Exception e) {
			logger.error("Adding to cumulative usage for adapterName: {}, project/appId: {}, meteringId: {} failed.",
					usageIncr.adapter.adapterName, usageIncr.application.appId, usageIncr.meteringCycle.meteringId);
			throw e;
		}
	}

	/**
	 * Adds a cycle's per-application summary to the billing-cycle summary; on first use
	 * summaryIncr itself is persisted as that row.
	 */
	@SuppressWarnings("unchecked")
	private UsageSummary addToUsageSummary(EntityManager ctx, UsageSummary summaryIncr) {
		try {
			String query = "SELECT u FROM UsageSummary u "
					+ "WHERE u.billingCycle.billingId = :billingId"
					+ " AND   u.application.appId = :appId";
			Map<String, Object> params = new HashMap<>();
			params.put("billingId", summaryIncr.billingCycle.billingId);
			params.put("appId", summaryIncr.application.appId);

			List<UsageSummary> usageSums = (List<UsageSummary>) runQuery(ctx, true, query, params);
			UsageSummary usageSummary;

			if (usageSums.isEmpty()) {
				usageSummary = summaryIncr;
				ctx.persist(usageSummary);
			} else {
				if (usageSums.size() > 1) {
					logger.warn("More than one usage summary for"
							+ " project/appId: {}, billingId: {} found.",
							summaryIncr.application.appId, summaryIncr.billingCycle.billingId);
				}

				usageSummary = usageSums.get(0);
				usageSummary.plus(summaryIncr);
				ctx.merge(usageSummary);
			}
			ctx.flush();

			return usageSummary;
		} catch (Exception e) {
			logger.error("Saving usage summary for project/appId: {}, billingId: {} failed.",
					summaryIncr.application.appId, summaryIncr.billingCycle.billingId);
			throw e;
		}
	}

	/**
	 * Prices one metering cycle for every application that has a parent project. For each adapter
	 * with consumption it creates an incremental row, applies consumption credit, prices the
	 * remaining balance, applies usage credit and adds the result to the cumulative and summary
	 * totals. Subscribed features are then charged on the summed priced usage.
	 */
	private void addTaldadexUsage(EntityManager ctx, MeteringCycle meteringCycle) {
		List<Application> apps = getApplications(ctx, false);

		for (Application app : apps) {
			double featureUsageBase = 0.0;

			UsageSummary summaryIncr = new UsageSummary(meteringCycle.billingCycle, app);

			Map<Adapter, Double> consumpByAdapter = getConsumptionByAdapter(ctx, meteringCycle, app);
			for (Entry<Adapter, Double> consumption : consumpByAdapter.entrySet()) {
				Adapter adapter = consumption.getKey();

				UsageIncremental usageIncr = new UsageIncremental(meteringCycle, app, adapter);
				ctx.persist(usageIncr);
				// Flushed before credits are applied, so the row exists when allocation rows that
				// reference it are written.
				ctx.flush();

				double consumpValue = consumption.getValue();
				applyConsumptionCredit(ctx, usageIncr, consumpValue);

				double usageValue;
				// Event-counted adapters are priced at their tier's rate per million, others by
				// their weight; e.g. a balance of 2.5 at 4 units per million gives 10.
				if (adapter.componentType.unit == ConsumptionUnit.Events) {
					usageValue = usageIncr.consumpBalance * adapter.rate.unitsPerMillion;
				} else {
					usageValue = usageIncr.consumpBalance * adapter.weight;
				}

				if (usageValue > 0.0) {
					applyUsageCredit(ctx, usageIncr, usageValue);
					// The feature base adds up usage before usage credit is taken off; only
					// positive values count.
					featureUsageBase += usageValue;
				}

				addToCumulativeUsage(ctx, usageIncr);
				summaryIncr.plus(usageIncr);
			}

			List<Adapter> features = getSubscribedFeatures(ctx, meteringCycle, false);
			for (Adapter feature : features) {
				// E.g. a base of 10 and a feature weight of 0.2 give a feature usage of 2; a zero
				// base adds no feature row.
				double usageValue = featureUsageBase * feature.weight;
				if (usageValue > 0.0) {
					UsageIncremental usageIncr = new UsageIncremental(meteringCycle, app, feature);
					// A feature row has no metered consumption of its own, so consumption is set
					// to 1.0 with no credit before its usage is priced.
					usageIncr.setConsumptionAndCredit(1.0, 0.0);
					ctx.persist(usageIncr);
					ctx.flush();

					applyUsageCredit(ctx, usageIncr, usageValue);

					addToCumulativeUsage(ctx, usageIncr);
					summaryIncr.plus(usageIncr);
				}
			}

			addToUsageSummary(ctx, summaryIncr);
		}
	}

	/**
	 * SMS counterpart that prices each project's consumption per adapter. The cost per million
	 * comes from the SMS migration or replication rate, chosen by the adapter's application type;
	 * other types price at 0 and draw no usage credit. No feature charges are added.
	 */
	private void addSmsUsage(EntityManager ctx, MeteringCycle meteringCycle) {
		SmsRate smsRate = getSmsRate(ctx, false);
		List<Application> projects = getProjects(ctx, false);

		for (Application project: projects) {
			UsageSummary summaryIncr = new UsageSummary(meteringCycle.billingCycle, project);

			Map<Adapter, Double> consumpByAdapter = getConsumptionByAdapter(ctx, meteringCycle, project);
			for (Entry<Adapter, Double> consumption : consumpByAdapter.entrySet()) {
				Adapter adapter = consumption.getKey();

				UsageIncremental usageIncr = new UsageIncremental(meteringCycle, project, adapter);
				ctx.persist(usageIncr);
				ctx.flush();

				double consumpValue = consumption.getValue();
				applyConsumptionCredit(ctx, usageIncr, consumpValue);

				double usageValue = 0.0;
				switch (adapter.appType) {
				case SmsMigration:
					usageValue = usageIncr.consumpBalance * smsRate.unitsPerMigrationMil;
					break;
				case SmsReplication:
					usageValue = usageIncr.consumpBalance * smsRate.unitsPerReplicationMil;
					break;
				default: // don't do anything
				}
				if (usageValue > 0.0) {
					applyUsageCredit(ctx, usageIncr, usageValue);
				}

				addToCumulativeUsage(ctx, usageIncr);
				summaryIncr.plus(usageIncr);
			}

			addToUsageSummary(ctx, summaryIncr);
		}
	}

	/**
	 * Closes out the newest metering cycle for currentTime and computes its usage in one
	 * transaction, and returns true even when nothing is recorded. Because everything commits
	 * together, a failure also undoes the snapshot resets, so a retry prices the same consumption
	 * again from the start.
	 */
	public boolean recordUsage(long currentTime) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;
		MeteringCycle meteringCycle = null;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				meteringCycle = getLatestMeteringCycle(ctx, false);
				long curSchdBegin = Constants.Schedule_MeteringCycle.startOfSchedule(currentTime);

				boolean record = false;
				if (meteringCycle == null) {
					logger.warn("No metering cycle found for computing usage at current time: {}.",
							currentTime);
				} else if (currentTime < meteringCycle.startTime) {
					logger.warn("Clock went backward! Current time is: {}, but"
							+ " the last metering cycle with id: {} is in the future.",
							currentTime, meteringCycle.meteringId);
				} else if (meteringCycle.isClosed()) {
					logger.warn("Usage already computed for metering cycle with"
							+ " id: {} at current time: {}, skipping.",
							meteringCycle.meteringId, currentTime);
				} else if (currentTime < meteringCycle.endTime) {
					meteringCycle.endTime = currentTime;
					ctx.merge(meteringCycle);
					record = true;
				} else if (curSchdBegin <= meteringCycle.endTime) {
					record = true;
				} else if (curSchdBegin <= meteringCycle.billingCycle.endTime) {
					meteringCycle.endTime = curSchdBegin;
					ctx.merge(meteringCycle);
					record = true;
				}
				// Flushes any end-time change before pricing, so later queries in this transaction
				// use the new bounds.
				ctx.flush();

				if (record) {
					recordRates(ctx, meteringCycle);
					// Credits that expired before the cycle began are zeroed so they cannot be
					// drawn; after pricing, those that expire by the cycle's end are zeroed too.
					expireCredits(ctx, meteringCycle.startTime);

					addConsumptionsFromSnapshots(ctx, meteringCycle);
					if (Configs.isSmsProduct()) {
						addSmsUsage(ctx, meteringCycle);
					} else {
						addTaldadexUsage(ctx, meteringCycle);
					}
					expireCredits(ctx, meteringCycle.endTime);

					// Records when the usage was generated; the billing cycle then points to this
					// metering cycle as its latest one.
					meteringCycle.generatedAt = currentTime;
					ctx.merge(meteringCycle);

					BillingCycle billingCycle = meteringCycle.billingCycle;
					billingCycle.lastMeteringCycle = meteringCycle;
					ctx.merge(billingCycle);

					// Usage attached to the -1 fallback billing cycle still commits; it is only
					// logged as an orphan.
					if (billingCycle.billingId == -1L) {
						logger.error("Recorded usage for orphan metering cycle: {}", meteringCycle.toString());
					}
				}

				txn.commit();
				return true;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Record usage, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Recording usage for meteringId: {}, at: {} failed.",
							meteringCycle == null ? "." : meteringCycle.meteringId, currentTime, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

	/**
	 * Remote wrapper that reads a feature's accelerator on the executing node.
	 */
	public static class RemoteGetAcceleratorForFeature implements RemoteCall<Double> {
		private String feature;

		public RemoteGetAcceleratorForFeature(String feature) {
			this.feature = feature;
		}

		@Override
		public Double call() {
			return MeteringDb.get().getAcceleratorForFeature(feature);
		}
	}

	/**
	 * Returns the feature adapter's weight as a percentage, e.g. a weight of 0.25 gives 25.0, read
	 * in a short retried transaction.
	 */
	public Double getAcceleratorForFeature(String feature) {
		EntityManager ctx = null;
		EntityTransaction txn = null;
		int retryCount = 1;

		while (true) {
			try {
				ctx = getEntityManager();
				txn = ctx.getTransaction();
				txn.begin();

				Adapter adapter = getAdapterByName(ctx, ItemType.Feature, feature, false);

				txn.commit();
				return (adapter == null) ? 0.0 : adapter.weight * 100.0;
			} catch (Exception e) {
				if (txn != null && txn.isActive()) {
					try {
						txn.rollback();
					} catch (Exception ex) {
						// ignore
					}
				}

				logger.warn("Get feature accelerator, attempt {}/{} failed",
						retryCount, 3);
				if (retryCount >= 3) {
					logger.error("Obtaining accelerator value for feature: {} failed.", feature, e);
					throw e;
				} else {
					try {
						Thread.sleep(500L);
					} catch (InterruptedException i) {
						throw e;
					}
					retryCount++;
				}
			} finally {
				if (ctx != null) {
					ctx.clear();
					ctx.close();
				}
			}
		}
	}

}
