/*
 * Returns a new Jackson mapper on each call, set to ignore unknown properties, so callers never
 * share one instance.
 */
package io.tcell.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class PolicyMapperFactory {

  public ObjectMapper create() {
    ObjectMapper policyMapper = new ObjectMapper();
    // make deserialization failures on unknown properties
    // be ignored
    policyMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return policyMapper;
  }
}
