/*
 * Moshi-mapped pair of a DeviceCredentials and an Account, read from the "device" and "account"
 * keys.
 */
package com.alrenix.sdk.model;

public class EnrollmentResult {

  @com.squareup.moshi.Json(name = "device") public DeviceCredentials device;
  @com.squareup.moshi.Json(name = "account") public Account account;
}
