/*
 * Validates one stream source and then expressions against it. validateStream resolves the named
 * stream under an alias through a resolver that adds data sets to dataSets, type IDs to
 * recordedTypes and predicates to predicates. validateValueExpr and validatePredicateExpr run an
 * ExprValidationVisitor whose data set and field lookups go to dataSets. For that reason
 * validateStream has to run first, or field references find nothing.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.TraceOptions;
import com.alrivo.runtime.compiler.AST;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.TypeName;
import com.alrivo.runtime.compiler.exprs.Expr;
import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.compiler.exprs.ParamRef;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.exprs.ValueExpr;
import com.alrivo.runtime.compiler.visitors.ExprValidationVisitor;
import com.alrivo.runtime.exceptions.AmbiguousFieldNameException;
import com.alrivo.runtime.utils.Factory;
import com.alrivo.runtime.utils.NamePolicy;
import com.alrivo.uuid.UUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SourceExprCompiler {
	
	private DataSets dataSets = new DataSets();
	/**
	 * Post-incremented by the resolver, so the first data set gets ID 0.
	 */
	private int nextDataSetID = 0;
	
	private final List<Predicate> predicates = new ArrayList<Predicate>();
	private final Compiler compiler;
	private final TraceOptions traceOptions;
	
	/**
	 * Type IDs reported through the resolver's addTypeID, kept in call order.
	 */
	private final List<UUID> recordedTypes = new ArrayList<UUID>();
	
	
	/**
	 * Looked up by the validator's resolveAlias; a missing alias gives null.
	 */
	private final Map<String, Expr> alias2expr = Factory.makeMap();
	
	public SourceExprCompiler( Compiler compiler, TraceOptions traceOptions ) {
		this.compiler = compiler;
		this.traceOptions = traceOptions;
	}
	
	private DataSource.Resolver makeResolver() {
		return new DataSource.Resolver() {			

			@Override
			public void error(String message, Object info) {
				SourceExprCompiler.this.compiler.error( message, info );
			}

			@Override
			public int getNextDataSetID() {
				return SourceExprCompiler.this.nextDataSetID++;
			}

			@Override
			public TraceOptions getTraceOptions() {
				return SourceExprCompiler.this.traceOptions;
			}

			@Override
			public Class<?> getTypeInfo(TypeName typeName) {
                
				return SourceExprCompiler.this.compiler.getClass( typeName );
			}

			@Override
			public void addTypeID(UUID dataType) {
				recordedTypes.add( dataType );
			}

			@Override
			public Join.Node addDataSet(DataSet ds) {
                
		        // A duplicate data set name is reported, but a node is still returned.
		        if( !SourceExprCompiler.this.dataSets.add(ds) )
		        	this.error( "Datasource name duplication", ds.getName() );
		        return Join.createDataSetNode( ds );			
			}

			@Override
			public boolean isAdhoc() {
			    return false;
			}

			@Override
			public com.alrivo.runtime.compiler.Compiler getCompiler() {
			    
				return SourceExprCompiler.this.compiler;
			}

			@Override
			public void addPredicate(Predicate predicate) {
				predicates.add( predicate );
			}

			@Override
			public Join.Node addDataSourceJoin(DataSourceJoin dsJoin) {
				return null;
			}
		};
	}
	
	
	/**
	 * Only one resolution pass is made, with the flag set to true and no retry; any source left
	 * unresolved is reported at once, before the data source is added.
	 */
	public void validateStream( String fullStreamName, String alias ) throws MetaDataRepositoryException {
		DataSource.Resolver resolver = this.makeResolver();
		DataSource dataSource = AST.SourceStream(fullStreamName, null, alias);
		Map<String, DataSet> resolved = NamePolicy.makeNameMap();
		List<DataSourcePrimary> unresolved = new ArrayList<DataSourcePrimary>();	
		dataSource.resolveDataSource( resolver, resolved, unresolved, true );
		// Only the first unresolved source is passed to the error.
		if(unresolved.size() > 0)
			compiler.error("Can not resolve data source ", unresolved.get(0));
		dataSource.addDataSource( resolver );
	}
	private Expr validateExpr( Expr expr ) {
		// A new parameter map is made for each validation, so parameters from one expression don't
		// carry over to the next.
		Map<String, ParamRef> parameters = Factory.makeNameLinkedMap();
		
		ExprValidator validator = new ExprValidator( this.compiler, parameters, false, false ) {			

			@Override
			public void setHaveAggFuncs() {
			}

			@Override
			public DataSet getDataSet(String dataSetFullName) {
				return dataSets.get( dataSetFullName );
			}

			@Override
			public FieldRef findField(String fieldName) {
				// A name that matches fields in more than one data set is reported and yields
				// null, not an exception.
				try {
					return dataSets.findField( fieldName );
				} catch (AmbiguousFieldNameException e) {
					this.error( "Ambiguous field name reference", fieldName );
					return null;
				}
			}

			@Override
			public Expr resolveAlias(String alias) {
				return alias2expr.get( alias );
			}

			
		};
		return new ExprValidationVisitor( validator ).validate(expr);
		
	}

	public ValueExpr validateValueExpr(ValueExpr expr) {
		// The validated result is cast back to the input's kind, so a visitor returning another
		// Expr type would throw ClassCastException.
		return (ValueExpr) this.validateExpr( expr );
	}

	public Predicate validatePredicateExpr(Predicate expr) {
		return  (Predicate) this.validateExpr( expr );
	}
	
}
