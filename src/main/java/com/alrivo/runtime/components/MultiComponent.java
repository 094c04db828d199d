package com.alrivo.runtime.components;

import java.util.Collection;

/**
 * A deployed component that runs as several component instances.
 */
public interface MultiComponent
{
    /**
     * Each instance is a FlowComponent in its own right.
     */
    Collection<FlowComponent> getComponents();
}
