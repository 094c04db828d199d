package com.alrivo.runtime.compiler.select;

/**
 * A FROM entry that is one data set, as opposed to a join of entries.
 */
public abstract class DataSourcePrimary extends DataSource {
}
