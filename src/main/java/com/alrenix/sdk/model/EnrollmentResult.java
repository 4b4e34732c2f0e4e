package com.alrenix.sdk.model;

/**
 * Either field stays null if it is absent from the response.
 */
public class EnrollmentResult {

  @d.f.a.e_2(name = "device") public DeviceCredentials device;
  @d.f.a.e_2(name = "account") public Account account;
}
