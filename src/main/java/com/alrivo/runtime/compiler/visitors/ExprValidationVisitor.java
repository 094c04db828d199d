/*
 * Walks an expression tree bottom-up, rebuilding each node from its validated children: names
 * become field references or aliased expressions, parameters go to the validator, arithmetic gets
 * a result type and comparisons are type-checked. Each problem is reported to the ExprValidator,
 * after which the method returns the unresolved or rebuilt node. Casts, function and constructor
 * calls, array initializers and row set references are refused.
 */
package com.alrivo.runtime.compiler.visitors;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import com.alrivo.runtime.compiler.exprs.ArithmeticOperation;
import com.alrivo.runtime.compiler.exprs.ArrayInitializer;
import com.alrivo.runtime.compiler.exprs.BoolExprPredicate;
import com.alrivo.runtime.compiler.exprs.CastExpr;
import com.alrivo.runtime.compiler.exprs.CastOperation;
import com.alrivo.runtime.compiler.exprs.ComparePredicate;
import com.alrivo.runtime.compiler.exprs.Constant;
import com.alrivo.runtime.compiler.exprs.ConstructorCall;
import com.alrivo.runtime.compiler.exprs.DataSetFieldRef;
import com.alrivo.runtime.compiler.exprs.Expr;
import com.alrivo.runtime.compiler.exprs.ExprCmd;
import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.compiler.exprs.FuncCall;
import com.alrivo.runtime.compiler.exprs.IsNullPredicate;
import com.alrivo.runtime.compiler.exprs.LogicalPredicate;
import com.alrivo.runtime.compiler.exprs.NameRef;
import com.alrivo.runtime.compiler.exprs.NumericOperation;
import com.alrivo.runtime.compiler.exprs.ParamRef;
import com.alrivo.runtime.compiler.exprs.Predicate;
import com.alrivo.runtime.compiler.exprs.RowSetRef;
import com.alrivo.runtime.compiler.exprs.ValueExpr;
import com.alrivo.runtime.compiler.select.DataSet;
import com.alrivo.runtime.compiler.select.ExprValidator;
import com.alrivo.runtime.utils.NamePolicy;

/**
 * Resolves the names of an expression to fields of the component's data sets and checks the types of
 * its operations; returns the resolved expression.
 */
public class ExprValidationVisitor implements ExpressionVisitor<Object> {

	private final ExprValidator validator;

	public ExprValidationVisitor(ExprValidator validator) {
		this.validator = validator;
	}

	/**
	 * Dispatches through the node's visit method; this visitor ignores the params argument, so
	 * null is passed.
	 */
	public Expr validate(Expr expr) {
		return expr.visit(this, null);
	}

	/**
	 * The cast holds only while each visit method returns a value node for a value node; any other
	 * result fails here with ClassCastException.
	 */
	private ValueExpr value(ValueExpr expr) {
		return (ValueExpr) validate(expr);
	}

	private Predicate condition(Predicate expr) {
		return (Predicate) validate(expr);
	}

	private static String typeName(Class<?> type) {
		return type.getSimpleName();
	}

	private Expr notSupported(Expr expr) {
		validator.error("Expression not supported in this context", expr);
		return expr;
	}

	@Override
	public Expr visitConstant(Constant expr, Object params) {
		return expr;
	}

	@Override
	public Expr visitNameRef(NameRef expr, Object params) {
		// Qualified name such as s.price: the qualifier must name a data set of the component, and
		// the field is looked up on that data set's Java type.
		if (expr.qualifier != null) {
			DataSet ds = validator.getDataSet(expr.qualifier);
			if (ds == null) {
				validator.error("Unknown data source", expr.qualifier);
				return expr;
			}
			try {
				// A data set without a Java type falls through to the same no-such-field error.
				if (ds.getJavaType() != null) {
					return new DataSetFieldRef(ds.getID(), NamePolicy.getField(ds.getJavaType(), expr.name));
				}
			} catch (NoSuchFieldException e) {
				// reported below
			}
			validator.error("No such field in " + ds.getName(), expr.name);
			return expr;
		}
		// An alias is tried before any field, so an alias hides a field of the same name.
		Expr aliased = validator.resolveAlias(expr.name);
		if (aliased != null)
			return aliased;
		FieldRef f = validator.findField(expr.name);
		if (f == null) {
			validator.error("No such field", expr.name);
			return expr;
		}
		return f;
	}

	@Override
	public Expr visitParamRef(ParamRef expr, Object params) {
		return validator.addParameter(expr);
	}

	@Override
	public Expr visitFieldRef(FieldRef expr, Object params) {
		return expr;
	}

