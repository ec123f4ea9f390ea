/*
 * Base for NVL implementations. Unlike most support classes, the caller chooses the result type,
 * which Function.get passes through.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

public abstract class NVLSupport extends FunctionSupport {

    public NVLSupport(
            final Class<?> returnType,
            final String name,
            final String alias,
            final String[] arguments) {
        super(returnType, name, alias, arguments);
    }
    
}
