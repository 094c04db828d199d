/*
 * Collects user-defined jars of the OPENPROCESSOR and UDF types from UserJarsRepository into one
 * set for the caller's token.
 */
package com.alrivo.web.api;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.UserJarsRepository;
import com.alrivo.runtime.components.JarType;
import com.alrivo.runtime.userJars.UserDefinedJar;
import com.alrivo.uuid.AuthToken;

import java.util.Set;

public class UserDefinedJarAPIHelper {

    public Set<UserDefinedJar> getAllUserDefinedJars(AuthToken token) throws MetaDataRepositoryException {
        Set<UserDefinedJar> openProcessorJars = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.OPENPROCESSOR, token);
        Set<UserDefinedJar> udfJars = UserJarsRepository.getInstance().getAllUserDefinedJars(JarType.UDF, token);

        //merge two sets
        openProcessorJars.addAll(udfJars);

        // The open-processor set returned by the repository is extended in place and returned.
        // Jars that are equal under the set's equality appear once.
        return openProcessorJars;
    }
}
