/*
 * Base for Reverse implementations. The caller chooses the result type, and Function.get defaults
 * it to String when none is given.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class ReverseSupport extends FunctionSupport {

    public ReverseSupport(
            final Class<?> returnType,
            final String name,
            final String alias,
            final String[] arguments) {
        super(returnType, name, alias, arguments);
    }
    
}
