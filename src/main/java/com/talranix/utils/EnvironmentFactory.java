/*
 * Builds one Environment lazily and returns that same object on every later call.
 */
package com.talranix.utils;

/**
 * Hands out the one Environment of this JVM: WindowsEnvironment on Windows, UnixEnvironment
 * elsewhere, loaded with the process environment variables on first use.
 */
public class EnvironmentFactory
{
  private static Environment environment = null;

  public static synchronized Environment getEnvironment()
  {
    if (environment == null)
    {
      Environment env = Environment.isWindows() ? (Environment) new WindowsEnvironment() : new UnixEnvironment();
      env.load();
      // Published only after load returns, so if load throws, environment stays null and the next
      // call tries again.
      environment = env;
    }
    return environment;
  }
}
