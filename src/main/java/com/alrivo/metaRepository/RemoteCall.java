/*
 * Combines Callable and Serializable, so a task returning T can itself be serialized.
 */
package com.alrivo.metaRepository;

import java.io.Serializable;
import java.util.concurrent.Callable;

public interface RemoteCall<T> extends Callable<T>, Serializable {
 
}
