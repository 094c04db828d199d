package com.alrivo.runtime.compiler.select;

import java.util.List;
import java.util.Map;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.TraceOptions;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.uuid.UUID;

/**
 * An entry of a FROM clause. Resolution first finds what each entry names (an entry that depends on
 * another one may wait for a later pass), then adds the resolved data sets to the component.
 */
public abstract class DataSource {

	/** What a component offers its data sources while they resolve. */
	public interface Resolver {

		void error(String message, Object info);

		/**
		 * Data set ids come from here, numbered in the order the data sets are resolved.
		 */
		int getNextDataSetID();

		TraceOptions getTraceOptions();

		Class<?> getTypeInfo(TypeName typeName);

		void addTypeID(UUID dataType);

		Join.Node addDataSet(DataSet ds);

		boolean isAdhoc();

		Compiler getCompiler();

		void addPredicate(Predicate predicate);

		Join.Node addDataSourceJoin(DataSourceJoin dsJoin);
	}

	/**
	 * Resolves the names of this entry into data sets kept in resolved under their names. A primary
	 * that needs a data set not resolved yet goes into unresolved, unless firstPass is false, when
	 * that is an error.
	 */
	public abstract void resolveDataSource(Resolver resolver, Map<String, DataSet> resolved,
			List<DataSourcePrimary> unresolved, boolean firstPass) throws MetaDataRepositoryException;

	/** Adds the resolved data sets to the component. */
	public abstract Join.Node addDataSource(Resolver resolver) throws MetaDataRepositoryException;
}
