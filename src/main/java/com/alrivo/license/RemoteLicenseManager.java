/*
 * Gives access to the license key, product tier and data-product check from any node. A Hazelcast
 * client member sends a RemoteCall to any cluster member with
 * DistributedExecutionManager.execOnAny. Other members read their own LicenseManager singleton.
 * Each nested RemoteCall class repeats the local lookup on the member that executes it.
 */
package com.alrivo.license;

import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.DistributedExecutionManager;

public class RemoteLicenseManager {

	private static class SingletonHolder {
		private static final RemoteLicenseManager INSTANCE = new RemoteLicenseManager();
	}

	public static RemoteLicenseManager getRemoteLicenseManagerInstance() {
		return SingletonHolder.INSTANCE;
	}

	public String getLicenseKey() {
		if (HazelcastSingleton.isClientMember()) {
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new LicenseManagerGet());
		} else {
			return LicenseManager.get().getLicenseKey();
		}
	}

	public String getProductTier() {
		if (HazelcastSingleton.isClientMember()) {
			// The tier crosses the cluster as its enum name, e.g. "ENTERPRISE".
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new ProductTierGet());
		} else {
			return LicenseManager.get().getProductTier().toString();
		}
	}

	public boolean isADSDataProductLicense() {
		if (HazelcastSingleton.isClientMember()) {
			Boolean isADS = DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new IsADSDataProductLicenseGet());
			// A null remote result is reported as not a data-product license.
			if (isADS == null) {
				isADS = false;
			}
			return isADS;
		}
		return LicenseManager.get().isADSDataProductLicense();
	}
	/**
	 * Returns the executing member's stored license key, which is null until one is set.
	 */
	public static class LicenseManagerGet implements RemoteCall<String> {

		LicenseManagerGet() {
		}

		@Override
		public String call() throws Exception {
			return LicenseManager.get().getLicenseKey();
		}

	}

	public static class ProductTierGet implements RemoteCall<String> {

		ProductTierGet() {
		}

		@Override
		public String call() throws Exception {
			return LicenseManager.get().getProductTier().toString();
		}

	}

	public static class IsADSDataProductLicenseGet implements RemoteCall<Boolean> {

		IsADSDataProductLicenseGet() {

		}

		@Override
		public Boolean call() throws Exception {
			return LicenseManager.get().isADSDataProductLicense();
		}
	}

}
