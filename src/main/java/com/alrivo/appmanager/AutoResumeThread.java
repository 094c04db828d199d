/*
 * Checks an application's state once per run. If the state is no longer equivalent to CRASH, its
 * soft-resume counter is reset. If it is still crashed, a SOFT_RESUME node event is queued for the
 * application. Any exception is logged and swallowed.
 */
package com.alrivo.appmanager;

import com.alrivo.appmanager.event.Event;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.uuid.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoResumeThread implements Runnable{

	private AppContext appContext;
	private static final Logger logger = LogManager.getLogger(AppManager.class);
	
	public AutoResumeThread(AppContext appContext) {
		this.appContext = appContext;
	}

	public AppContext getAppContext() {
		return appContext;
	}

	@Override
	public void run() {
		try {
			MetaInfo.StatusInfo.Status currentStatus = appContext.getCurrentStatus();
			if (!MetaInfo.StatusInfo.Status.areEquivalent(currentStatus, MetaInfo.StatusInfo.Status.CRASH)) {
				this.appContext.resetSoftResumeCount();
				logger.info("Auto Resume count has been reset to 0");
			} else {
				// The event ID is a UUID built from the current time in milliseconds.
				EventQueueManager.get().sendNodeEvent(new UUID(System.currentTimeMillis()),
						Event.EventAction.SOFT_RESUME, this.appContext.getAppId());
				logger.info("Auto Resume is active and has attempted to retry for application: {}",
						this.appContext.getAppName().toUpperCase());
			}
		} catch (Exception e) {
			// The failure is logged by application name only; the exception itself is not
			// recorded.
			logger.error("Auto Resume of Application: {} failed.", this.appContext.getAppName().toUpperCase());
		}
	}

}
