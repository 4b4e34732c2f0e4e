/*
 * Moshi-mapped pair of a device token and a udid, read from JSON.
 */
package com.alrenix.sdk.model;

@SuppressWarnings("WeakerAccess")
public class DeviceCredentials {

  @com.squareup.moshi.Json(name = "token") public String token;
  @com.squareup.moshi.Json(name = "udid")  public String udid;

}
