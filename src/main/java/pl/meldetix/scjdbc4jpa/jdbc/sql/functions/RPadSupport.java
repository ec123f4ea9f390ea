/*
 * Base for right-padding functions: fixes the result type to String and forwards the SQL name,
 * alias and arguments.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class RPadSupport extends FunctionSupport {

    public RPadSupport(
            final String name,
            final String alias,
            final String[] arguments) {
        super(String.class, name, alias, arguments);
    }

}
