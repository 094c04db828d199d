/*
 * Lowers validated expression trees into straight-line statements that assign each sub-result to a
 * generated field. gen dispatches by node class; each gen method first generates its operands into
 * the same buffer, then appends one assignment to a new field and returns that field. Instance
 * fields are named e0, e1 and so on in creation order; string constants become static fields s0,
 * s1 and so on, set in the class initializer. The declaration methods and getStaticInitExprs read
 * the lists genExpr fills, so they must run after every genExpr call to cover all fields.
 */
package com.alrivo.runtime.compiler.select;

import java.util.ArrayList;
import java.util.List;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;

import com.alrivo.runtime.Pair;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.compiler.exprs.BoolExprPredicate;
import com.alrivo.runtime.compiler.exprs.ComparePredicate;
import com.alrivo.runtime.compiler.exprs.Constant;
import com.alrivo.runtime.compiler.exprs.DataSetFieldRef;
import com.alrivo.runtime.compiler.exprs.Expr;
import com.alrivo.runtime.compiler.exprs.ExprCmd;
import com.alrivo.runtime.compiler.exprs.IsNullPredicate;
import com.alrivo.runtime.compiler.exprs.LogicalPredicate;
import com.alrivo.runtime.compiler.exprs.NumericOperation;
import com.alrivo.runtime.compiler.exprs.ValueExpr;

/**
 * Generates Java source, in the subset javassist compiles (no generics, explicit casts and boxing), that
 * evaluates validated expressions of a class extending ExprEvalLibrary. Each expression's value goes
 * into a field of the class; the code that computes it assumes the current rows are set.
 */
public abstract class ExprGenerator {

	private final Compiler compiler;
	protected final boolean isAdhoc;
	/**
	 * The list size gives the next index, so names never repeat within one generator.
	 */
	private final List<Var> vars = new ArrayList<Var>();
	private final List<Var> staticVars = new ArrayList<Var>();
	private final List<String> staticInitExprs = new ArrayList<String>();

	public ExprGenerator(Compiler compiler, boolean isAdhoc) {
		this.compiler = compiler;
		this.isAdhoc = isAdhoc;
	}

	/** Which earlier event an expression that reads a previous event reads. */
	public abstract void setPrevEventIndex(int index);

	/** The field that will hold the expression's value and the statements that compute it. */
	public Pair<Var, String> genExpr(Expr expr) {
		StringBuilder code = new StringBuilder();
		Var v = gen(expr, code);
		return new Pair<Var, String>(v, code.toString());
	}

	public void genStaticVarsDeclaration(CtClass cc, StringBuilder src) throws CannotCompileException {
		for (Var v : staticVars) {
			addField("public static " + typeName(v.getType()) + " " + v.getName() + ";", cc, src);
		}
	}

	public void genVarsDeclaration(CtClass cc, StringBuilder src) throws CannotCompileException {
		for (Var v : vars) {
			addField("public " + typeName(v.getType()) + " " + v.getName() + ";", cc, src);
		}
	}

	/** Assignments of the static fields, for the class initializer. */
	public List<String> getStaticInitExprs() {
		return staticInitExprs;
	}

	private static void addField(String decl, CtClass cc, StringBuilder src) throws CannotCompileException {
		cc.addField(CtField.make(decl, cc));
		// The declaration is added to the class and also appended to src, one per line.
		src.append(decl).append("\n");
	}

	private static String typeName(Class<?> type) {
		return type.isArray() ? typeName(type.getComponentType()) + "[]" : type.getName();
	}

	private Var newVar(Class<?> type) {
		// Named from the current count: the first call gives e0, the next e1.
		Var v = new Var("e" + vars.size(), type);
		vars.add(v);
		return v;
	}

	private Var gen(Expr expr, StringBuilder code) {
		// Nodes of any other class are reported to the compiler and give null.
		if (expr instanceof Constant)
			return genConstant((Constant) expr, code);
		if (expr instanceof DataSetFieldRef)
			return genField((DataSetFieldRef) expr, code);
		if (expr instanceof NumericOperation)
			return genArithmetic((NumericOperation) expr, code);
		if (expr instanceof ComparePredicate)
			return genCompare((ComparePredicate) expr, code);
		if (expr instanceof LogicalPredicate)
			return genLogical((LogicalPredicate) expr, code);
		if (expr instanceof IsNullPredicate)
			return genIsNull((IsNullPredicate) expr, code);
		if (expr instanceof BoolExprPredicate)
			return genBoolExpr((BoolExprPredicate) expr, code);
		compiler.error("Cannot generate code for expression", expr);
		return null;
	}

