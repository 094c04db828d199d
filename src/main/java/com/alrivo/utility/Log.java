/*
 * Holds five shared Log4j loggers, one per named channel, created once when the class loads so
 * that callers log through these static fields.
 */
package com.alrivo.utility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Log {
    public static final Logger Commands = LogManager.getLogger("Commands");
    public static final Logger LoadBalance = LogManager.getLogger("LoadBalance");
    public static final Logger Recovery = LogManager.getLogger("Recovery");
    public static final Logger Monitor = LogManager.getLogger("Monitor");
    public static final Logger AppMan = LogManager.getLogger("AppMan");
}
