/*
 * HSQL to-date conversion rendered as TO_DATE(...) with a java.sql.Date result, built through its
 * (String, String[]) constructor.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ToDateSupport;

public class ToDate extends ToDateSupport {

    private static final long serialVersionUID = 8594151083288593620L;

    public ToDate(
            final String alias,
            final String[] arguments) {
        super("TO_DATE", alias, arguments);
    }

}