	private Var genConstant(Constant c, StringBuilder code) {
		// Strings are set once in the static initializer, not in the per-row code, for example s0
		// = "a\"b";
		if (c.op == ExprCmd.STRING) {
			Var s = new Var("s" + staticVars.size(), String.class);
			staticVars.add(s);
			staticInitExprs.add(s.getName() + " = " + stringLiteral((String) c.value) + ";\n");
			return s;
		}
		Var v = newVar(c.getType());
		code.append(v.getName()).append(" = ").append(literal(c)).append(";\n");
		return v;
	}

	private static String literal(Constant c) {
		// LONG gets an L suffix so a value such as 5000000000 compiles as a long literal; DOUBLE
		// is written with a double cast; other codes print the value as it is.
		switch (c.op) {
		case NULL:
			return "null";
		case LONG:
			return c.value + "L";
		case DOUBLE:
			return "(double) " + c.value;
		default:
			return String.valueOf(c.value);
		}
	}

	private static String stringLiteral(String s) {
		StringBuilder sb = new StringBuilder("\"");
		// Escapes quote, backslash, newline, carriage return and tab; other characters are copied,
		// so abc"d becomes "abc\"d".
		for (char ch : s.toCharArray()) {
			switch (ch) {
			case '"':
				sb.append("\\\"");
				break;
			case '\\':
				sb.append("\\\\");
				break;
			case '\n':
				sb.append("\\n");
				break;
			case '\r':
				sb.append("\\r");
				break;
			case '\t':
				sb.append("\\t");
				break;
			default:
				sb.append(ch);
			}
		}
		return sb.append('"').toString();
	}

	private Var genField(DataSetFieldRef f, StringBuilder code) {
		Var v = newVar(f.getType());
		// The row of the data set ID cast to its row class, for example ((T) getRowData(2)); the
		// field ref writes the access on that text.
		String row = "((" + typeName(f.getRowType()) + ") getRowData(" + f.getDataSetID() + "))";
		code.append(v.getName()).append(" = ").append(f.genFieldAccess(row)).append(";\n");
		return v;
	}

	/** The value of a numeric variable as the given primitive type. */
	private static String numeric(Var v, Class<?> prim) {
		// A primitive is cast directly, for example ((long) e3); a boxed value is cast to its
		// class and unboxed, for example ((java.lang.Integer) e3).longValue().
		if (v.getType().isPrimitive())
			return "((" + prim.getName() + ") " + v.getName() + ")";
		return "((" + typeName(v.getType()) + ") " + v.getName() + ")." + prim.getName() + "Value()";
	}

	private static String boolValue(Var v) {
		return v.getType().isPrimitive() ? v.getName() : v.getName() + ".booleanValue()";
	}

