/*
 * Contract for a SQL function call: its rendered clause, result Java type, SQL name, alias and
 * argument strings.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public interface _IFunction {

    public abstract String getClause();

    public abstract Class<?> getReturnType();

    public abstract String getName();

    public abstract String getAlias();

    public abstract String[] getArguments();

}
