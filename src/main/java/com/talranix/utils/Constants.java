/*
 * Shared numeric constants: binary size multipliers, line-ending selector codes and category
 * codes. All are compile-time constants, so the compiler inlines them into the classes that use
 * them.
 */
package com.talranix.utils;

/**
 * An interface defining universally-used constants.
 **/

public interface Constants {
  public static final long oneK = 1024;
  /**
   * oneK is a long, so these products are computed in long arithmetic; oneM = 1,048,576 and oneT =
   * 1,099,511,627,776 fit without overflow.
   */
  public static final long oneM = oneK * oneK;
  public static final long oneG = oneK * oneK * oneK;
  public static final long oneT = oneK * oneK * oneK * oneK;

  public static final int CRLF = 0;
  public static final int CR =   1;
  public static final int LF =   2;
  public final static int APPLICATIONS = 1;
  public final static int HOSTS = 2;
  public final static int SWITCHES = 3;
  public final static int STORAGE_SYSTEMS = 4;
  public final static int TAPE_LIBRARIES = 5;
  public final static int UM_BU_HOSTS = 6;
  public final static int ORGANIZATIONS = 7;
  public final static int STORAGE_POOLS = 8;
  public final static int STORAGE_VOLUMES = 9;
}
