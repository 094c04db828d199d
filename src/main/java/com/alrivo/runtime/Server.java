package com.alrivo.runtime;

import com.alrivo.metaRepository.MetaDataDbProvider;

public class Server extends BaseServer {

	/**
	 * The metadata repository database chosen by BaseServer.setMetaDataDbProviderDetails, which
	 * runs first if nothing has been chosen yet.
	 */
	public static MetaDataDbProvider getMetaDataDBProviderDetails() {
		if (metaDataDbProvider == null) {
			synchronized (BaseServer.class) {
				if (metaDataDbProvider == null) {
					setMetaDataDbProviderDetails();
				}
			}
		}
		return metaDataDbProvider;
	}

	public static void printf(String text) {
		System.out.print(text);
		System.out.flush();
	}
}
