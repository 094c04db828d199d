/*
 * Loads a compiled migration class from the file's path. When the class extends Migrator, it
 * initializes it with the file's type, repository type, provider and ORM name, then calls migrate;
 * errors are logged and rethrown.
 */
package com.alrivo.upgrade.runtime.migrationfileshandler;

import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JavaFileExecuter {
	private static Logger logger = LogManager.getLogger(JavaFileExecuter.class);

	public void execute(MigrationFile migrationFile, MDRProvider mdrProvider) throws Exception {
		logger.info("Executing java file {} in version {}", migrationFile.getName(), migrationFile.getVersion());
		try {
			URLClassLoader classLoader = new URLClassLoader
					(new URL[]{new File(migrationFile.getPath()).toURI().toURL()});
			// The class name is the file name up to its first dot, so "Add1.class" gives "Add1";
			// the class must therefore sit in the default package under the path.
			String plainName = migrationFile.getName().split("\\.")[0];
			Class<?> klass = classLoader.loadClass(plainName);
			// newInstance needs an accessible no-argument constructor, and a class that is not a
			// Migrator is instantiated but never run.
			Object klassInstance = klass.newInstance();
			if(klassInstance instanceof Migrator) {
				Migrator migrator = (Migrator) klassInstance;
				migrator.initialize(migrationFile.getType(), migrationFile.getRepositoryType(), mdrProvider,
						migrationFile.getOrmName());
				migrator.migrate();
			}
		} catch (Exception e) {
			logger.error("Java execution error.", e);		
			throw e;
		}
	}
}
