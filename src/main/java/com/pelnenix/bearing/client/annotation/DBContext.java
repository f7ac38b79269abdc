package com.pelnenix.bearing.client.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the database a model lives in: the app's own or the selected event's. Subclasses inherit it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Inherited
public @interface DBContext {
    /**
     * Required, with no default, so every annotated type must choose APP or EVENT.
     */
    DBContextType value();

    enum DBContextType {
        APP,
        EVENT
    }
}
