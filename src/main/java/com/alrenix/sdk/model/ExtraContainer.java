/*
 * Exposes the extra_info array of key/value pairs that Moshi fills; subclasses can set the
 * protected field directly.
 */
package com.alrenix.sdk.model;

public class ExtraContainer {

  @com.squareup.moshi.Json(name = "extra_info") protected KeyValue[] extraInfo;

  public KeyValue[] getExtraInfo() {
    return extraInfo;
  }

}
