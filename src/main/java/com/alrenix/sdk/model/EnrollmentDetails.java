package com.alrenix.sdk.model;

import java.util.ArrayList;
import java.util.List;

public class EnrollmentDetails {

  @d.f.a.e_2(name = "enrolled_at")     public String       enrolledAt;
  /**
   * Starts as an empty list, so it is non-null unless the mapping assigns null.
   */
  @d.f.a.e_2(name = "allowed_factors") public List<String> allowedFactors = new ArrayList<>();
}
