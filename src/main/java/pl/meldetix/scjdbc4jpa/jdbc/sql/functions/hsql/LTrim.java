/*
 * HSQL left trim rendered as LTRIM(...). Function.get finds its public (String, String[])
 * constructor by reflection.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.LTrimSupport;

public class LTrim extends LTrimSupport {

    private static final long serialVersionUID = 8594151083288593623L;

    public LTrim(
            final String alias,
            final String[] arguments) {
        super("LTRIM", alias, arguments);
    }

}
