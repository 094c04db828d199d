/*
 * Abstract holder exposing a MetaInfo WActionStore and its store view, plus a string form.
 */
package com.alrivo.runtime.compiler.select;

import com.alrivo.runtime.meta.MetaInfo;

public abstract class JsonWAStoreInfo {

	public abstract MetaInfo.WAStoreView getStoreView();

	public abstract MetaInfo.WActionStore getStore();

	public abstract String toString();
}
