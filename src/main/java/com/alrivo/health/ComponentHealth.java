package com.alrivo.health;

/**
 * Carries no methods; it only groups the health record types under one type.
 */
public interface ComponentHealth {
  // Marker interface for component health records
}
