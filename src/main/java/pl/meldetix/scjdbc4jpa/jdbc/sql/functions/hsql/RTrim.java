/*
 * HSQL right trim rendered as RTRIM(...). Function.get finds its public (String, String[])
 * constructor by reflection.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.RTrimSupport;

public class RTrim extends RTrimSupport {

    private static final long serialVersionUID = 8594151083288593623L;

    public RTrim(
            final String alias,
            final String[] arguments) {
        super("RTRIM", alias, arguments);
    }

}