	@Override
	public Expr visitNumericOperation(NumericOperation expr, Object params) {
		List<ValueExpr> args = new ArrayList<ValueExpr>();
		boolean nullable = false;
		for (ValueExpr arg : expr.args) {
			ValueExpr v = value(arg);
			// A non-numeric operand is reported but still kept in the rebuilt operation.
			if (ExprValidator.numericType(v.getType()) == null) {
				validator.error("Operator " + ArithmeticOperation.operatorText(expr.op) + " needs numbers, not "
						+ typeName(v.getType()), v);
			}
			// Any non-primitive operand makes the result boxed: for an int and an Integer operand,
			// nullable becomes true and the promoted type goes through ExprValidator.boxed.
			nullable |= !v.getType().isPrimitive();
			args.add(v);
		}
		// One operand gives its own numeric type; otherwise only the first two operands are
		// promoted to find the type.
		Class<?> type = args.size() == 1 ? ExprValidator.numericType(args.get(0).getType())
				: ExprValidator.promote(args.get(0).getType(), args.get(1).getType());
		// The rebuilt node is an ArithmeticOperation whatever NumericOperation came in.
		NumericOperation result = new ArithmeticOperation(expr.op, args);
		result.setType(nullable ? ExprValidator.boxed(type) : type);
		return result;
	}

	@Override
	public Expr visitComparePredicate(ComparePredicate expr, Object params) {
		ValueExpr a = value(expr.args.get(0));
		ValueExpr b = value(expr.args.get(1));
		String op = ComparePredicate.operatorText(expr.op);
		// A NULL literal on either side is reported, yet the type check below still runs.
		if (a.op == ExprCmd.NULL || b.op == ExprCmd.NULL) {
			validator.error("Comparison with NULL is never true, use IS NULL or IS NOT NULL", expr);
		}
		Class<?> ta = a.getType();
		Class<?> tb = b.getType();
		// Every operator other than EQ and NOTEQ needs ordered operands.
		boolean ordering = expr.op != ExprCmd.EQ && expr.op != ExprCmd.NOTEQ;
		boolean ok;
		// Numbers compare only with numbers, under any operator; booleans only with booleans and
		// only for equality; any other pair must be exactly the same non-primitive class, which
		// must implement Comparable for ordering. E.g. String < String passes, Boolean < Boolean
		// and a number against a String fail.
		if (ExprValidator.numericType(ta) != null || ExprValidator.numericType(tb) != null) {
			ok = ExprValidator.numericType(ta) != null && ExprValidator.numericType(tb) != null;
		} else if (ExprValidator.isBoolean(ta) || ExprValidator.isBoolean(tb)) {
			ok = ExprValidator.isBoolean(ta) && ExprValidator.isBoolean(tb) && !ordering;
		} else {
			ok = ta == tb && !ta.isPrimitive() && (!ordering || Comparable.class.isAssignableFrom(ta));
		}
		if (!ok) {
			validator.error("Type mismatch: operator " + op + " cannot compare " + a + " (" + typeName(ta) + ") with "
					+ b + " (" + typeName(tb) + ")", expr);
		}
		List<ValueExpr> args = new ArrayList<ValueExpr>();
		args.add(a);
		args.add(b);
		return new ComparePredicate(expr.op, args);
	}

	@Override
	public Expr visitLogicalPredicate(LogicalPredicate expr, Object params) {
		List<Predicate> args = new ArrayList<Predicate>();
		for (Predicate p : expr.args)
			args.add(condition(p));
		return new LogicalPredicate(expr.op, args);
	}

	@Override
	public Expr visitIsNullPredicate(IsNullPredicate expr, Object params) {
		return new IsNullPredicate(value(expr.arg), expr.negated);
	}

	@Override
	public Expr visitBoolExprPredicate(BoolExprPredicate expr, Object params) {
		ValueExpr v = value(expr.arg);
		// A value used as a condition must be boolean; otherwise it is reported but still wrapped.
		if (!ExprValidator.isBoolean(v.getType())) {
			validator.error("Not a condition: " + v + " is " + typeName(v.getType()), v);
		}
		return new BoolExprPredicate(v);
	}

	@Override
	public Expr visitArrayInitializer(ArrayInitializer expr, Object params) {
		return notSupported(expr);
	}

	@Override
	public Expr visitCastExpr(CastExpr expr, Object params) {
		return notSupported(expr);
	}

	@Override
	public Expr visitCastOperation(CastOperation expr, Object params) {
		return notSupported(expr);
	}

	@Override
	public Expr visitConstructorCall(ConstructorCall expr, Object params) {
		return notSupported(expr);
	}

	@Override
	public Expr visitFuncCall(FuncCall expr, Object params) {
		return notSupported(expr);
	}

	@Override
	public Expr visitRowSetRef(RowSetRef expr, Object params) {
		return notSupported(expr);
	}
}
