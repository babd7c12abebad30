/*
 * Runtime field annotation read by reflection in RttConfig: fieldType "menu" marks a section, and
 * a field is exported only with exported true, a non-empty serializedName and no static modifier.
 */
package com.app.rtt.settings.config;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a settings field for RttConfig's export template and values (read by reflection).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Config {
    String description() default "";

    String fieldType() default "";

    String prefName() default "";

    String serializedName() default "";

    String defaultValue() default "";

    boolean exported() default true;

    int minLength() default 0;

    String minValue() default "";

    String maxValue() default "";
}
