/*
 * Keeps request state for the current thread: a per-thread map holds one TCellRequestContext under
 * a fixed key, created on first use by any accessor, and the static setters and getters read and
 * write its fields. setRequestInfo fills in the request basics, clearRequestInfo resets most
 * fields so a pooled thread can serve the next request, and buildRouteId combines the stored route
 * or servlet path with the method. Separate static maps, shared by all threads, hold one
 * ThreadLocal reference per instrumenter key, and Netty requests and their properties keyed by
 * channel id, which stay until deleteNettyRequest removes them.
 */
package io.tcell.transformers.instrumenters.functions;

import io.tcell.util.RouteUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class stores request-specific state that is used by TCell.
 */
public class RequestStateRepo {
  private static final String REQUEST_CONTEXT_KEY ="requestContextKey";
  /**
   * Each thread gets its own HashMap from initialValue, so the map is touched only by its owning
   * thread and needs no locking.
   */
  private static final ThreadLocal<Map<String, Object>> threadRepo = new ThreadLocal<Map<String, Object>>() {
    @Override
    protected Map<String, Object> initialValue() {
      return new HashMap<>();
    }
  };
  /**
   * Shared across threads, so it is a concurrent map; each value is a ThreadLocal, which gives
   * every thread a separate AtomicReference for the same key.
   */
  private static final ConcurrentHashMap<String, ThreadLocal<AtomicReference<Object>>> firstInstrumenters =
      new ConcurrentHashMap<>();


  /**
   * Returns the repository
   */
  public static Map<String,Object> getThreadRepo() {
    return threadRepo.get();
  }

  public static ThreadLocal<AtomicReference<Object>> getFirstInstrumenterRef(String key) {
    ThreadLocal<AtomicReference<Object>> t = firstInstrumenters.get(key);
    if (t == null) {
      // putIfAbsent followed by a fresh get means racing threads all end up with the ThreadLocal
      // that won the insert, never one that was dropped.
      firstInstrumenters.putIfAbsent(key, new ThreadLocal<AtomicReference<Object>>() {
        @Override
        protected AtomicReference<Object> initialValue() {
          return new AtomicReference<>();
        }
      });
      t = firstInstrumenters.get(key);
    }
    return t;
  }

  private static TCellRequestContext getOrCreateRequestContext() {
    // The context is stored once per thread; later calls return the same object, so writes made
    // through one accessor are seen by the others on that thread.
    TCellRequestContext req = (TCellRequestContext) getThreadRepo().get(REQUEST_CONTEXT_KEY);
    if (req == null) {
      req = new TCellRequestContext();
      getThreadRepo().put(REQUEST_CONTEXT_KEY, req);
    }
    return req;
  }

  public static TCellRequestContext getTCellRequestContext() {
    return getOrCreateRequestContext();
  }

