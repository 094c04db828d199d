package com.alrivo.runtime.compiler.select;

/**
 * A FROM entry that joins other entries.
 */
public abstract class DataSourceJoin extends DataSource {
}
