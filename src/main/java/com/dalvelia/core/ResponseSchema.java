package com.dalvelia.core;

/**
 * Схема ответа ядра.
 */
public abstract class ResponseSchema extends Schema {
    /**
     * No-argument constructor for response schema subclasses.
     */
    public ResponseSchema() {

    }
}
