package com.dalvelia.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Где передаётся поле запроса: в теле, в URI или в заголовке.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RequestParameter {

    enum Type {
        BODY,
        URI,
        HEADER
    }

    Type value() default Type.BODY;
}
