/*
 * HSQL None implementation. The name "None" is passed up, but the inherited clause prints only the
 * space-joined arguments.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.NoneSupport;

public class None extends NoneSupport {

    private static final long serialVersionUID = 8594151083288593621L;

    public None(
            final Class<?> returnType,
            final String alias,
            final String[] arguments) {
        super(returnType, "None", alias, arguments);
    }
    
}
