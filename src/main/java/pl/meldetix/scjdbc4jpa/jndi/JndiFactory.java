/*
 * Spring-configured JNDI template that logs its environment properties when constructed and copies
 * the initial-factory and provider-URL entries into system properties, so that later plain
 * InitialContext calls see them. Spring then injects the application context, and
 * afterPropertiesSet publishes it through the ContextBean singleton. When setDoTest has enabled
 * testing, afterPropertiesSet also rebinds a JndiTestObject under the configured test name. Both
 * bean post-processor methods return each bean unchanged.
 */
package pl.meldetix.scjdbc4jpa.jndi;

import java.util.Enumeration;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.jndi.JndiTemplate;

import pl.meldetix.scjdbc4jpa.core.ScDefaults;
import pl.meldetix.scjdbc4jpa.jdbc.types.SimpleSQLTypeHelper;

public class JndiFactory 
        extends JndiTemplate implements 
        InitializingBean, BeanPostProcessor, ApplicationContextAware, ScDefaults {
    
    protected final Logger log = Logger.getLogger(getClass());
    private ApplicationContext appCtx;
    /**
     * Name under which the test object is bound, and which that object also carries as its
     * reference class name.
     */
    private String testJndiNameObject = "ScTestJndiNameObject";
    
    /**
     * Only setDoTest changes this flag, so the default "FALSE" string in doTest plays no part
     * unless the setter is called.
     */
    private boolean testingFactory = false;
    private String doTest = "FALSE";
    
    public JndiFactory(Properties environment) 
            throws NamingException {
        super(environment);
        String jndiInfo = "\n JNDI properties [";
        
        Enumeration<Object> keys = environment.keys();
        while(keys.hasMoreElements()){
            // Each key is cast to String, so a non-String key in the Properties would raise
            // ClassCastException here.
            String key = (String) keys.nextElement();
            String value = environment.getProperty(key);
            jndiInfo += "\n\t" + key + " = " + value;
            
            // Propagate the JNDI settings to the system properties
            if (key.equals("java.naming.factory.initial")){
                System.setProperty("java.naming.factory.initial", value);
            }
            if (key.equals("java.naming.provider.url")){                
                System.setProperty("java.naming.provider.url", value);
            }
            
            
        }
        log.info(jndiInfo + "\n\t...]");
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, 
                                                 String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, 
                                                  String beanName) throws BeansException {
        return bean;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) 
            throws BeansException {
        this.appCtx = applicationContext;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        
        // Spring calls setApplicationContext before afterPropertiesSet, so appCtx is already
        // filled when it is published for code that has no bean access.
        ContextBean cb = ContextBean.getInstance();
        cb.setApplicationContext(appCtx);        
        if(testingFactory){
            // A fresh InitialContext picks up the factory and provider URL that the constructor
            // copied into system properties.
            Context ictx = new InitialContext();
            try {
                // rebind replaces any object already bound under the name instead of failing, and
                // the finally block closes the context even when binding throws.
                ictx.rebind(testJndiNameObject, new JndiTestObject(testJndiNameObject));
            } finally {
                ictx.close();
            }
        }
    }

    public void setTestJndiNameObject(String testJndiNameObject) {
        this.testJndiNameObject = testJndiNameObject;
    }

    public void setDoTest(String doTest) {
        this.doTest = doTest;
        // The flag is recomputed from the string on every call; the helper also receives the
        // property name and the logger.
        this.testingFactory = 
        SimpleSQLTypeHelper.validateBooleanValue("doTest", 
                                                 this.doTest, 
                                                 log);
    }
}
