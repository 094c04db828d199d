/*
 * Queue kinds; NotificationQueryLayer builds WAQueue names from them plus a token.
 */
package com.alrivo.runtime.notification;

public enum QueueType {
	CONSOLE_QUEUE,
	ON_DEMAND_NOTIFICATION_QUEUE,
	USER_NOTIFICATION_QUEUE,
	ROLLUP_MON_METRICS_QUEUE
}
