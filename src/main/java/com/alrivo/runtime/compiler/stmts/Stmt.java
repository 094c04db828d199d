package com.alrivo.runtime.compiler.stmts;

import java.io.UnsupportedEncodingException;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.Compiler;

public abstract class Stmt {

	public String sourceText;

	public abstract Object execute(Compiler c) throws MetaDataRepositoryException, UnsupportedEncodingException;

	public String getRedactedSourceText() {
		return sourceText;
	}

	@Override
	public String toString() {
		return sourceText != null ? sourceText : getClass().getSimpleName();
	}
}
