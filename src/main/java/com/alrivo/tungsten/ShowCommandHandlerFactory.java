/*
 * Maps each supported SHOW command type name to one handler instance built in the constructor, and
 * returns the handler named by the "commandType" entry of a parameter map. Every lookup for a type
 * returns that same object, so any state a handler keeps in its fields is shared across calls.
 */
package com.alrivo.tungsten;

import com.alrivo.runtime.ShowCommandExecutor;

import java.util.HashMap;
import java.util.Map;

public class ShowCommandHandlerFactory {

    public static final String COMMAND_TYPE = "commandType";
    private final Map<String,ShowCommandHandler> registeredHandlers = new HashMap<>(3);

    public ShowCommandHandlerFactory() {
        registeredHandlers.put(ShowCommandExecutor.CommandType.OPENTRANSACTIONS.name(), new ShowOpentransactionCommandHandler());
        registeredHandlers.put(ShowCommandExecutor.CommandType.STATUS.name(), new ShowStatusCommandHandler());
        registeredHandlers.put(ShowCommandExecutor.CommandType.MEMORY.name(), new ShowMemoryCommandHandler());
    }

    /**
     * The value is upper-cased before lookup, so "memory" finds the MEMORY handler. A missing
     * entry or an unknown name throws IllegalArgumentException, and a missing entry shows up as
     * 'null' in the message.
     */
    public ShowCommandHandler getHandler(Map<String, Object> commandParams) throws IllegalArgumentException {

        String commandType = (String) commandParams.get(COMMAND_TYPE);
        if (commandType == null) {
            String msg = String.format("The given command type '%s' doesn't match any registered command.", commandType);
            throw new IllegalArgumentException(msg);
        }
        ShowCommandHandler handler = registeredHandlers.get(commandType.toUpperCase());
        if (handler == null) {
            String msg = String.format("The given command type '%s' doesn't match any registered handler.", commandType);
            throw new IllegalArgumentException(msg);
        }
        return handler;
    }
}
