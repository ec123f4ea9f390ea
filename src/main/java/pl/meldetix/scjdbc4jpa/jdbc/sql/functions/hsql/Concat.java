/*
 * HSQL concatenation rendered as CONCAT(...). Function.get finds its public (String, String[])
 * constructor by reflection.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql;

import pl.meldetix.scjdbc4jpa.jdbc.sql.functions.ConcatSupport;

public class Concat extends ConcatSupport {

    private static final long serialVersionUID = 8594151083288593623L;

    public Concat(
            final String alias,
            final String[] arguments) {
        super("CONCAT", alias, arguments);
    }


}
