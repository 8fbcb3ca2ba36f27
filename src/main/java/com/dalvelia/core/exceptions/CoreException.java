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

    public CoreException(String message, Type type, Throwable cause) {
        super(message, cause);
        mType = type;
    }

    public Type getType() {
        return mType;
    }
}
