/*
 * Collects one request/response's data for sensor checks, or instead wraps an already built event,
 * as the type field marks. Fields are filled by the large constructor or piecemeal through
 * setters. mergeResponseData later copies response-side values in from a second pack. URI
 * parameters are normalized to name-to-list-of-strings. processParameterMapQueryStringSplit
 * divides a combined name-to-array parameter map into query and post maps by comparing it with the
 * decoded query string.
 */
package io.tcell.sensors;

import io.tcell.events.AppSensorEvent;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppSensorPack {

  /**
   * Tells which fields matter: only precreatedEvent, or the request/response fields.
   */
  public static enum Type {
      PrecreatedEvent, RequestResponseData
  }

  public Type type;
  public AppSensorEvent precreatedEvent;
  public String requestBody;

  public Map<String, List<String>> postParameterMap;
  public Map<String, List<String>> queryParameterMap;
  public Map<String, List<String>> uriParameterMap;
  public Map<String, List<String>> cookieParameterMap;
  public Map<String, List<String>> headers;

  public String userAgentHeader;
  public String remoteAddr;
  public String uri;
  public String method;
  public String route;
  public String uid;
  public String sid;
  public String tid;
  public int statusCode;
  public int requestContentLength;
  public int responseContentLength;

  /**
   * Defaults to RequestResponseData and leaves every other field null or zero for the setters to
   * fill.
   */
  public AppSensorPack() {
    this.type = AppSensorPack.Type.RequestResponseData;
  }

  /**
   * type must be the exact name of a Type constant, or valueOf throws IllegalArgumentException
   * (NullPointerException on null). The raw Map arguments are stored as given, except
   * uriParameterMap, which is normalized by its setter.
   */
  public AppSensorPack(String type, String requestBody, Map postParameterMap, Map queryParameterMap, Map uriParameterMap, Map cookieParameterMap, Map<String, List<String>> headers, String userAgentHeader, String remoteAddr, String uri, String method, String route, String uid, String sid, String tid, int statusCode, int requestContentLength, int responseContentLength) {
    this.type = AppSensorPack.Type.valueOf(type);
    this.requestBody = requestBody;
    this.postParameterMap = postParameterMap;
    this.queryParameterMap = queryParameterMap;
    this.setUriParameterMap(uriParameterMap);
    this.cookieParameterMap = cookieParameterMap;
    this.headers = headers;
    this.userAgentHeader = userAgentHeader;
    this.remoteAddr = remoteAddr;
    this.uri = uri;
    this.method = method;
    this.route = route;
    this.uid = uid;
    this.sid = sid;
    this.tid = tid;
    this.statusCode = statusCode;
    this.requestContentLength = requestContentLength;
    this.responseContentLength = responseContentLength;
  }
  /**
   * Sets only type and precreatedEvent; the request/response fields stay null or zero.
   */
  public AppSensorPack(AppSensorEvent precreatedEvent) {
    this.type = AppSensorPack.Type.PrecreatedEvent;
    this.precreatedEvent = precreatedEvent;
  }

  /**
   * Status code and response length are always overwritten. sid and uid are copied only when this
   * pack has none, so values already present win: this.sid "a" with pack.sid "b" keeps "a".
   */
  public void mergeResponseData(AppSensorPack pack) {
    this.statusCode = pack.statusCode;
    this.responseContentLength = pack.responseContentLength;
    if (this.sid == null && pack.sid != null) {
        this.sid = pack.sid;
    }
    if (this.uid == null && pack.uid != null) {
        this.uid = pack.uid;
    }
  }

  public void setPostParameterMaps(Map postParameterMap) {
    this.postParameterMap = postParameterMap;
  }

  public void setQueryParameterMaps(Map queryParameterMap) {
    this.queryParameterMap = queryParameterMap;
  }

  public void setCookieParameterMaps(Map cookieParameterMap) {
    this.cookieParameterMap = cookieParameterMap;
  }

  /**
   * Rebuilds the input into a new HashMap whose values may be a List, a String[] or a String. An
   * entry with any other value, including null, is skipped. Keys are cast to String, so a
   * non-String key throws ClassCastException.
   */
  public void setUriParameterMap(Map<?, ?> uriParameterMap) {
    if (uriParameterMap != null) {
      this.uriParameterMap = new HashMap<>();
      for (Map.Entry<?, ?> e : uriParameterMap.entrySet()) {
        List<String> value = null;
        if (e.getValue() instanceof List) {
          // The List is stored as the same object and is not checked for String elements.
          value = (List<String>)e.getValue();
        } else if (e.getValue() instanceof String[]) {
          // Arrays.asList is backed by the array, so later writes to the array show through.
          value = Arrays.asList((String[])e.getValue());
        } else if (e.getValue() instanceof String) {
          value = Collections.singletonList((String)e.getValue());
        } else {
          continue;
        }
        this.uriParameterMap.put((String)e.getKey(), value);
      }
    } else {
      this.uriParameterMap = null;
    }
  }

  public void setRemoteAddr(String ip) {
    this.remoteAddr = ip;
  }

  public void setUri(String uri) {
    this.uri = uri;
  }

  public void setRoute(String route) {
    this.route = route;
  }

  public void setMethod(String method) {
    this.method = method;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public void setSid(String sid) {
    this.sid = sid;
  }

  public void setTid(String tid) {
    this.tid = tid;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  /**
   * Each value whose name=value text appears among the decoded query-string fields goes to the
   * query map; every other value goes to the post map. Both fields are replaced by fresh maps, but
   * a null parameterMap returns without touching them. Query "a=1" with a -> [1, 2] gives query
   * {a:[1]} and post {a:[2]}.
   */
  public void processParameterMapQueryStringSplit(Map<String, String[]> parameterMap, String queryString) {
    if (parameterMap == null) {
          return;
      }
      Set<String> queryParams = new HashSet<>();
      Map<String, List<String>> postParameterMap = new HashMap<>();
      Map<String, List<String>> queryParameterMap = new HashMap<>();
      String[] query_fields;

      // A missing query string splits to one empty field, which contains no '=', so every value is
      // classed as post.
      if (queryString == null) {
          queryString = "";
      }
      query_fields = queryString.split("&");
      for (int i = 0; i < query_fields.length; i++) {
          try {
              // Whole fields are decoded, so only a decoded name=value match counts. A field
              // without '=', such as "flag", matches nothing. A field that fails to decode is
              // dropped.
              queryParams.add(URLDecoder.decode(query_fields[i], "UTF-8"));
          } catch (Exception e) {
              //Do nothing, this is just processing
          }
      }
      Iterator<Map.Entry<String, String[]>> it = parameterMap.entrySet().iterator();
      while (it.hasNext()) {
          Map.Entry<String, String []> pair = it.next();
          String name = pair.getKey();
          String values[] = pair.getValue();
          for (int i = 0; i < values.length; i++) {
              // Matching is by exact text, so a value also present in the query string is classed
              // as query even when it was sent in the body as well.
              if (queryParams.contains(name + "=" + values[i])) {
                  if (!queryParameterMap.containsKey(name)) {
                      queryParameterMap.put(name, new ArrayList<String>());
                  }
                  queryParameterMap.get(name).add(values[i]);
              } else {
                  if (!postParameterMap.containsKey(name)) {
                      postParameterMap.put(name, new ArrayList<String>());
                  }
                  postParameterMap.get(name).add(values[i]);
              }
          }
      }
      this.postParameterMap = postParameterMap;
      this.queryParameterMap = queryParameterMap;
  }

  public void setUserAgentHeader(String userAgentHeader) {
    this.userAgentHeader = userAgentHeader;
  }

  public void setRequestContentLength(int requestContentLength) {
    this.requestContentLength = requestContentLength;
  }

  public void setResponseContentLength(int responseContentLength) {
    this.responseContentLength = responseContentLength;
  }
}
