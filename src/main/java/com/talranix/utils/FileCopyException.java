/*
 * A checked IOException subtype built from a message alone, so callers catching IOException also
 * catch it.
 */
package com.talranix.utils;

import java.io.IOException;

/**
 * Thrown by FileUtilities.copy when the source cannot be read or the destination cannot be written.
 */
public class FileCopyException extends IOException
{
  public FileCopyException(String message)
  {
    super(message);
  }
}
