/*
 * Base for to-number conversions: fixes the result type to Double and forwards the SQL name, alias
 * and arguments.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class ToNumberSupport extends FunctionSupport {

    public ToNumberSupport(
            final String name,
            final String alias,
            final String[] arguments) {
        super(Double.class, name, alias, arguments);
    }

    
}
