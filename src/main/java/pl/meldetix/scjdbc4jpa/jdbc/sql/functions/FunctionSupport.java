/*
 * Common base for SQL function implementations. It holds the SQL name, alias, argument strings and
 * result Java type, all set once in the constructor, and renders them as a call clause.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

import java.io.Serializable;

public abstract class FunctionSupport implements _IFunction, Serializable {

    protected final String name;
    
    protected final String alias;
    
    protected final String[] arguments;
    
    private final Class<?> returnType;
    
    protected FunctionSupport(
            final Class<?> returnType,
            final String name,
            final String alias,
            final String[] arguments) {
        this.returnType = returnType;
        this.name = name;
        this.alias = alias;
        this.arguments = arguments;
    }
    
    /* (non-Javadoc)
     * @see pl.meldetix.scjdbc4jpa.jdbc.sql.functions._IFunction#getClause()
     */
    @Override
    public String getClause() {
        // Renders name(arg1,arg2,...), using i to put commas only between arguments. For example,
        // CONCAT with {"a","b"} gives CONCAT(a,b), and no arguments give CONCAT(). arguments must
        // not be null.
        StringBuffer clause = new StringBuffer();
        clause.append(name + "(");
        int i = 0;
        for (String argument : arguments) {
            clause.append((i != 0 ? "," : "") + argument);
            i++;
        }
        clause.append(")");
        return clause.toString();
    }

    @Override
    public Class<?> getReturnType() {
        return returnType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String[] getArguments() {
        // Returns the stored array itself, so changing its elements changes later clauses.
        return arguments;
    }
    
}
