/*
 * HSQL lowercase function, rendered as LCASE(...) rather than the constant's name, and built
 * through its (String, String[]) constructor.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToLowerCaseSupport;

public class ToLowerCase extends ToLowerCaseSupport {

    private static final long serialVersionUID = 8594151083288593622L;

    public ToLowerCase(
            final String alias,
            final String[] arguments) {
        super("LCASE", alias, arguments);
    }

}
