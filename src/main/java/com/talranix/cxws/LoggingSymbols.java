package com.talranix.cxws;

/**
 * Marker for classes that write the model's trace output.
 */
public interface LoggingSymbols {
}
