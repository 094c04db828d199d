/*
 * Declares a callback that receives the compiler and a vault definition at compile time.
 */
package com.alrivo.runtime.vault;

import com.alrivo.runtime.meta.MetaInfo;

public interface VaultCompiler {
    void onCompile(com.alrivo.runtime.compiler.Compiler compiler, MetaInfo.Vault vault);
}
