package com.alrenix.sdk.model;

/**
 * The getter returns the stored array itself. It is null until a value is assigned.
 */
public class ExtraContainer {

  @d.f.a.e_2(name = "extra_info") protected KeyValue[] extraInfo;

  public KeyValue[] getExtraInfo() {
    return extraInfo;
  }

}
