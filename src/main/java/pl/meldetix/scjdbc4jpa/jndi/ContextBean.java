/*
 * Holds a Spring ApplicationContext for the whole process in one eagerly created instance, which
 * JndiFactory fills during initialization and any caller reads through getInstance.
 */
package pl.meldetix.scjdbc4jpa.jndi;

import org.springframework.context.ApplicationContext;

public class ContextBean {

    private static ContextBean instance = new ContextBean();

    private ContextBean(){
    }

    private ApplicationContext appCtx;

    public static ContextBean getInstance() {
        return instance;
    }

    public void setApplicationContext(ApplicationContext appCtx) {
        this.appCtx = appCtx;
    }

    public ApplicationContext getApplicationContext() {
        return appCtx;
    }
}
