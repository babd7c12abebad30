package com.app.rtt.settings.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names of the string resources holding a settings field's title (value) and hint (summary).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ResName {
    /**
     * Resource names are resolved at runtime; a name with no string resource gives "" in the
     * template.
     */
    String value() default "";

    String summary() default "";
}
