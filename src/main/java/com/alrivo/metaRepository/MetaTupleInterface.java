package com.alrivo.metaRepository;

import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.TupleInfo;
import com.alrivo.uuid.AuthToken;

import java.util.Set;

/**
 * Entry points for storing, deleting and looking up MetaTuple records, tagged with the caller's
 * AuthToken.
 */
public interface MetaTupleInterface {

	/**
	 * Used to store a metatuple that was received from the external sources
	 * 
	 * @param mTuple
	 *            The received metatuple that needs to be stored
	 * @param token
	 *            The AuthToken of the request received from the external source
	 * 
	 */
	void putTupleObject(TupleInfo.MetaTuple mTuple, AuthToken token);

	void initialize() throws MetaDataRepositoryException;

	/**
	 * Used to drop all the MetaTuple objects for a source
	 * 
	 * @param sourceURI
	 *            The URI of the source for which the MetaTuple information
	 *            needs to be deleted
	 * @param token
	 *            The AuthToken of the request received from the external source
	 * 
	 * @return true, if the delete succeeded, else false
	 * 
	 * @throws MetaDataRepositoryException
	 */
	boolean dropTupleBySourceURI(EntityType type, String sourceURI,
			AuthToken token) throws MetaDataRepositoryException;

	/**
	 * Looks up the tuples recorded for one table of a source.
	 */
	Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURITableName(
			EntityType type, String sourceURI, String tableName, AuthToken token)
			throws MetaDataRepositoryException;

	/**
	 * Looks up tuples for a source; tableName is passed through to the implementation.
	 */
	Set<TupleInfo.MetaTuple> queryMetaTupleBySourceURI(
			EntityType type, String sourceURI, String tableName, AuthToken token)
			throws MetaDataRepositoryException;

}
