/*
 * Base for the None function. Its clause is the arguments alone, with no name or parentheses, and
 * the caller chooses the return type.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class NoneSupport extends FunctionSupport {

    public NoneSupport(
            final Class<?> returnType,
            final String name,
            final String alias,
            final String[] arguments) {
        super(returnType, name, alias, arguments);
    }

    @Override
    public String getClause() {
        // Joins the arguments with single spaces, so {"a","||","b"} gives "a || b".
        StringBuffer clause = new StringBuffer();
        for (int i = 0; i < arguments.length; i++) {
            clause.append((i != 0 ? " " : "") + arguments[i]);
        }
        return clause.toString();
    }

    
    
    
}
