/*
 * Runs one of three kinds of show command with named variables and returns its result object.
 */
package com.alrivo.runtime;

import java.util.Map;

public interface ShowCommandExecutor {
    enum CommandType {
        OPENTRANSACTIONS,
        STATUS,
        MEMORY
    };

    Object executeShowCommand(CommandType type, Map<String, Object> vars);
}
