package com.alrivo.runtime.compiler.select;

import java.util.Map;

import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exprs.Expr;
import com.alrivo.runtime.compiler.exprs.FieldRef;
import com.alrivo.runtime.compiler.exprs.ParamRef;

/**
 * What an expression validator asks of the component whose expressions it checks: its data sets, its
 * fields, its aliases; and the type rules every component shares.
 */
public abstract class ExprValidator {

	private final Compiler compiler;
	private final Map<String, ParamRef> parameters;
	protected final boolean acceptWildcard;
	protected final boolean acceptAggregates;

	public ExprValidator(Compiler compiler, Map<String, ParamRef> parameters, boolean acceptWildcard,
			boolean acceptAggregates) {
		this.compiler = compiler;
		this.parameters = parameters;
		this.acceptWildcard = acceptWildcard;
		this.acceptAggregates = acceptAggregates;
	}

	public abstract void setHaveAggFuncs();

	public abstract DataSet getDataSet(String dataSetName);

	public abstract FieldRef findField(String fieldName);

	public abstract Expr resolveAlias(String alias);

	public void error(String message, Object info) {
		compiler.error(message, info);
	}

	/** The parameter of that name, the one already met if it was. */
	public ParamRef addParameter(ParamRef param) {
		// putIfAbsent keeps the first ParamRef under each name, so every use of a parameter shares
		// one object.
		ParamRef known = parameters.putIfAbsent(param.name, param);
		return known != null ? known : param;
	}

	/** The primitive type of a numeric type (primitive or boxed), or null for any other type. */
	public static Class<?> numericType(Class<?> type) {
		if (type == int.class || type == Integer.class)
			return int.class;
		if (type == long.class || type == Long.class)
			return long.class;
		if (type == double.class || type == Double.class)
			return double.class;
		if (type == float.class || type == Float.class)
			return float.class;
		// short and byte count as int, as they do in Java arithmetic: short plus byte is computed
		// as int.
		if (type == short.class || type == Short.class || type == byte.class || type == Byte.class)
			return int.class;
		// Callers test for null to tell numeric types from the rest.
		return null;
	}

	/** The primitive type two numeric types are brought to before an operation on them. */
	public static Class<?> promote(Class<?> a, Class<?> b) {
		// The widest type wins, in the order double, float, long, int. Long with Float gives
		// float, and a non-numeric type counts as int here.
		Class<?> x = numericType(a);
		Class<?> y = numericType(b);
		if (x == double.class || y == double.class)
			return double.class;
		if (x == float.class || y == float.class)
			return float.class;
		if (x == long.class || y == long.class)
			return long.class;
		return int.class;
	}

	public static boolean isBoolean(Class<?> type) {
		return type == boolean.class || type == Boolean.class;
	}

	/** The wrapper class of a primitive type. */
	public static Class<?> boxed(Class<?> prim) {
		if (prim == int.class)
			return Integer.class;
		if (prim == long.class)
			return Long.class;
		if (prim == double.class)
			return Double.class;
		if (prim == float.class)
			return Float.class;
		if (prim == boolean.class)
			return Boolean.class;
		// Any other type comes back unchanged, short, byte and char included.
		return prim;
	}
}
