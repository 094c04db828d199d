/*
 * Holds a daily window between two wall-clock times at minute precision and tests whether a time
 * falls inside it. Every check reduces the time to minutes since midnight and compares
 * inclusively; a window whose end is not after its start wraps past midnight.
 */
package com.alrivo.utility;

import java.io.Serializable;
import java.time.LocalTime;
import java.util.Calendar;

public class TimeRange implements Serializable {

	/**
	 * Serial version UID 
	 */
	private static final long serialVersionUID = 2998612966027315744L;
	
	private final int fromHour;
	private final int fromMinute;
	private final int toHour;
	private final int toMinute;
	
	private static final int HOURS_IN_A_DAY = 24;
	private static final int MINUTES_IN_AN_HOUR = 60;
	
	/**
	 * Values are reduced with %, so 25 hours becomes 1 and 75 minutes becomes 15; minutes are not
	 * carried into the hour, and negative values stay negative.
	 */
	public TimeRange(int fromHour, int fromMinute, int toHour, int toMinute) {
		this.fromHour = fromHour % HOURS_IN_A_DAY;
		this.fromMinute = fromMinute % MINUTES_IN_AN_HOUR;
		this.toHour = toHour % HOURS_IN_A_DAY;
		this.toMinute = toMinute % MINUTES_IN_AN_HOUR;
	}
	
	public boolean isCurrentTimeInTimeRange() {
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		Log.LoadBalance.info("Current time: {}:{}",hour,minute);
		return isInRange(hour,minute);
	}
	
	public boolean isInTimeRange(long timestamp) {
		Calendar calendar = Calendar.getInstance();
		// Hour and minute are read in the default time zone.
		calendar.setTimeInMillis(timestamp);
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		
		return isInRange(hour,minute);
	}
	
	public boolean isInTimeRange(LocalTime timestamp) {
		return isInRange(timestamp.getHour(),timestamp.getMinute());
	}
	
	/**
	 * Example 22:00-06:00: from is 1320 and to is 360, so 23:30 (1410) and 05:00 (300) match while
	 * noon does not; equal ends match every minute.
	 */
	private boolean isInRange(int hour, int minute) {
		int fromMinutes = fromHour * MINUTES_IN_AN_HOUR + fromMinute;
		int toMinutes = toHour * MINUTES_IN_AN_HOUR + toMinute;
		int inputMinutes = hour * MINUTES_IN_AN_HOUR + minute;
		
		if (toMinutes > fromMinutes) {
			return inputMinutes >= fromMinutes && inputMinutes <= toMinutes;
		} else {
			return inputMinutes >= fromMinutes || inputMinutes <= toMinutes;
		}
	} 
	
	@Override
	public String toString() {
		return fromHour + ":" + (fromMinute < 10 ? "0" + fromMinute : fromMinute) + "-" + toHour + ":" + (toMinute < 10 ? "0" + toMinute : toMinute);
	}
}
