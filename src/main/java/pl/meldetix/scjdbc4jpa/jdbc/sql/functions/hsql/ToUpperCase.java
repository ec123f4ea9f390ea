/*
 * HSQL uppercase function, rendered as UCASE(...) rather than the constant's name, and built
 * through its (String, String[]) constructor.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToUpperCaseSupport;

public class ToUpperCase extends ToUpperCaseSupport {

    private static final long serialVersionUID = 8594151083288593622L;

    public ToUpperCase(
            final String alias,
            final String[] arguments) {
        super("UCASE", alias, arguments);
    }

}
