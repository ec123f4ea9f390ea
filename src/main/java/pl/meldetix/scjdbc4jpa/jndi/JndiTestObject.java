/*
 * Minimal Referenceable that JndiFactory binds for testing; its Reference carries only the
 * configured name as class name, with no addresses or object factory.
 */
package pl.meldetix.scjdbc4jpa.jndi;

import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class JndiTestObject implements Referenceable {
    private final String testJndiNameObject;
    
    public JndiTestObject(String testJndiNameObject){
        this.testJndiNameObject = testJndiNameObject;
    }

    @Override
    public Reference getReference() throws NamingException {
        return new Reference(testJndiNameObject);
    }
}
