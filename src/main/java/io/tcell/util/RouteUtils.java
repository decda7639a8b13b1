/*
 * Turns an HTTP method and URI, or a route spec such as "GET /a", into a route id: the decimal
 * String.hashCode of the lowercased method, a space, then the URI.
 */
package io.tcell.util;

import java.util.Collections;
import java.util.Set;

public class RouteUtils {

  public static String buildRouteId(String method, String uri, Set<String> params) {
    if (uri == null) {
      return "";
    }
    // The extra 7 is only a starting capacity for the method part; the builder grows if needed.
    StringBuilder routeIdString = new StringBuilder(uri.length() + 7 /* method length */);
    if (method == null || method.equals("*")) {
      routeIdString.append("*");
    } else {
      routeIdString.append(method.toLowerCase()).append(" ");
    }
    routeIdString.append(uri);
    return String.valueOf(routeIdString.toString().hashCode());
  }

  public static String buildRouteId(String method, String routeUrl, String servlet, Set<String> params) {
    // The route URL is used when set, otherwise the servlet path.
    String uri = (routeUrl != null) ? routeUrl : servlet;
    return buildRouteId(method, uri, params);
  }

  public static String routeSpecToRouteId(final String routeSpec) {
    if (routeSpec == null) {
      return "0";
    } else {
      // A null spec yields "0"; parts after the second are ignored.
      String[] parts = routeSpec.split("\\s+");
      if (parts.length < 2) {
        throw new RuntimeException("Invalid route spec");
      }
      return buildRouteId(parts[0], parts[1], Collections.<String>emptySet());
    }
  }

}
