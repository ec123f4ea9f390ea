/*
 * Base for to-date conversions: fixes the result type to java.sql.Date and forwards the SQL name,
 * alias and arguments.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

import java.sql.Date;

public abstract class ToDateSupport extends FunctionSupport {

    public ToDateSupport(
            final String name,
            final String alias,
            final String[] arguments) {
        super(Date.class, name, alias, arguments);
    }

    
}
