/*
 * Prints diagnostic descriptions of class loaders to standard output. For each loader it prints
 * the loader itself, then any URLs it reports through a public no-argument getURLs method, then
 * repeats the same steps for each parent until the chain ends. The NoClassDefFoundError overload
 * also describes the loaders of the classes at both ends of the error's stack trace.
 */
package com.talranix.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

public class DumpClassLoader
{
  public static void describe(Class c)
  {
    describe("ClassLoader for " + c.getName() + ":", c.getClassLoader());
  }

  public static void describe(ClassLoader classLoader)
  {
    describe("ClassLoader:", classLoader);
  }

  /**
   * Prints up to three loader chains: the one for c, the one for the class in the first stack
   * frame, and the one for the class in the last stack frame.
   */
  public static void describe(Class c, NoClassDefFoundError e) {
    StackTraceElement[] st = e.getStackTrace();

    describe(c);

    if (st != null && st.length > 0) {
      try {
        describe(Class.forName(st[0].getClassName()));
      } catch (ClassNotFoundException e1) {
        e1.printStackTrace();
      }
      if (st.length > 1) {
        try {
          // The length check keeps a one-frame trace from describing the same class twice.
          describe(Class.forName(st[st.length-1].getClassName()));
        } catch (ClassNotFoundException e1) {
          e1.printStackTrace();
        }
      }
    }
  }

  /**
   * A null loader is reported rather than dereferenced; Class.getClassLoader returns null for
   * classes loaded by the bootstrap loader.
   */
  private static void describe(String intro, ClassLoader classLoader)
  {
    if (classLoader == null) {
      System.out.println(intro + " -- no classloader supplied.");
      return;
    }

    System.out.println(intro + " " + classLoader);

    Class c = classLoader.getClass();

    Method[] methods = c.getMethods();
    for (int i=0; i<methods.length; i++) {
      // The method is found by reflection rather than by a type check, so any loader class that
      // exposes a public no-argument getURLs is listed. Failures while invoking it are printed and
      // the dump continues.
      if (methods[i].getParameterTypes().length == 0 &&
          methods[i].getName().equals("getURLs"))
      {
        try {

          URL[] urls = (URL[]) methods[i].invoke(classLoader);

          System.out.println("  " + urls.length + " URL(s)");

          for (int j=0; j<urls.length; j++) {
            System.out.println("    " + urls[j]);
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

    // The recursion stops at the first loader whose parent is null.
    if (classLoader.getParent() != null)
      describe("Parent: ", classLoader.getParent());
  }
}