  /**
   * Sets the number of database rows accessed by the current request if that count is bigger than the currently recorded value.
   */
  public static void setRequestDatabaseRowAccessed(int count) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    // Only a larger count replaces the stored one: reports of 5 then 3 leave 5;
    // zeroDatabaseRowsAccessed resets it to 0.
    if (count > reqContext.maxDbRowsAccessed) {
      reqContext.maxDbRowsAccessed = count;
    }
  }

  public static void zeroDatabaseRowsAccessed() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.maxDbRowsAccessed = 0;
  }

  /**
   * Sets the session id for the current request.
   */
  public static void setRequestSessionId(String sessionId) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.sessionId = sessionId;
  }

  public static String getRequestSessionId() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.sessionId;
  }

  public static boolean hasRequestUserId() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.userId != null;
  }

  /**
   * Set the user id for the current request.
   */
  public static void setRequestUserId(String uid) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.userId = uid;
  }

  public static void setRequestRouteUrl(String routeUrl) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.routeUrl = routeUrl;
  }

  public static void setRequestUriVariables(Map uriVariables) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.uriVariables = uriVariables;
  }

  public static Map getRequestUriVariables() {
    return getOrCreateRequestContext().uriVariables;
  }

  public static void setRequestCached(InputStream cachedDataInputStream) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.cachedDataInputStream = cachedDataInputStream;
  }

  public static InputStream getRequestCachedStream() {
    TCellRequestContext requestContext = getOrCreateRequestContext();
    try {
      // Rewinds the cached body to its mark so each caller reads it again from that point; this
      // expects a stream stored earlier by setRequestCached. An IOException from reset is reported
      // and the stream is still returned.
      requestContext.cachedDataInputStream.reset();
    } catch (IOException e) {
      Exception ex = new Exception("Reset threw exception on cached request body stream ");
      ex.initCause(e);
      InstrumentationExceptionHook.reportException(ex);
    }
    return requestContext.cachedDataInputStream;
  }

  public static boolean isRequestCached() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.cachedDataInputStream != null;
  }

  public static void setServletPath(String servletPath) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.servletPath = servletPath;
  }

  public static String getRequestRouteUrl() {
    return getOrCreateRequestContext().routeUrl;
  }

  public static String getRequestServlet() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.servlet;
  }

  public static void setAuthPrincipal(Object authPrincipal) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.authPrincipal = authPrincipal;
  }

  public static Object getAuthPrincipal() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.authPrincipal;
  }

  public static void setBlockedByPatches() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.blockedByPatches = true;
  }

  public static boolean getBlockedByPatches() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.blockedByPatches;
  }

  public static void setServletWorkDirectory(Object dir) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    // Only a File is kept, converted to a Path; null or any other type clears the stored
    // directory.
    if (dir != null && dir instanceof File) {
      reqContext.servletWorkDirectory = ((File) dir).toPath();
    } else {
      reqContext.servletWorkDirectory = null;
    }
  }

  public static String getRequestUriPath() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.uriPath;
  }

  public static String getRequestMethod() {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    return reqContext.method;
  }

  /*
  / Rapid7 related metadata
  */
  public static void setRapid7ScanId(String scanId) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.rapid7ScanId = scanId;
  }

  public static void setRapid7RequestId(String requestId) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.rapid7RequestId = requestId;
  }


  public static void setRequestInfo(String method, String sessionId, String userId, String uri, String uriPath, String servletName,
                                    Enumeration<String> headerNames, String userAgent, String referer, String reverseProxyHeader, 
                                    String remoteAddr) {
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.method = method;
	// Session and user id are filled in only when not already set, so values stored earlier
	// through setRequestSessionId or setRequestUserId take precedence over the ones passed here.
	reqContext.sessionId = (reqContext.sessionId == null) ? sessionId : reqContext.sessionId;
	reqContext.userId = (reqContext.userId == null) ? userId : reqContext.userId;
    reqContext.uri = uri;
    reqContext.uriPath = uriPath;
    reqContext.servlet = servletName;
    // The enumeration is drained into an array of header names and is consumed by this loop, so
    // the caller cannot iterate it again; a null enumeration clears the stored names.
    if (headerNames != null) {
      ArrayList<String> headerKeys = new ArrayList<>();
      while (headerNames.hasMoreElements()) headerKeys.add(headerNames.nextElement());
      reqContext.headerKeys = headerKeys.toArray(new String[0]);
    }
    else {
      reqContext.headerKeys = null;
    }
    reqContext.userAgentHeader = userAgent;
    reqContext.refererHeader = referer;
    reqContext.reverseProxyHeader = reverseProxyHeader;
    reqContext.remoteAddr = remoteAddr;
  }

  /**
   * This resets per-request fields so a reused thread starts clean. maxDbRowsAccessed,
   * servletPath and soapParameters keep their values.
   */
  public static void clearRequestInfo() {
    // Fields are nulled in place on the same context object instead of replacing it, so a
    // reference obtained through getTCellRequestContext stays valid.
    TCellRequestContext reqContext = getOrCreateRequestContext();
    reqContext.cachedDataInputStream = null;
    reqContext.method = null;
    reqContext.sessionId = null;
    reqContext.userId = null;
    reqContext.uri = null;
    reqContext.uriPath = null;
    reqContext.routeUrl = null;
    reqContext.uriVariables = null;
    reqContext.servlet = null;
    reqContext.authPrincipal = null;
    reqContext.headerKeys = null;
    reqContext.userAgentHeader = null;
    reqContext.refererHeader = null;
    reqContext.reverseProxyHeader =null;
    reqContext.remoteAddr=null;
    reqContext.additionalPostParams = null;
    reqContext.blockedByPatches = false;
    reqContext.servletWorkDirectory = null;
    reqContext.rapid7ScanId=null;
    reqContext.rapid7RequestId =null;
}

  public static String buildRouteId(String method, String optionalRouteUrl) {
    TCellRequestContext ctx = getOrCreateRequestContext();
    // A non-null route argument overwrites the stored routeUrl, so later getRequestRouteUrl calls
    // return it too.
    if (optionalRouteUrl != null) {
      ctx.routeUrl = optionalRouteUrl;
    }
    // Falls back to servletPath when no route is known: with routeUrl null and servletPath "/api",
    // the route id is built from the method, "/api" and the stored servlet name.
    String path = ctx.routeUrl != null ? ctx.routeUrl : ctx.servletPath;
    return RouteUtils.buildRouteId(method, path, ctx.servlet, null);
  }

  //Utilities to capture netty request attributes
  private static ConcurrentHashMap<Object, Object> nettyRequestMap = new ConcurrentHashMap<>();

  private static ConcurrentHashMap<Object, ConcurrentHashMap<String, Object>> nettyRequestProperties = new ConcurrentHashMap<>();

  public static void putNettyRequest(Object channel_id, Object request) {
    // Entries stay until deleteNettyRequest removes them for that channel id.
    nettyRequestMap.put(channel_id, request);
  }

  public static Object getNettyRequest(Object channel_id) {
    return nettyRequestMap.get(channel_id);
  }

  public static void deleteNettyRequest(Object channel_id) {
    // Removes the request and all of its stored properties together.
    nettyRequestMap.remove(channel_id);
    if (nettyRequestProperties.get(channel_id) != null)
      nettyRequestProperties.remove(channel_id);
  }

  public static void putNettyRequestProperty(Object channel_id, String property, Object value) {
    // putIfAbsent keeps the first inner map, so concurrent writers for one channel add to the same
    // property map.
    nettyRequestProperties.putIfAbsent(channel_id, new ConcurrentHashMap<String, Object>());
    nettyRequestProperties.get(channel_id).put(property, value);
  }

  public static Object getNettyRequestProperty(Object channel_id, String property) {
    ConcurrentHashMap<String, Object> properties = nettyRequestProperties.get(channel_id);
    if (properties == null) {
      // A channel with no properties yields null, the same as a missing property.
      return null;
    }
    return properties.get(property);
  }
}