	/** A test that none of the variables of reference type is null, or null when none can be. */
	private static String notNull(Var... vs) {
		StringBuilder sb = new StringBuilder();
		for (Var v : vs) {
			// Only reference types can be null, so primitives add nothing; two boxed vars give e1
			// != null && e2 != null.
			if (!v.getType().isPrimitive()) {
				if (sb.length() > 0)
					sb.append(" && ");
				sb.append(v.getName()).append(" != null");
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}

	private Var genArithmetic(NumericOperation op, StringBuilder code) {
		List<Var> args = new ArrayList<Var>();
		// Operands are generated first so their statements come before this one.
		for (ValueExpr arg : op.args)
			args.add(gen(arg, code));
		Class<?> type = op.getType();
		Class<?> prim = ExprValidator.numericType(type);
		String value;
		if (op.op == ExprCmd.UMINUS) {
			value = "-" + numeric(args.get(0), prim);
		} else {
			value = numeric(args.get(0), prim) + " " + javaOperator(op.op) + " " + numeric(args.get(1), prim);
		}
		// For a Long result of e0 + e1 with an Integer and a long operand this gives ((long)
		// (((java.lang.Integer) e0).longValue() + ((long) e1))).
		value = "((" + prim.getName() + ") (" + value + "))";
		Var v = newVar(type);
		// A primitive result is assigned directly; a boxed one is null when any boxed operand is
		// null, and otherwise boxed with valueOf, for example java.lang.Long.valueOf(...).
		if (type.isPrimitive()) {
			code.append(v.getName()).append(" = ").append(value).append(";\n");
		} else {
			String test = notNull(args.toArray(new Var[0]));
			code.append("if (").append(test).append(") ").append(v.getName()).append(" = ")
					.append(typeName(type)).append(".valueOf(").append(value).append(");\n");
			code.append("else ").append(v.getName()).append(" = null;\n");
		}
		return v;
	}

	/**
	 * Maps arithmetic and comparison codes to Java operators; any other code throws
	 * IllegalArgumentException.
	 */
	private static String javaOperator(ExprCmd op) {
		switch (op) {
		case PLUS:
			return "+";
		case MINUS:
			return "-";
		case MUL:
			return "*";
		case DIV:
			return "/";
		case EQ:
			return "==";
		case NOTEQ:
			return "!=";
		case GT:
			return ">";
		case GTEQ:
			return ">=";
		case LT:
			return "<";
		case LTEQ:
			return "<=";
		default:
			throw new IllegalArgumentException(op.toString());
		}
	}

	private Var genCompare(ComparePredicate cmp, StringBuilder code) {
		Var a = gen(cmp.args.get(0), code);
		Var b = gen(cmp.args.get(1), code);
		String test;
		// The first operand's type picks the form: numbers as primitives of a common type,
		// booleans with the operator, other objects with equals for EQ and NOTEQ and compareTo for
		// ordering.
		if (ExprValidator.numericType(a.getType()) != null) {
			// For example int and Double are compared as double.
			Class<?> prim = ExprValidator.promote(a.getType(), b.getType());
			test = numeric(a, prim) + " " + javaOperator(cmp.op) + " " + numeric(b, prim);
		} else if (ExprValidator.isBoolean(a.getType())) {
			test = boolValue(a) + " " + javaOperator(cmp.op) + " " + boolValue(b);
		} else if (cmp.op == ExprCmd.EQ || cmp.op == ExprCmd.NOTEQ) {
			test = (cmp.op == ExprCmd.NOTEQ ? "!" : "") + a.getName() + ".equals(" + b.getName() + ")";
		} else {
			test = "((java.lang.Comparable) " + a.getName() + ").compareTo(" + b.getName() + ") "
					+ javaOperator(cmp.op) + " 0";
		}
		Var v = newVar(boolean.class);
		String guard = notNull(a, b);
		// A null operand makes the result false, for NOTEQ too, because the null tests are joined
		// with && ahead of the comparison.
		code.append(v.getName()).append(" = ").append(guard == null ? "" : guard + " && ").append(test).append(";\n");
		return v;
	}

	private Var genLogical(LogicalPredicate p, StringBuilder code) {
		// The result field is made before the operands, so it gets the lower number.
		Var v = newVar(boolean.class);
		Var a = gen(p.args.get(0), code);
		if (p.op == ExprCmd.NOT) {
			code.append(v.getName()).append(" = !").append(a.getName()).append(";\n");
			return v;
		}
		// The second operand's statements go into a separate buffer placed inside the if, so they
		// run only when the first does not decide: for AND when it is true, for OR when it is
		// false.
		StringBuilder second = new StringBuilder();
		Var b = gen(p.args.get(1), second);
		boolean and = p.op == ExprCmd.AND;
		// Starts at the deciding value: false for AND, true for OR.
		code.append(v.getName()).append(" = ").append(and ? "false" : "true").append(";\n");
		code.append("if (").append(and ? "" : "!").append(a.getName()).append(") {\n").append(second)
				.append(v.getName()).append(" = ").append(b.getName()).append(";\n}\n");
		return v;
	}

	private Var genIsNull(IsNullPredicate p, StringBuilder code) {
		Var a = gen(p.arg, code);
		Var v = newVar(boolean.class);
		// A primitive is never null, so the result is the flag itself: false for IS NULL, true for
		// IS NOT NULL.
		if (a.getType().isPrimitive()) {
			code.append(v.getName()).append(" = ").append(p.negated).append(";\n");
		} else {
			code.append(v.getName()).append(" = ").append(a.getName()).append(p.negated ? " != null" : " == null")
					.append(";\n");
		}
		return v;
	}

	private Var genBoolExpr(BoolExprPredicate p, StringBuilder code) {
		Var a = gen(p.arg, code);
		Var v = newVar(boolean.class);
		// A null boolean value makes the result false.
		String guard = notNull(a);
		code.append(v.getName()).append(" = ").append(guard == null ? "" : guard + " && ").append(boolValue(a))
				.append(";\n");
		return v;
	}
}
