package com.alrivo.runtime.compiler.exprs;

import java.util.ArrayList;
import java.util.List;

/**
 * Holder for an operation and its arguments 

 */
public class ModifyExpr {
	/**
	 * Raw list that holds arguments of any kind.
	 */
	public ExprCmd op;
	public List args = new ArrayList();
}
