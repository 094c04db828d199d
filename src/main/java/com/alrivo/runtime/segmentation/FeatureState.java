/*
 * Four named feature states, with no fields or behaviour of their own.
 */
package com.alrivo.runtime.segmentation;

public enum FeatureState {
    NOTAPPLICABLE,
    ADDON_ENABLED,
    ADDON_DISABLED,
    DEFAULT
}
