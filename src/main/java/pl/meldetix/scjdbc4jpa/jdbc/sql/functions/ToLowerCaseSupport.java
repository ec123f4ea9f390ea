/*
 * Base for lowercase functions: fixes the result type to String and forwards the SQL name, alias
 * and arguments.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class ToLowerCaseSupport extends FunctionSupport {

    public ToLowerCaseSupport(
            final String name,
            final String alias,
            final String[] arguments) {
        super(String.class, name, alias, arguments);
    }

    
}
