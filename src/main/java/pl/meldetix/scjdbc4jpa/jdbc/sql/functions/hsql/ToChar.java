/*
 * HSQL to-char conversion rendered as TO_CHAR(...) with a String result, built by Function.get
 * through its (String, String[]) constructor.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToCharSupport;

public class ToChar extends ToCharSupport {

    private static final long serialVersionUID = 8594151083288593622L;

    public ToChar(
            final String alias,
            final String[] arguments) {
        super("TO_CHAR", alias, arguments);
    }

}
