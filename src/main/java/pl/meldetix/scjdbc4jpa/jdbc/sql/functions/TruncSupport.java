/*
 * Base for Trunc implementations. The caller chooses the result type, and Function.get defaults it
 * to String when none is given.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class TruncSupport extends FunctionSupport {

    public TruncSupport(
            final Class<?> returnType,
            final String name,
            final String alias,
            final String[] arguments) {
        super(returnType, name, alias, arguments);
    }

}
