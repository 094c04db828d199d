package com.taldadex.metrics;

import com.taldadex.metrics.eventInfo.MetricEventInfo;
import com.taldadex.metrics.exception.DuplicateObserverException;
import com.taldadex.metrics.exception.MaxObserverLimitException;
import com.taldadex.metrics.interfaces.MetricsObserver;
import com.alrivo.recovery.Position;

import java.util.HashMap;
import java.util.Map;

/**
 * Class used for collecting metrics
 */
public class MetricsCollector implements MetricsObserver {

	/**
	 * Keyed by observer name; a HashMap gives no delivery order across observers.
	 */
	private Map<String, MetricsObserver> subscribers = null;
	private static final int MAX_SUBSCRIBERS = 10;
	
	public MetricsCollector() {
		subscribers = new HashMap<String, MetricsObserver>();
	}

	/**
	 * Register the observer who is interested in metrics. Presently we are limiting
	 * max subscribers to 10.
	 * @throws MaxObserverLimitException if maximum limit of subscribers is reached
	 * 			DuplicateObserverException if a subscriber with the same name already exists
	 */
	public void register(String name, MetricsObserver observer) throws MaxObserverLimitException, DuplicateObserverException {
		// The count can only grow, because there is no unregister, so the check stops registration
		// at exactly ten.
		if(subscribers.size() == MAX_SUBSCRIBERS) {
			throw new MaxObserverLimitException("Cannot register new observer as the max limit of subscriber is already reached");
		}

		// Checked after the limit, so with ten observers a duplicate name gets
		// MaxObserverLimitException.
		if(subscribers.containsKey(name)){
			throw new DuplicateObserverException("Observer already added in the list of subscribers");
		}
		
		subscribers.put(name, observer);
	}

	/**
	 * Return the metrics observer linked with the provided name
	 */
	public MetricsObserver getObserver(String name) {
		// Returns null when no observer has this name.
		return subscribers.get(name);
	}

	@Override
	public void onInterestedEvent(MetricEventInfo event) {
		// Fans each event out to every observer; an exception from one observer stops delivery to
		// the rest.
		for(MetricsObserver currentObserver : subscribers.values()) {
			currentObserver.onInterestedEvent(event);
		}
	}

	@Override
	public void onNonInterestedEvent(MetricEventInfo event) {
		for(MetricsObserver currentObserver : subscribers.values()) {
			currentObserver.onNonInterestedEvent(event);
		}
	}

  @Override
  public void onExceptionIgnored(MetricEventInfo event) {
    for(MetricsObserver currentObserver : subscribers.values()) {
      currentObserver.onExceptionIgnored(event);
    }
  }

  /**
   * Checkpoints every observer with the same position, in the same way as the events.
   */
  @Override
	public void checkpoint(Position position) {
    for(MetricsObserver currentObserver : subscribers.values()) {
      currentObserver.checkpoint(position);
    }
	}
}
