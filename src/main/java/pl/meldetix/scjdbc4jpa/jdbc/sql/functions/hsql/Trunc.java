/*
 * HSQL truncation rendered as TRUNC(...). Its public (Class, String, String[]) constructor lets
 * Function.get pass a return type or default it to String.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.TruncSupport;

public class Trunc extends TruncSupport {

    private static final long serialVersionUID = 8594151083288593621L;

    public Trunc(
            final Class<?> returnType,
            final String alias,
            final String[] arguments) {
        super(returnType, "TRUNC", alias, arguments);
    }


    
    
}
