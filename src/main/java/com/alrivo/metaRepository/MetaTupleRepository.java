/*
 * Routes meta tuple store, delete and query calls either to MetaTupleClientOps or to the local
 * MetaTupleDBOperations, decided each time by HazelcastSingleton.isClientMember(). The DB
 * operations reference is set once in the private constructor and is null on client members. Each
 * local branch is taken only when the same check reports a non-client member. Delete and query
 * calls pass the token and sourceURI to MDConstants.checkNullParams before routing.
 */
package com.alrivo.metaRepository;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.TupleInfo;
import com.alrivo.uuid.AuthToken;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MetaTupleRepository implements MetaTupleInterface {

	private final MetaTupleDBOperations metaTupleDbOps;
	private static MetaTupleRepository INSTANCE = new MetaTupleRepository();
	private static Logger logger = LogManager
			.getLogger(MetaTupleRepository.class);

	/**
	 * Runs during class initialisation, so the membership check here happens when this class is
	 * first loaded.
	 */
	private MetaTupleRepository() {
		if (!HazelcastSingleton.isClientMember()) {
			metaTupleDbOps = MetaTupleDBOperations.getInstance();
		} else {
			metaTupleDbOps = null;
		}
	}

	public static MetaTupleRepository getInstance() {
		return INSTANCE;
	}

	@Override
	public void initialize() throws MetaDataRepositoryException {
		// Nothing to initialize
	}

	@Override
	public void putTupleObject(TupleInfo.MetaTuple mTuple, AuthToken token) {

		if (HazelcastSingleton.isClientMember()) {
			MetaTupleClientOps.getINSTANCE().putTupleObject(mTuple, token);
		} else {
			// The boolean result of store is discarded. This method gives no signal that the tuple
			// was not stored, and it makes no null-parameter check.
			metaTupleDbOps.store(mTuple);
		}
	}

	@Override
	public boolean dropTupleBySourceURI(EntityType type, String sourceURI,
			AuthToken token) throws MetaDataRepositoryException {
		boolean result = false;
		MDConstants.checkNullParams("One of the input params is NULL. \n", new Object[]{token,sourceURI});

		if (HazelcastSingleton.isClientMember()) {
			result = MetaTupleClientOps.getINSTANCE().dropTupleBySourceURI(
					type, sourceURI, token);
		} else {
			// On the local path, the token is passed to the null check but not to the DB
			// operations.
			result = metaTupleDbOps.dropTupleBySourceURI(type, sourceURI);
		}
		return result;
	}

	@Override
	public Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURITableName(EntityType type,
			String sourceURI, String tableName, AuthToken token)
			throws MetaDataRepositoryException {
		Set<TupleInfo.MetaTuple> resultSet = null;
		MDConstants.checkNullParams("One of the input params is NULL. \n", new Object[]{token,sourceURI});

		if (HazelcastSingleton.isClientMember()) {
			return MetaTupleClientOps.getINSTANCE()
					.queryMetaTupleBySourceURITableName(type, sourceURI,
							tableName, token);
		} else {
			// A null result here can mean an unsupported type or a failed query, and it is
			// returned as is.
			resultSet = metaTupleDbOps.queryMetaTupleBySourceURITableName(type,
					sourceURI, tableName);
		}
		return resultSet;
	}

	@Override
	public Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURI(EntityType type,
			String sourceURI, String tableName, AuthToken token)
			throws MetaDataRepositoryException {
		Set<TupleInfo.MetaTuple> resultSet = null;
		MDConstants.checkNullParams("One of the input params is NULL. \n", new Object[]{token,sourceURI});

		if (HazelcastSingleton.isClientMember()) {
			return MetaTupleClientOps.getINSTANCE().queryMetaTupleBySourceURI(
					type, sourceURI, tableName, token);
		} else {
			resultSet = metaTupleDbOps.queryMetaTupleBySourceURI(type,
					sourceURI, tableName);
		}
		return resultSet;
	}

}
