package com.alrenix.sdk.model;

/**
 * Public mutable fields with no accessors. Either value may be null.
 */
@SuppressWarnings("WeakerAccess")
public class DeviceCredentials {

  @d.f.a.e_2(name = "token") public String token;
  @d.f.a.e_2(name = "udid")  public String udid;

}
