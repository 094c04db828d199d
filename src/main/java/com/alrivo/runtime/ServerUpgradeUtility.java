package com.alrivo.runtime;

import com.alrivo.upgrade.runtime.Utility.UpgradeUtility;

/**
 * The upgrade state as the server start sees it: isUpgrading is the same static field that the
 * upgrade tool sets in UpgradeUtility.
 */
public class ServerUpgradeUtility extends UpgradeUtility {
}
