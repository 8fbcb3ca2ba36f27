package com.dalvelia.core.exceptions;

/**
 * Ошибка выполнения метода ядра.
 */
public class CoreException extends Exception {

    public enum Type {
        NETWORK_ERROR,
        COMMON_ERROR,
        SERVER_ERROR
    }

    private final Type mType;

    /**
     * Without a message of its own, the message is the cause's, since callers show it to the user.
     */
    public CoreException(String message, Type type, Throwable cause) {
        // An explicit message wins over the cause. With (null, NETWORK_ERROR, e) where e says
        // "timeout", the message is "timeout". With both null, it is null.
        super(message == null && cause != null ? cause.getMessage() : message, cause);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
