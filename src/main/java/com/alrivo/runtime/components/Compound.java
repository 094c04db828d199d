package com.alrivo.runtime.components;

/**
 * A component that finds the publishers and subscribers it is wired to in its flow once every
 * component of the flow exists.
 */
public interface Compound
{
    /**
     * Flow calls this only after every component of the application has been made.
     */
    public void connectParts(Flow flow) throws Exception;
}
