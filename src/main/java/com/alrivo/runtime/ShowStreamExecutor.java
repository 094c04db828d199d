/*
 * Executes a show-stream statement described by metadata; any failure propagates as an exception.
 */
package com.alrivo.runtime;

import com.alrivo.runtime.meta.MetaInfo;

public interface ShowStreamExecutor {
    void showStreamStmt(MetaInfo.ShowStream stmt) throws Exception;
}
