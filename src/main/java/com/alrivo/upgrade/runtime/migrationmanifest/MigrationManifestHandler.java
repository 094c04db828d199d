/*
 * Reads a JSON manifest of releases and flattens each release's forward or backward migration
 * files into one list, keeping manifest order. The manifest's directory comes from a system
 * property, and its file name from the concrete provider type held by the history table handler.
 * While flattening, each file's path gets the migration-files directory prefixed, its version is
 * set from the enclosing release, and a JAVA_ORM file with no ORM name receives the release
 * default. Forward selection resumes from the last executed record, or from the first release
 * newer than the current version when there is none. Backward selection takes every undo file of
 * the release that was last run forward.
 */
package com.alrivo.upgrade.runtime.migrationmanifest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.upgrade.runtime.mdrhandler.DerbyMDR;
import com.alrivo.upgrade.runtime.mdrhandler.MDRProvider;
import com.alrivo.upgrade.runtime.mdrhandler.OracleMDR;
import com.alrivo.upgrade.runtime.mdrhandler.PostgresMDR;
import com.alrivo.upgrade.runtime.migrationfileshandler.MigrationFile;
import com.alrivo.upgrade.runtime.migrationfileshandler.ReleaseUpgradeSchema;
import com.alrivo.upgrade.runtime.migrationhistorytable.MigrationHistoryTableHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MigrationManifestHandler {

	/**
	 * Used only to reach the provider whose class decides which manifest file is read.
	 */
	private MigrationHistoryTableHandler migrationHistoryTableHandler;
	private static Logger logger = LogManager.getLogger(MigrationManifestHandler.class);

	public MigrationManifestHandler(MigrationHistoryTableHandler migrationHistoryTableHandler) {

		this.migrationHistoryTableHandler = migrationHistoryTableHandler;
	}

	/**
	 * The manifest is read and parsed again on every call, so the MigrationFile objects mutated
	 * below are fresh each time. The selection logic depends on the list order matching the
	 * manifest order.
	 */
	public List<MigrationFile> getForwardMigrationFilesList() throws Exception {

		ObjectMapper objectMapper = new ObjectMapper();

		byte[] jsonData = Files.readAllBytes(Paths.get(getMigrationManifestPath()));

		ReleaseUpgradeSchema[] releaseUpgradeSchemaList = objectMapper.readValue(jsonData,
				ReleaseUpgradeSchema[].class);

		List<MigrationFile> migrationFiles = new ArrayList<>();

		for (int i = 0; i < releaseUpgradeSchemaList.length; i++) {

			ReleaseUpgradeSchema releaseUpgradeSchema = releaseUpgradeSchemaList[i];

			MigrationFile[] forwardMigrationFiles = releaseUpgradeSchema.getForwardMigrationFiles();

			for (int j = 0; j < forwardMigrationFiles.length; j++) {

				MigrationFile migrationFile = forwardMigrationFiles[j];

				// Relative paths in the manifest are resolved against the
				// com.alrivo.upgrade.MigrationFiles system property.
				String path = System.getProperty("com.alrivo.upgrade.MigrationFiles").concat(File.separator)
						.concat(migrationFile.getPath());

				// For example, a property of "/opt/mig" and an entry path of "v2/a.sql" give
				// "/opt/mig/v2/a.sql" on a system whose separator is "/".
				migrationFile.setPath(path);
				// The release's version overwrites whatever version the entry carried, so all
				// files of one release share that release's version.
				migrationFile.setVersion(releaseUpgradeSchema.getVersion());

				// A null or empty ORM name is filled in only for JAVA_ORM files; other types keep
				// their ORM name as it was.
				if ((migrationFile.getOrmName() == null || migrationFile.getOrmName().isEmpty())
						&& migrationFile.getType().equals(MigrationFile.MigrationType.JAVA_ORM)) {

					logger.info("ORM file is not set for migration file " + migrationFile.getName()
							+ ". Default ORM file " + releaseUpgradeSchema.getDefaultORM() + " will be set for it.");

					migrationFile.setOrmName(releaseUpgradeSchema.getDefaultORM());
				}

				migrationFiles.add(migrationFile);
			}
		}

		return migrationFiles;
	}

	/**
	 * Mirrors getForwardMigrationFilesList for the backward lists, applying the same version, path
	 * and default-ORM rules.
	 */
	public List<MigrationFile> getBackwardMigrationFilesList() throws Exception {

		byte[] jsonData = Files.readAllBytes(Paths.get(getMigrationManifestPath()));

		ObjectMapper objectMapper = new ObjectMapper();
		ReleaseUpgradeSchema[] releaseUpgradeSchemaList = objectMapper.readValue(jsonData,
				ReleaseUpgradeSchema[].class);

		List<MigrationFile> releasesBackwardMigrationFiles = new ArrayList<>();
		for (int i = 0; i < releaseUpgradeSchemaList.length; i++) {

			ReleaseUpgradeSchema releaseUpgradeSchema = releaseUpgradeSchemaList[i];

			MigrationFile[] backwardMigrationFiles = releaseUpgradeSchema.getBackwardMigrationFiles();

			for (int j = 0; j < backwardMigrationFiles.length; j++) {

				MigrationFile migrationFile = backwardMigrationFiles[j];

				migrationFile.setVersion(releaseUpgradeSchema.getVersion());

				String path = System.getProperty("com.alrivo.upgrade.MigrationFiles").concat(File.separator)
						.concat(migrationFile.getPath());

				migrationFile.setPath(path);

				if ((migrationFile.getOrmName() == null || migrationFile.getOrmName().isEmpty())
						&& migrationFile.getType().equals(MigrationFile.MigrationType.JAVA_ORM)) {

					logger.info("ORM file is not set for migration file " + migrationFile.getName()
							+ ". Default ORM file " + releaseUpgradeSchema.getDefaultORM() + " will be set for it.");

					migrationFile.setOrmName(releaseUpgradeSchema.getDefaultORM());
				}

				releasesBackwardMigrationFiles.add(migrationFile);
			}
		}

		return releasesBackwardMigrationFiles;
	}

	public List<MigrationFile> getListOfExecutingForwardMigrationFiles(MigrationFile lastExecutedForwardMigrationFile,
			String currentTaldadexVersion) throws Exception {

		List<MigrationFile> migrationFiles = getForwardMigrationFilesList();
		List<MigrationFile> executeFiles = new ArrayList<>();

		executeFiles = addForwardMigrationFiles(migrationFiles, lastExecutedForwardMigrationFile,
				currentTaldadexVersion);

		return executeFiles;
	}

	/**
	 * Returns the suffix of the ordered list from the first file to run, or an empty list when no
	 * start point is found. With no record, the start is the first file whose release is newer
	 * than the current version; for example, with current "2.1" and releases 2.0, 2.1 and 2.2, it
	 * is the first 2.2 file. With a record, the start is the entry matching its version and name,
	 * ignoring case.
	 */
	private List<MigrationFile> addForwardMigrationFiles(List<MigrationFile> releasesforwardMigrationFiles,
			MigrationFile lastExecutedForwardMigrationFile, String currentTaldadexVersion) throws Exception {

		List<MigrationFile> executeFiles = new ArrayList<>();

		if (lastExecutedForwardMigrationFile == null) {

			for (int i = 0; i < releasesforwardMigrationFiles.size(); i++) {

				if (MigrationManifestHandler.compareVersion(currentTaldadexVersion,
						releasesforwardMigrationFiles.get(i).getVersion()) == -1) {

					executeFiles.addAll(releasesforwardMigrationFiles.subList(i, releasesforwardMigrationFiles.size()));

					return executeFiles;
				}
			}
		} else {

			// A failed undo blocks any forward run until it is resolved.
			if (lastExecutedForwardMigrationFile.getState().equals(MigrationFile.MigrationFileState.UNDO_FAILED)) {

				throw new Exception("Please fix the undo problem for migration file "
						+ lastExecutedForwardMigrationFile.getName() + " before executing the forward.");
			}

			for (int i = 0; i < releasesforwardMigrationFiles.size(); i++) {

				MigrationFile migrationFile = releasesforwardMigrationFiles.get(i);

				if (MigrationManifestHandler.compareVersion(migrationFile.getVersion(),
						lastExecutedForwardMigrationFile.getVersion()) == 0) {

					if (migrationFile.getName().equalsIgnoreCase(lastExecutedForwardMigrationFile.getName())) {

						// For example, with files [a, b, c] and last record b: SUCCESS gives [c],
						// while any other state re-runs b and gives [b, c].
						if (lastExecutedForwardMigrationFile.getState().equals(MigrationFile.MigrationFileState.SUCCESS)) {

							executeFiles.addAll(releasesforwardMigrationFiles.subList(i + 1,
									releasesforwardMigrationFiles.size()));

							return executeFiles;
						} else {

							executeFiles.addAll(
									releasesforwardMigrationFiles.subList(i, releasesforwardMigrationFiles.size()));

							return executeFiles;
						}
					}
				}
			}
		}

		return executeFiles;
	}

	/**
	 * Selects the backward files of exactly one release, the version of the given forward record,
	 * in manifest order. A null record yields an empty list.
	 */
	public List<MigrationFile> getListOfExecutingBackwardMigrationFiles(MigrationFile lastSuccessfulForwardMigrationFile)
			throws Exception {

		List<MigrationFile> releasesBackwardMigrationFiles = getBackwardMigrationFilesList();
		List<MigrationFile> executeFiles = new ArrayList<>();

		if (lastSuccessfulForwardMigrationFile == null) {

			logger.info("there is no migration to undo");
		} else {

			for (int i = 0; i < releasesBackwardMigrationFiles.size(); i++) {

				MigrationFile migrationFile = releasesBackwardMigrationFiles.get(i);

				if (MigrationManifestHandler.compareVersion(migrationFile.getVersion(),
						lastSuccessfulForwardMigrationFile.getVersion()) == 0) {

					executeFiles.add(migrationFile);
				}
			}
		}

		return executeFiles;
	}

	/**
	 * Returns -1, 0 or 1 by comparing dot-separated segments pairwise up to the shorter segment
	 * count. Pairs that NumberUtils accepts as numbers are compared as integers, so "2.10" beats
	 * "2.9"; other pairs are compared character by character.
	 */
	public static int compareVersion(String version1, String version2) {

		String[] version1Digits = version1.split("\\.");
		String[] version2Digits = version2.split("\\.");

		int compareLength = version1Digits.length < version2Digits.length ? version1Digits.length
				: version2Digits.length;

		for (int i = 0; i < compareLength; i++) {

			if (NumberUtils.isNumber(version1Digits[i]) && NumberUtils.isNumber(version2Digits[i])) {

				int result = compareNumbers(version1Digits[i], version2Digits[i]);

				if (result != 0) {

					return result;
				}
			} else {

				int result = compareStrings(version1Digits[i], version2Digits[i]);

				if (result != 0) {

					return result;
				}
			}
		}

		// The tie-break uses whole-string length, not segment count. So "2.1" < "2.1.3", and
		// "2.01" > "2.1" even though both segments compare equal as numbers.
		if (version1.length() > version2.length()) { // The longer the more specified

			return 1;
		} else if (version2.length() > version1.length()) {

			return -1;
		} else {

			return 0;
		}
	}

	/**
	 * Compares by integer value, so leading zeros don't matter: "01" equals "1".
	 */
	private static int compareNumbers(String s1, String s2) {

		if (Integer.parseInt(s1) > Integer.parseInt(s2)) {

			return 1;
		} else if (Integer.parseInt(s1) < Integer.parseInt(s2)) {

			return -1;
		} else {

			return 0;
		}
	}

	/**
	 * Compares code units only over the shorter length, so a prefix compares equal ("rc" vs "rc1"
	 * gives 0), leaving the decision to the length tie-break. A mixed pair like "1" vs "a" gives
	 * -1 because '1' (49) sorts before 'a' (97).
	 */
	private static int compareStrings(String s1, String s2) {

		int compareLength = s1.length() < s2.length() ? s1.length() : s2.length();

		for (int i = 0; i < compareLength; i++) {

			if (s1.charAt(i) > s2.charAt(i)) {

				return 1;
			} else if (s1.charAt(i) < s2.charAt(i)) {

				return -1;
			}
		}

		return 0;
	}

	/**
	 * Joins the manifest directory property with the provider-specific name and throws
	 * FileNotFoundException when no file exists at the resulting path.
	 */
	private String getMigrationManifestPath() throws Exception {

		String migrationManifestPath = System.getProperty("com.alrivo.upgrade.manifest");

		migrationManifestPath = migrationManifestPath + File.separator + getMigrationManifestName();

		Path path = Paths.get(migrationManifestPath);

		if (migrationManifestPath != null && Files.exists(path)) {

			return migrationManifestPath;
		} else {

			throw new FileNotFoundException("Couldn't find the Migration Manifest file path.");
		}
	}

	/**
	 * Only Derby, Oracle and Postgres providers map to a name. Any other provider type yields
	 * null, which string concatenation in getMigrationManifestPath turns into the text "null".
	 */
	private String getMigrationManifestName() {

		MDRProvider mdrProvider = migrationHistoryTableHandler.getMdrProvider();

		String migrationManifestName = null;

		if (mdrProvider instanceof DerbyMDR) {

			migrationManifestName = "Derby_MigrationManifest.json";
		}

		else if (mdrProvider instanceof OracleMDR) {

			migrationManifestName = "Oracle_MigrationManifest.json";
		}

		else if (mdrProvider instanceof PostgresMDR) {

			migrationManifestName = "Postgres_MigrationManifest.json";
		}

		return migrationManifestName;
	}
}
