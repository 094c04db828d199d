package com.alrivo.runtime;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import com.alrivo.metaRepository.MetaDataDbProvider;
import com.alrivo.uuid.AuthToken;

/**
 * The server node: its meta object and token, and the executors it offers its components.
 */
public class Server extends BaseServer implements ServerServices {

	public static volatile Server server;

	/**
	 * The token this server acts with.
	 */
	public AuthToken sessionID;

	private final ExecutorService threadPool = Executors.newCachedThreadPool(threads("ServerPool"));
	private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, threads("ServerScheduler"));

	Server() {
	}

	public static Server getServer() {
		return server;
	}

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

	@Override
	public ExecutorService getThreadPool() {
		return threadPool;
	}

	@Override
	public ScheduledExecutorService getScheduler() {
		return scheduler;
	}

	/**
	 * Runs the task every statsInterval seconds, the first time at once when runNow is set and
	 * otherwise after one interval.
	 */
	@Override
	public ScheduledFuture<?> scheduleStatsReporting(Runnable wrap, int statsInterval, boolean runNow) {
		return scheduler.scheduleAtFixedRate(wrap, runNow ? 0 : statsInterval, statsInterval, TimeUnit.SECONDS);
	}

	private static ThreadFactory threads(final String prefix) {
		final AtomicInteger count = new AtomicInteger();
		return new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, prefix + "-" + count.incrementAndGet());
				t.setDaemon(true);
				return t;
			}
		};
	}
}
