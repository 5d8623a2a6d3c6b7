/*
 * Prints to standard output a description of a class loader and then each of its parents. For each
 * loader it lists the URLs it searches, whenever the loader's runtime class has a public
 * no-argument getURLs method. The public overloads only choose a heading and a loader, and all
 * output goes through the private describe(String, ClassLoader). The NoClassDefFoundError overload
 * also describes the loaders of the classes named in the innermost and outermost stack frames.
 */
package com.talranix.cxws.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

/** Used to help debug complex classloader issues. This class generates
    messages about which class loaders are active, and which URLs they
    search, along with their parents.
    Not for general use.
*/
public class DumpClassLoader {

    /** Describe the class loader for the supplied class. */
    static public void describe(Class c) {
        // Classes loaded by the bootstrap loader return null here, which the private describe
        // reports as no classloader supplied.
        describe("ClassLoader for "+c.getName()+":", c.getClassLoader());
    }
    /** Describe the supplied class loader */
    static public void describe(ClassLoader o) {
        describe("ClassLoader:", o);
    }
    /** Describe the class loader for the supplied class and the class
        loader for the classes at the top and bottom of the stack trace.
    */
    static public void describe(Class c, NoClassDefFoundError e) {
        StackTraceElement[] st = e.getStackTrace();
        describe(c);
        if (st!=null && st.length>0) {
            try {
                // st[0] is the frame where the error was raised and the last element is the
                // outermost caller. Class.forName resolves each name through the loader of
                // DumpClassLoader itself, so a name it cannot see prints a ClassNotFoundException
                // trace instead of a description.
                describe(Class.forName(st[0].getClassName()));
            } catch (ClassNotFoundException e1) {
                e1.printStackTrace();
            }
            // With a one-frame trace the first and last elements are the same frame, so this check
            // keeps that class from being described twice.
            if (st.length>1) {
                try {
                    describe(Class.forName(st[st.length-1].getClassName()));
                } catch (ClassNotFoundException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }
    
    static private void describe(String intro, ClassLoader o) {
        if (o==null) {
            System.out.println(intro+" -- no classloader supplied.");
        } else {
            System.out.println(intro+" "+o);
            Class c = o.getClass();
            Method[] methods = c.getMethods();
            for (int i=0; i<methods.length; i++) {
                // getURLs is found by reflection, so any loader type that offers it, such as
                // URLClassLoader, gets its URLs listed without a compile-time dependency; loaders
                // without it print only their toString.
                if (methods[i].getParameterTypes().length==0 && methods[i].getName().equals("getURLs")) {
                    try {
                        URL[] urls = (URL[]) methods[i].invoke(o);
                        System.out.println("  "+urls.length+" URL(s)");
                        for (int j=0; j<urls.length; j++) {
                            System.out.println("    "+urls[j]);
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (InvocationTargetException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Recursion climbs the parent chain and stops at the first null parent, so the
            // bootstrap loader itself is never printed.
            if (o.getParent()!=null) {
                describe("Parent: ", o.getParent());
            }
        }
    }
}
