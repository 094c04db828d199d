/*
 * Four predicate kinds: relation filter, constant expression, two-relation equijoin, filter after
 * join.
 */
package com.alrivo.runtime.compiler.select;

public enum PredicateType {
	
	RELATION_FILTER,
	CONSTANT_EXPRESSION,
	TWO_RELATION_EQUIJOIN,
	FILTER_AFTER_JOIN;
}
