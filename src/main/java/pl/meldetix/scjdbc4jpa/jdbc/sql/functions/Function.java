/*
 * Maps each supported SQL function to an implementation class for a given dialect, found by name
 * and built by reflection. Both get overloads build a class name from this package, the lowercased
 * dialect text and the constant's name. They load that class through the enum's class loader and
 * call one of its public constructors. NVL, None, Reverse and Trunc are built with a leading
 * return-type argument, while every other constant passes only alias and arguments, leaving the
 * return type to its support base class. A class that cannot be found becomes
 * SQLFunctionNotFoundException, and each other reflection failure becomes
 * SQLFunctionImplementationException, both tagged with the dialect.
 */
package pl.meldetix.scjdbc4jpa.jdbc.sql.functions;

import java.lang.reflect.InvocationTargetException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.meldetix.scjdbc4jpa.dialect.Dialect;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionImplementationException;
import pl.meldetix.scjdbc4jpa.jdbc.exceptions.SQLFunctionNotFoundException;

public enum Function {

    Concat,
    LPad,
    LTrim,
    NVL,
    Reverse,
    RPad,
    RTrim,
    ToChar,
    ToDate,
    ToNumber,
    ToUpperCase,
    ToLowerCase,
    Trunc,
    None;
    
    /**
     * Used by both get overloads to warn when a return type is defaulted or ignored.
     */
    protected final static Logger logger = LoggerFactory.getLogger(Function.class);
    
    /**
     * Builds the implementation without a caller-given return type. For the four constants whose
     * constructors take one, String.class is supplied and a warning is logged.
     */
    public _IFunction get(
            Dialect dialect,
            final String alias,
            final String[] arguments) throws SQLFunctionNotFoundException, SQLFunctionImplementationException {
        // The class name is this package, the lowercased dialect name and the constant name, e.g.
        // "pl.meldetix.scjdbc4jpa.jdbc.sql.functions.hsql.Concat" for an HSQL dialect.
        String functionClassName = getDeclaringClass().getPackage().getName() +
                "." + dialect.toString().toLowerCase() +
                "." + toString();
        try {
            // If no class exists under the composed name, loadClass throws ClassNotFoundException,
            // which ends in the SQLFunctionNotFoundException branch.
            Class<?> clazz = getDeclaringClass().getClassLoader().loadClass(functionClassName);

            Class<?>[] params = null;
            
            // The four cases fall through to a shared return, and there is no default. Any other
            // constant leaves the switch and uses the two-argument constructor below.
            switch (this) {
                case NVL:
                case None:
                case Reverse:
                case Trunc:
                    logger.warn("[get(Dialect, String, String[])] Ustawiam domyślny typ zwracanego obiektu na java.lang.String dla implementacji funkcji '" + toString() + "'");
                    // getConstructor matches only a public constructor whose parameters are
                    // exactly (Class, String, String[]), as declared by hsql NVL, None, Reverse
                    // and Trunc.
                    params = new Class<?>[] {Class.class, String.class, new String[0].getClass()};
                    return (_IFunction) clazz.getConstructor(params).newInstance(new Object[] {String.class, alias, arguments});
            }
            // For Concat with an HSQL dialect, for example, this finds the public (String,
            // String[]) constructor of hsql.Concat.
            params = new Class<?>[] {String.class, new String[0].getClass()};
            return (_IFunction) clazz.getConstructor(params).newInstance(new Object[] {alias, arguments});
        } catch (ClassNotFoundException e) {
            throw new SQLFunctionNotFoundException("[" + dialect.toString() + "]", e);
        } catch (IllegalArgumentException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (SecurityException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (InstantiationException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (IllegalAccessException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (InvocationTargetException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (NoSuchMethodException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        }
    }
    
    /**
     * Same lookup as the other overload, but the given returnType reaches only NVL, None, Reverse
     * and Trunc. For every other constant, returnType is dropped with a warning, and the type
     * fixed by its support class applies.
     */
    public _IFunction get(
            Dialect dialect,
            final Class<?> returnType,
            final String alias,
            final String[] arguments) throws SQLFunctionNotFoundException, SQLFunctionImplementationException {
        String functionClassName = getDeclaringClass().getPackage().getName() +
                "." + dialect.toString().toLowerCase() +
                "." + toString();
        try {
            Class<?> clazz = getDeclaringClass().getClassLoader().loadClass(functionClassName);

            Class<?>[] params = null;
            
            switch (this) {
                case NVL:
                case None:
                case Reverse:
                case Trunc:
                    params = new Class<?>[] {Class.class, String.class, new String[0].getClass()};
                    return (_IFunction) clazz.getConstructor(params).newInstance(new Object[] {returnType, alias, arguments});
            }
            logger.warn("[get(Dialect, Class<?>, String, String[])] Pomijam argument 'returnType' dla implementacji funkcji '" + toString() + "'");
            params = new Class<?>[] {String.class, new String[0].getClass()};
            return (_IFunction) clazz.getConstructor(params).newInstance(new Object[] {alias, arguments});
        } catch (ClassNotFoundException e) {
            throw new SQLFunctionNotFoundException("[" + dialect.toString() + "]", e);
        } catch (IllegalArgumentException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (SecurityException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (InstantiationException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (IllegalAccessException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (InvocationTargetException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        } catch (NoSuchMethodException e) {
            throw new SQLFunctionImplementationException("[" + dialect.toString() + "]", e);
        }
    }
    
}
