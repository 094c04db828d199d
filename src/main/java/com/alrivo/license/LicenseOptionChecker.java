/*
 * Answers whether an option or a template is licensed. On a Hazelcast client member, the check is
 * wrapped in a RemoteCall and run on any member via DistributedExecutionManager.execOnAny, which
 * returns its result. Otherwise it runs locally against LicenseManager or ServerNodeHelper. The
 * two nested RemoteCall classes carry the arguments and perform the same local check on whichever
 * member runs them.
 */
package com.alrivo.license;

import com.alrivo.anno.AdapterType;
import com.alrivo.metaRepository.HazelcastSingleton;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.runtime.DistributedExecutionManager;
import com.alrivo.runtime.ServerNodeHelper;

public class LicenseOptionChecker {
		
		/**
		 * JVM class initialization creates the instance once, on first access.
		 */
		private static class SingletonHolder {
			private static final LicenseOptionChecker INSTANCE = new LicenseOptionChecker();
		}

		public static LicenseOptionChecker getLicenseOptionCheckerInstance() {
			return SingletonHolder.INSTANCE;
		}
		
		public boolean checkIfOptionIsSet(LicenseManager.Option opt) {
		if (HazelcastSingleton.isClientMember()) {
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new LicenseOptionCheck(opt));
		} else {
			return LicenseManager.get().allowsOption(opt);
		}
	}
		public boolean checkIfTemplateIsAllowed(String templateName,AdapterType type) throws MetaDataRepositoryException {
		if(HazelcastSingleton.isClientMember()) {
			return DistributedExecutionManager.execOnAny(HazelcastSingleton.get(), new LicenseTemplateCheck(templateName,type));
		} else {
			return new ServerNodeHelper(MetadataRepository.getINSTANCE()).isTemplateAllowed(templateName,type);
		}
		
	}
		
    /**
     * Runs on the member chosen by execOnAny, reading that member's LicenseManager singleton.
     */
    public static class LicenseOptionCheck implements RemoteCall<Boolean> {
		LicenseManager.Option opt;

		LicenseOptionCheck(LicenseManager.Option opt) {
			this.opt = opt;
		}

		@Override
		public Boolean call() throws Exception {
			return LicenseManager.get().allowsOption(opt);
		}

	}
    /**
     * Checks the template against the metadata repository of the member that runs it.
     */
    public static class LicenseTemplateCheck implements RemoteCall<Boolean> {
		String templateName;
		AdapterType type;
		LicenseTemplateCheck(String templateName,AdapterType type) {
			this.templateName = templateName;
			this.type = type;
		}

		@Override
		public Boolean call() throws Exception {
			return  new ServerNodeHelper(MetadataRepository.getINSTANCE()).isTemplateAllowed(templateName,type);
		}

	}

}
