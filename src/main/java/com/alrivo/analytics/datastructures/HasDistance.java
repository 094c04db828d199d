package com.alrivo.analytics.datastructures;

/**
 * Interface to determine distance to another of its own type.
 */
public interface HasDistance<T> {
  /**
   * Implementations should act as a metric, since cover tree pruning depends on it.
   */
  double distance(T other);
}
