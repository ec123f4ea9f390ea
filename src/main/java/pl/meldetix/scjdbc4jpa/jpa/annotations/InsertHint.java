/*
 * Type-level annotation retained at runtime so reflection can read it; it carries one required
 * string value.
 */
package pl.meldetix.scjdbc4jpa.jpa.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target( { ElementType.TYPE })
public @interface InsertHint {
	String value();
}
