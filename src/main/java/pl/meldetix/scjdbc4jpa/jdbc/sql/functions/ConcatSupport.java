/*
 * Base for concatenation functions: fixes the result type to String and passes the SQL name, alias
 * and arguments up to FunctionSupport.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class ConcatSupport extends FunctionSupport {

    protected ConcatSupport(
            final String name,
            final String alias,
            final String[] arguments) {
        super(String.class, name, alias, arguments);
    }

}
