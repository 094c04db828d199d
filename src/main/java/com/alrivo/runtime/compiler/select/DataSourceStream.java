/*
 * Resolves a stream named in FROM into a DataSet: it looks up the stream, picks the alias or the
 * stream name, rejects a name already used, gets the event class from the stream's data type and
 * records the result. addDataSource then hands that stored data set to the resolver, so it needs
 * resolveDataSource to have succeeded first.
 */
package com.alrivo.runtime.compiler.select;

import java.util.List;
import java.util.Map;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;

/**
 * A stream in a FROM clause, under its alias (the stream's name when there is none).
 */
public class DataSourceStream extends DataSourcePrimary {

	private final String streamName;
	private final String alias;
	/**
	 * Set only by a successful resolve; stays null after either error.
	 */
	private DataSet dataSet;

	public DataSourceStream(String streamName, String alias) {
		this.streamName = streamName;
		this.alias = alias;
	}

	@Override
	public void resolveDataSource(Resolver resolver, Map<String, DataSet> resolved, List<DataSourcePrimary> unresolved,
			boolean firstPass) throws MetaDataRepositoryException {
		MetaInfo.Stream stream = (MetaInfo.Stream) resolver.getCompiler().getContext().get(streamName, EntityType.STREAM);
		if (stream == null) {
			resolver.error("Stream does not exist", streamName);
			return;
		}
		String name = alias != null ? alias : stream.getName();
		if (resolved.containsKey(name)) {
			resolver.error("Data source name duplication", name);
			return;
		}
		Class<?> javaType = resolver.getTypeInfo(new TypeName(
				MetaInfo.MetaObject.nameOf(stream.dataType, resolver.getCompiler().getContext().getAuthToken()), 0));
		// An ID is taken only once the name is accepted, so an entry that fails uses none.
		dataSet = new DataSet(resolver.getNextDataSetID(), name, stream.getFullName(), stream.getUuid(),
				javaType, null, null);
		resolver.addTypeID(stream.dataType);
		resolved.put(name, dataSet);
	}

	@Override
	public Join.Node addDataSource(Resolver resolver) {
		return resolver.addDataSet(dataSet);
	}

	@Override
	public String toString() {
		return streamName + (alias == null ? "" : " " + alias);
	}
}
