/*
 * Hands out increasing long values from one lazily created instance per class loader, with
 * creation and increment both synchronized and cloning refused.
 */
package pl.meldetix.scjdbc4jpa.jdbc;

import java.io.Serializable;

class JDBCEntityManagerSequence implements Serializable {

    private static final long serialVersionUID = -3486379864175139013L;
    private long entityManagerSequence = 0;
    private static JDBCEntityManagerSequence instance;

    private JDBCEntityManagerSequence() {
    }

    synchronized long getNextValue() {
        // Post-increment: the first call returns 0, then 1, 2 and so on.
        return entityManagerSequence++;
    }

    static synchronized JDBCEntityManagerSequence getInstance() {
        if (instance == null) {
            instance = new JDBCEntityManagerSequence();
        }
        return instance;
    }

    /**
     * Refusing clone keeps getInstance the only way to obtain an instance.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
}
