/*
 * Implements metadata tuple store, query and drop operations by wrapping each request's arguments
 * in a RemoteCall object and handing it to DistributedExecutionManager.execOnAny on the Hazelcast
 * instance for the stored cluster name. Each call object's call() fetches
 * MetaTupleRepository.getInstance() and forwards the same arguments to the matching repository
 * method, returning its result. executeRemoteOperation puts that single result into a one-element
 * collection. Each public method then takes element zero and casts it back to the expected type. A
 * shared INSTANCE is built during class loading from the default Hazelcast singleton's name.
 */
package com.alrivo.metaRepository;

import com.hazelcast.core.HazelcastInstance;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.TupleInfo.MetaTuple;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaTupleClientOps implements com.alrivo.metaRepository.MetaTupleInterface {

	private static Logger logger = LogManager.getLogger(MetaTupleClientOps.class);

	private final String clusterName;
	/**
	 * Created during class initialization, so HazelcastSingleton.get() must already be usable when
	 * this class is first touched.
	 */
	private static MetaTupleClientOps INSTANCE = new MetaTupleClientOps(HazelcastSingleton.get().getName());

	public static MetaTupleClientOps getINSTANCE() {
		return INSTANCE;
	}

	public MetaTupleClientOps(String clusterName) {
		this.clusterName = clusterName;
	}

	public void initialize() {
	}

	/**
	 * Returns a collection holding exactly one element, the value execOnAny returned for the
	 * action, which is why callers can read index zero.
	 */
	@SuppressWarnings("rawtypes" )
	public Collection executeRemoteOperation(RemoteCall action) {
		HazelcastInstance hz = HazelcastSingleton.get(clusterName);
		Collection results = new ArrayList();
		results.add(DistributedExecutionManager.execOnAny(hz, action));
		return results;
	}

	@Override
	public void putTupleObject(MetaTuple mTuple, AuthToken token) {

		Put putMetaTuple = new Put(mTuple, token);
		executeRemoteOperation(putMetaTuple);

	}

	/**
	 * Holds the tuple as a plain Object and casts it back to MetaTuple in call(), which always
	 * returns null because storing has no result.
	 */
	public static class Put implements RemoteCall<Object> {

		Object obj;
		AuthToken token;

		public Put(Object obj, AuthToken token) {
			this.obj = obj;
			this.token = token;
		}

		@Override
		public Object call() throws MetaDataRepositoryException {
			// Checked only when assertions are enabled; it requires that Server.server has been
			// set wherever this call runs.
			assert (Server.server != null);
			MetaTupleInterface metaTupleRepository = MetaTupleRepository.getInstance();
			metaTupleRepository.putTupleObject((MetaTuple) obj, token);
			return null;
		}
	}

	@Override
	public Set<MetaTuple> queryMetaTupleBySourceURITableName(EntityType type, String sourceURI, String tableName,
			AuthToken token) {
		Query action = new Query(type, sourceURI, tableName, token);
		Collection<Object> results = executeRemoteOperation(action);
		// Casts element zero back to a set; a null set from the repository comes through as null.
		return (Set<MetaTuple>) results.toArray()[0];
	}

	@Override
	public Set<MetaTuple> queryMetaTupleBySourceURI(EntityType type, String sourceURI, String tableName,
			AuthToken token) throws MetaDataRepositoryException {

		QueryBySourceURI action = new QueryBySourceURI(type, sourceURI, tableName, token);
		Collection<Object> results = executeRemoteOperation(action);
		return (Set<MetaTuple>) results.toArray()[0];
	}

	public static class Query implements RemoteCall<Object> {

		AuthToken token;
		String sourceURI;
		String tableName;
		EntityType type;

		public Query(EntityType type, String sourceURI, String tableName, AuthToken token) {
			this.token = token;
			this.sourceURI = sourceURI;
			this.tableName = tableName;
			this.type = type;
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object call() throws MetaDataRepositoryException {
			assert (Server.server != null);
			Set<MetaTuple> result = null;
			MetaTupleInterface metaTupleRepository = MetaTupleRepository.getInstance();
			result = metaTupleRepository.queryMetaTupleBySourceURITableName(type, sourceURI, tableName, token);
			return result;
		}

	}

	/**
	 * Reuses Query's fields and constructor, changing only which repository method call() invokes;
	 * tableName is forwarded here as well.
	 */
	public static class QueryBySourceURI extends Query {

		public QueryBySourceURI(EntityType type, String sourceURI, String tableName, AuthToken token) {
			super(type, sourceURI, tableName, token);
		}

		@SuppressWarnings("unchecked")
		@Override
		public Object call() throws MetaDataRepositoryException {
			assert (Server.server != null);
			Set<MetaTuple> result = null;
			MetaTupleInterface metaTupleRepository = MetaTupleRepository.getInstance();
			result = metaTupleRepository.queryMetaTupleBySourceURI(type, sourceURI, tableName, token);
			return result;
		}

	}

	@Override
	public boolean dropTupleBySourceURI(EntityType type, String sourceURI, AuthToken token) {

		Drop dropTupleBySourceURI = new Drop(type, sourceURI, token);
		Collection<Object> resultSet = executeRemoteOperation(dropTupleBySourceURI);
		// Unboxes the repository's boolean result taken from element zero.
		return (boolean) resultSet.toArray()[0];
	}

	public static class Drop implements RemoteCall<Object> {

		private static final long serialVersionUID = -7423381614430552934L;
		String sourceURI;
		AuthToken token;
		EntityType type;

		public Drop(EntityType type, String sourceURI, AuthToken token) {
			this.sourceURI = sourceURI;
			this.token = token;
			this.type = type;
		}

		@Override
		public Object call() throws MetaDataRepositoryException {
			assert (Server.server != null);
			boolean ret;
			MetaTupleInterface metaTupleRepository = MetaTupleRepository.getInstance();
			ret = metaTupleRepository.dropTupleBySourceURI(type, sourceURI, token);
			return ret;
		}

	}
}
