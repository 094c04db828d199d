/*
 * Operation codes that each Expr node carries, grouped as predicates, operations and constant
 * kinds; ArrayInitializer, CastExpr and RowSetRef use ARRAYINIT, CAST and ROWSET.
 */
package com.alrivo.runtime.compiler.exprs;

public enum ExprCmd {
    /* predicates */
    REF, EQ, NOTEQ, GT, GTEQ, LT, LTEQ, LIKE, BETWEEN, INSTANCEOF, INLIST, ISNULL, CHECKRECTYPE, BOOLEXPR, CASE, 
    /* operations */
    UMINUS, UPLUS, PLUS, MINUS, DIV, MUL, MOD, BITAND, BITOR, BITXOR, INVERT, LSHIFT, RSHIFT, URSHIFT, CONCAT, CAST, CONSTRUCTOR, CLASS, FUNC, FIELD, VAR, PATTERN_VAR, WILDCARD, ARRAYTYPE, ARRAYINIT, INDEX, DATASET, ROWSET, PACKAGE, TYPE, STATIC_FIELD, PARAMETER, OR, AND, NOT,
    /* const values */
    INT, LONG, NULL, BOOL, TIMESTAMP, DATETIME, INTERVAL, DOUBLE, FLOAT, STRING
}
