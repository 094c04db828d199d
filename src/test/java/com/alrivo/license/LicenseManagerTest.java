/*
 * Drives LicenseManager's command line to make a product key and a trial licence key, then checks
 * the trial status, options and tier the manager reports once both are installed. It also checks
 * that an unknown flag, a product key used with the wrong cluster, a licence key with one
 * character altered and a trial built on an eight-day-old product key are each rejected.
 */
package com.alrivo.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LicenseManagerTest {

	/**
	 * Swaps System.out or System.err for a buffer while main runs and restores it in finally, even
	 * if main throws. The captured text is returned trimmed.
	 */
	private static String run(boolean err, String... args) {
		PrintStream saved = err ? System.err : System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (err) {
			System.setErr(new PrintStream(out, true));
		} else {
			System.setOut(new PrintStream(out, true));
		}
		try {
			LicenseManager.main(args);
		} finally {
			if (err) {
				System.setErr(saved);
			} else {
				System.setOut(saved);
			}
		}
		return out.toString().trim();
	}

	@Test
	void productKeyAndTrialLicenceRoundTrip() {
		String productKey = run(false, "-n", "Acme", "-c", "cluster1");
		// The two options named here account for the option count of 2 asserted below.
		String licenseKey = run(false, "-c", "cluster1", "-p", productKey, "-o", "Bidirectional,GGTrailReader");

		LicenseManager lm = LicenseManager.get();
		lm.setProductKey("cluster1", productKey);
		lm.setLicenseKey(licenseKey);
		assertTrue(lm.isTrialLicense());
		assertFalse(lm.isExpired());
		assertEquals(2, lm.getLicenseOptions().size());
		assertTrue(lm.allowsOption(LicenseManager.Option.GGTrailReader));
		assertFalse(lm.allowsOption(LicenseManager.Option.MSJet));
		assertEquals(LicenseManager.ProductTier.NONSEGMENTED, lm.getProductTier());

		assertTrue(run(true, "-x", "1").contains("Invalid option -x"));
		// A product key made for cluster1 must be refused for cluster2.
		RuntimeException wrongCluster = assertThrows(RuntimeException.class, () -> lm.setProductKey("cluster2", productKey));
		assertTrue(wrongCluster.getMessage().startsWith("Product Key is invalid"));
		// Flips one character: '0' becomes '1' and any other character becomes '0', so the key
		// always differs from the original.
		char c = licenseKey.charAt(10);
		String changed = licenseKey.substring(0, 10) + (c == '0' ? '1' : '0') + licenseKey.substring(11);
		// Reinstalls the valid cluster1 product key, so the altered licence key is checked against
		// it.
		lm.setProductKey("cluster1", productKey);
		RuntimeException changedKey = assertThrows(RuntimeException.class, () -> lm.setLicenseKey(changed));
		assertEquals("License Key is invalid", changedKey.getMessage());
	}

	@Test
	void trialFromAnOldProductKeyHasExpired() {
		LicenseManager lm = LicenseManager.get();
		// The product key is dated eight days back, and a trial licence based on it must be
		// reported as expired.
		String productKey = lm.createProductKey("Acme", "cluster1", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8));
		String licenseKey = lm.createTrialLicenseKey("cluster1", productKey, "Bidirectional");
		RuntimeException e = assertThrows(RuntimeException.class,
				() -> LicenseManager.testLicense(lm, "test", "cluster1", productKey, licenseKey, null, false));
		assertTrue(e.getMessage().contains("License expired"), e.getMessage());
	}
}
