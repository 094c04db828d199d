/*
 * Base TimerTask whose subclasses give the millisecond delay and period that the scheduler uses.
 */
package com.alrivo.runtime.scheduler;

import java.util.TimerTask;

public abstract class TaldadexTimerTask extends TimerTask {
    public abstract long getPeriod();
    public abstract long getDelay();
}
