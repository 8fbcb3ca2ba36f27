package com.dalvelia.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Как коллекция передаётся в URI: "ids=1,2" (CSL) или "ids[]=1&ids[]=2" (PHP).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface CollectionParameter {

    enum URIStyle {
        CSL,
        PHP
    }

    /**
     * Same value as the default of URIStyle(). Changing one without the other makes them disagree.
     */
    URIStyle DEFAULT_URI_STYLE = URIStyle.CSL;

    URIStyle URIStyle() default URIStyle.CSL;
}
