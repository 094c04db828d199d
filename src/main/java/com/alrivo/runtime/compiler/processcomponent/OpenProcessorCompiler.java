/*
 * Resolves a list of data sources into execution-plan data source entries. compile() runs
 * validateFrom first, which resolves each source through a resolver built by makeResolver; that
 * resolver registers data sets in the shared dataSets collection and hands out IDs from
 * nextDataSetID. genDataSourcesInfo then reads dataSets, so it only gives results after
 * validateFrom has filled it. The resolver reports an error for any predicate or join clause, so
 * only plain sources get through without errors.
 */
package com.alrivo.runtime.compiler.processcomponent;

import com.alrivo.runtime.TraceOptions;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.select.DataSet;
import com.alrivo.runtime.compiler.select.DataSets;
import com.alrivo.runtime.compiler.select.DataSource;
import com.alrivo.runtime.compiler.select.DataSourceJoin;
import com.alrivo.runtime.compiler.select.DataSourcePrimary;
import com.alrivo.runtime.compiler.select.Join;
import com.alrivo.runtime.compiler.select.TraslatedSchemaInfo;
import com.alrivo.runtime.meta.CQExecutionPlan;
import com.alrivo.runtime.utils.NamePolicy;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OpenProcessorCompiler {
	
	private DataSets dataSets = new DataSets();
	private final Compiler compiler;
	private final List<DataSource> dataSources;
	private final TraceOptions traceOptions;
	/**
	 * Counter for data set IDs, starting at 0; the assertion in genDataSourcesInfo expects these
	 * IDs to line up with positions in the returned list.
	 */
	private int nextDataSetID = 0;
	
	public OpenProcessorCompiler( Compiler compiler, List<DataSource> dataSources, TraceOptions traceOptions ) {
		this.compiler = compiler;
		this.dataSources = dataSources;
		this.traceOptions = traceOptions;
	}
		
	public List<CQExecutionPlan.DataSource> compile() throws Exception {
		this.validateFrom();
		List<CQExecutionPlan.DataSource> src = genDataSourcesInfo();
		return src;
	}

	private List<CQExecutionPlan.DataSource> genDataSourcesInfo() {
		List<CQExecutionPlan.DataSource> sources = new ArrayList<CQExecutionPlan.DataSource>();
		for( DataSet ds : dataSets ) {
			// Data sets for which isIterator() returns a non-null value are skipped; only the rest
			// become plan entries.
			if( null == ds.isIterator() ) {
				TraslatedSchemaInfo ts = ds.isTranslated();
				// A data set that isn't translated gets a null expected type ID.
				UUID expectedTypeID = ts == null ? null : ts.expectedTypeID();
				CQExecutionPlan.DataSource dsi = new CQExecutionPlan.DataSource( ds.getFullName(), ds.getUUID(), expectedTypeID );
				// Each kept data set's ID must equal its index in the output, e.g. the third kept
				// data set must have ID 2.
				assert ds.getID() == sources.size();
				sources.add(dsi);
			}
		}
		return sources;
	}

	/**
	 * Runs a first pass with the flag set to true over every source, then retries the unresolved
	 * primaries with the flag false until none are left. After that, each source is added through
	 * the resolver.
	 */
	private void validateFrom() throws Exception {
		DataSource.Resolver resolver = this.makeResolver();
		Map<String, DataSet> resolved = NamePolicy.makeNameMap();
		List<DataSourcePrimary> unresolved = new ArrayList<DataSourcePrimary>();
	
		for ( DataSource ds : dataSources ) {
			ds.resolveDataSource( resolver, resolved, unresolved, true );
		}
		while( !unresolved.isEmpty() ) {
			List<DataSourcePrimary> leftunresolved = new ArrayList<DataSourcePrimary>();
			for( DataSourcePrimary pds : unresolved ) {
				pds.resolveDataSource( resolver, resolved, leftunresolved, false );
			}
			// A pass that resolves nothing reports the first remaining source, e.g. 2 unresolved
			// before the pass and 2 after.
			if( leftunresolved.size() == unresolved.size() ) {
				this.error( "cannot resolved iterator", unresolved.get(0) );
			}
			unresolved = leftunresolved;
		}
		for ( DataSource ds : dataSources ) {
			ds.addDataSource( resolver );
		}
	}

	private DataSource.Resolver makeResolver() {
		return new DataSource.Resolver() {			

			@Override
			public void error(String message, Object info) {
				OpenProcessorCompiler.this.compiler.error( message, info );
			}

			@Override
			public int getNextDataSetID() {
				// Post-increment, so the first call returns 0, then 1, and so on.
				return OpenProcessorCompiler.this.nextDataSetID++;
			}

			@Override
			public TraceOptions getTraceOptions() {
				return OpenProcessorCompiler.this.traceOptions;
			}

			@Override
			public Class<?> getTypeInfo(TypeName typeName) {
                
				return OpenProcessorCompiler.this.compiler.getClass( typeName );
			}

			@Override
			public void addTypeID(UUID dataType) {
			}

			@Override
			public Join.Node addDataSet(DataSet ds) {
                
		        // A data set whose name is already present is reported, but a join node is still
		        // created and returned for it.
		        if( !OpenProcessorCompiler.this.dataSets.add(ds) )
		        	this.error( "datasource name duplication", ds.getName() );
		        return Join.createDataSetNode( ds );			
			}

			@Override
			public boolean isAdhoc() {
			    return false;
		    }

			@Override
			public com.alrivo.runtime.compiler.Compiler getCompiler() {
			    
				return OpenProcessorCompiler.this.compiler;
			}

			@Override
			public void addPredicate(Predicate predicate) {
				this.error( "Adding predicate not implemented", "" );
				
			}

			@Override
			public Join.Node addDataSourceJoin(DataSourceJoin dsJoin) {
				this.error( "Join clause not implemented", "" );
				return null;
			}
			
		};
	}
	
	/**
	 * Sends errors on to the compiler, just as the resolver does.
	 */
	private void error( String message, Object info ) {
		this.compiler.error(message, info);
	}
}
