/*
 * Answers UI questions about licensing and optional features. The tracking, intro tour and
 * documentation settings come from system properties with defaults. The trial status and license
 * options come from LicenseManager, and feature state calls are passed straight to
 * SegmentationHelper.
 */
package com.alrivo.web.api;

import com.alrivo.license.LicenseManager;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.runtime.segmentation.FeatureState;
import com.alrivo.runtime.segmentation.SegmentationHelper;

import java.util.List;
import java.util.Map;

public class LicenseHelper {

	public boolean isTrialLicense() {
		LicenseManager licenseManager = LicenseManager.get();
		return licenseManager.isTrialLicense();
	}

	/**
	 * Defaults to true; any value other than "false", ignoring case, keeps tracking on, so "no" or
	 * "0" still enable it.
	 */
	public boolean shouldTrackUI() {
		String flag = System.getProperty("taldadex.node.ui.track", "true");
		return !flag.equalsIgnoreCase("false");
	}

	/**
	 * The property acts as a master switch: "false" disables it regardless of license. Otherwise
	 * it is enabled by a specific license option or by a trial license, and disabled for all other
	 * licenses.
	 */
	public boolean isIntercomEnabled() {
		LicenseManager licenseManager = LicenseManager.get();
		List<String> licenses = licenseManager.getLicenseOptions();
		String flag = System.getProperty("taldadex.node.ui.intercom", "true");
		if (flag.equalsIgnoreCase("false")) return false;
		if (licenses.contains(LicenseManager.Option.SnowflakePartnerConnect.name())) return true;
		if (isTrialLicense()) return true;
		return false;
	}

	public boolean isIntroTourEnabled() {
		String flag = System.getProperty("taldadex.node.ui.introTour", "true");
		return !flag.equalsIgnoreCase("false");
	}

	public static Map<String, FeatureState> getFeatureStates() throws MetaDataRepositoryException {
		return SegmentationHelper.getFeatureStates();
	}

	public static boolean enableFeature(String key) throws Exception {
		return SegmentationHelper.enableFeature(key);
	}

	public static boolean disableFeature(String key) throws Exception {
		return SegmentationHelper.disableFeature(key);
	}

	public static boolean isFeatureEnabled(String key) throws MetaDataRepositoryException {
		return SegmentationHelper.isFeatureEnabled(key);
	}

	public static MetaInfo.LicenseInfo getCurrentLicense() throws MetaDataRepositoryException {
		return SegmentationHelper.getCurrentLicense();
	}

	/**
	 * Looks up the current license and asks SegmentationHelper whether that license is segmented.
	 */
	public static boolean isLicenseSegmented() throws MetaDataRepositoryException {
		return SegmentationHelper.isLicenseSegmented(SegmentationHelper.getCurrentLicense());
	}

	public String getDocumentationRoot() {
		// Falls back to the relative path /onlinedocs when the property is unset.
		String docRoot = System.getProperty("taldadex.node.ui.docURL", "/onlinedocs");
		return docRoot;
	}
}
