package com.alrivo.runtime;

/**
 * Chooses whether a component is placed on one node or on every node.
 */
public enum DeploymentStrategy
{
  /** Deploy on a single node */
  ON_ONE,
  
  /** Deploy on all nodes */
  ON_ALL
}
