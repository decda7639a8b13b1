/*
 * Holds one Jackson mapper that ignores unknown JSON properties; it is created once in the static
 * initializer, and every reader is taken from it.
 */
package io.tcell.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;

public class JsonMappingUtil {

  private static final ObjectMapper objectMapper;

  static {
    objectMapper = createAllowUnknownPropertiesMapper();
  }

  private static ObjectMapper createAllowUnknownPropertiesMapper() {
    final ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    return mapper;
  }

  public static ObjectReader createAllowUnknownPropertiesReader(Class type) {
    // Each reader is bound to the given type and keeps the mapper's settings.
    return objectMapper.reader(type);
  }

}
