package pl.meldetix.scjdbc4jpa.dialect;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Adnotacja wiążąca Dialect z klasami implementującymi obsługę JPA dla
 * poszczególnych silników baz danych.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DialectAnnotation {
    /**
     * Read at runtime by Dialect.getDialect and DialectSupport.getDialect; RUNTIME retention is
     * required for that.
     */
    public Dialect value();
}
