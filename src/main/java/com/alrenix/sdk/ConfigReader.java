package com.alrenix.sdk;

/**
 * getString may return null for a missing name; loadConfig treats that, like any exception, as an
 * absent value.
 */
public interface ConfigReader {
    String getString(String resourceName);
}
