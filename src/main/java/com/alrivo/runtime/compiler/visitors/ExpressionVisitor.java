/*
 * Visitor over expression nodes with one method per node kind, each returning the Expr that takes
 * the visited node's place, so an implementation can rebuild the tree or hand nodes back
 * unchanged; T is an extra argument passed along with each call.
 */
package com.alrivo.runtime.compiler.visitors;

import com.alrivo.runtime.compiler.exprs.ArrayInitializer;
import com.alrivo.runtime.compiler.exprs.BoolExprPredicate;
import com.alrivo.runtime.compiler.exprs.CastExpr;
import com.alrivo.runtime.compiler.exprs.CastOperation;
import com.alrivo.runtime.compiler.exprs.ComparePredicate;
import com.alrivo.runtime.compiler.exprs.Constant;
import com.alrivo.runtime.compiler.exprs.ConstructorCall;
import com.alrivo.runtime.compiler.exprs.Expr;
import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.compiler.exprs.FuncCall;
import com.alrivo.runtime.compiler.exprs.IsNullPredicate;
import com.alrivo.runtime.compiler.exprs.LogicalPredicate;
import com.alrivo.runtime.compiler.exprs.NameRef;
import com.alrivo.runtime.compiler.exprs.NumericOperation;
import com.alrivo.runtime.compiler.exprs.ParamRef;
import com.alrivo.runtime.compiler.exprs.RowSetRef;

public interface ExpressionVisitor<T> {

	Expr visitArrayInitializer(ArrayInitializer expr, T params);

	Expr visitCastExpr(CastExpr expr, T params);

	Expr visitCastOperation(CastOperation expr, T params);

	Expr visitConstructorCall(ConstructorCall expr, T params);

	Expr visitFieldRef(FieldRef expr, T params);

	Expr visitFuncCall(FuncCall expr, T params);

	Expr visitNumericOperation(NumericOperation expr, T params);

	Expr visitRowSetRef(RowSetRef expr, T params);

	Expr visitConstant(Constant expr, T params);

	Expr visitNameRef(NameRef expr, T params);

	Expr visitParamRef(ParamRef expr, T params);

	/**
	 * Predicate visits also return plain Expr, so callers that need a Predicate must cast the
	 * result.
	 */
	Expr visitComparePredicate(ComparePredicate expr, T params);

	Expr visitLogicalPredicate(LogicalPredicate expr, T params);

	Expr visitIsNullPredicate(IsNullPredicate expr, T params);

	Expr visitBoolExprPredicate(BoolExprPredicate expr, T params);
}
