/*
 * Runs a small NanoHTTPD server through which a browser pairs using a six-digit code and then
 * picks a city or district. A client POSTs the code to /connect and receives a secret path built
 * from sessionId. Under that path the server serves the page assets, search and children lookups
 * as JSON, and one select POST that passes a GeoResult to tokenPolicy.selectSource and marks the
 * session paired. Every request is first checked against closed, expiry, Origin and Host. The
 * pairing state is guarded by this object's lock, and searchCache by its own lock. lastActivityNs
 * drives the ten-minute expiry.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import app.action.CallbackAdapter;
import app.action.DeferredTask;
import app.core.StatusCodes;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class PairingServer extends NanoHTTPD {
   public final String pairingCode;
   public final CallbackAdapter tokenPolicy;
   public final String host;
   public final HashSet pendingSet = new HashSet();
   public final String sessionId;
   public final IndexedRef onlineSource;
   public volatile long lastActivityNs;
   public int failedAttempts;
   public volatile boolean stopping;
   public volatile boolean closed;
   public long lockedUntilNs;
   public final IndexedRef catalog;
   public final LinkedHashMap searchCache = new LinkedHashMap();
   public boolean paired;
   public final WeatherRegions searchIndex;

   public PairingServer(String host, IndexedRef catalog, WeatherRegions searchIndex, IndexedRef onlineSource, CallbackAdapter tokenPolicy) {
      // Port 0 lets the system choose a free port; originUrl() reads back the port actually bound.
      super(host, 0);
      this.lastActivityNs = System.nanoTime();
      this.onlineSource = onlineSource;
      this.host = host;
      this.catalog = catalog;
      this.searchIndex = searchIndex;
      this.tokenPolicy = tokenPolicy;
      SecureRandom random = new SecureRandom();
      byte[] idBytes = new byte[16];
      random.nextBytes(idBytes);
      StringBuilder builder = new StringBuilder();
      int length = idBytes.length;

      for (int i = 0; i < length; ++i) {
         byte value = idBytes[i];
         // Masking with 255 avoids sign extension, so byte -1 becomes "ff"; the 16 bytes give a
         // 32-character id.
         builder.append(String.format(Locale.ROOT, "%02x", value & 255));
      }

      this.sessionId = builder.toString();
      // Zero-padded to six digits, so 42 becomes "000042".
      this.pairingCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
      // Replaces NanoHTTPD's async runner with a DeferredTask built from 11 and this server.
      this.asyncRunner = new DeferredTask(11, this);
   }

   /**
    * Calls the superclass stop() directly, so closed is not set, unlike the override.
    */
   public static void forceStop(PairingServer server) {
      server.superStop();
   }

   public static Response errorResponse(Status status, String message) {
      try {
         Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", (new JSONObject()).put("message", message).toString());
         addSecurityHeaders(response);
         return response;
      } catch (JSONException e) {
         // A JSONException from building the body is rethrown unchecked rather than returned as a
         // response.
         throw new IllegalStateException(e);
      }
   }

   public final String originUrl() {
      StringBuilder builder = new StringBuilder("http://");
      builder.append(this.host);
      builder.append(":");
      builder.append(this.getListeningPort());
      return builder.toString();
   }

   /**
    * Synchronized so the attempt counter, the lockout and the paired check stay consistent across
    * concurrent requests.
    */
   public final synchronized Response connectWithCode(IHTTPSession request) {
      long now = System.nanoTime();
      // While locked out, the body is not read at all.
      if (now < this.lockedUntilNs) {
         return errorResponse(Status.FORBIDDEN, "\u5c1d\u8bd5\u8fc7\u4e8e\u9891\u7e41\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5 / Too many attempts");
      }

      try {
         // The body is the raw code, not JSON, and at most 6 bytes. "123456" matches, while a
         // quoted "\"123456\"" is 8 bytes and is rejected as a bad request.
         String code = readJsonBody(request, 6);
         if (!this.pairingCode.equals(code)) {
            // Lock out further attempts for 30 seconds after five wrong codes.
            ++this.failedAttempts;
            if (this.failedAttempts >= 5) {
               this.lockedUntilNs = now + 30000000000L;
               this.failedAttempts = 0;
            }

            return errorResponse(Status.FORBIDDEN, "\u8fde\u63a5\u7801\u4e0d\u6b63\u786e / Incorrect code");
         }

         // A correct code after the session has closed or paired gets GONE, and failedAttempts is
         // left unchanged.
         if (!this.closed && !this.paired) {
            this.failedAttempts = 0;
            this.lastActivityNs = now;
            // Only the path is returned; the client joins it to the origin it already uses.
            Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", (new JSONObject()).put("path", "/" + this.sessionId + "/").toString());
            addSecurityHeaders(response);
            return response;
         }

         return errorResponse(Status.GONE, "\u4f1a\u8bdd\u5df2\u7ed3\u675f / Session ended");
      } catch (IOException | JSONException e) {
         // A missing length, a body that is too long, a short read or malformed UTF-8 all end up
         // here.
         return errorResponse(Status.BAD_REQUEST, "\u8bf7\u8f93\u5165 6 \u4f4d\u8fde\u63a5\u7801 / Enter the six-digit code");
      }
   }

   public static void addSecurityHeaders(Response response) {
      response.addHeader("Connection", "close");
      response.addHeader("Cache-Control", "no-store");
      response.addHeader("Referrer-Policy", "no-referrer");
      response.addHeader("X-Content-Type-Options", "nosniff");
      response.addHeader("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
   }

   public static String readJsonBody(IHTTPSession request, int maxLength) throws IOException {
      // Chunked bodies are refused because the exact length must be known up front.
      if (request.getHeaders().containsKey("transfer-encoding")) {
         throw new IOException("Unsupported transfer encoding");
      } else {
         int length;
         try {
            // A missing header passes null to parseInt, which throws and is reported as "Length
            // required".
            length = Integer.parseInt((String) request.getHeaders().get("content-length"));
         } catch (NumberFormatException e) {
            throw new IOException("Length required");
         }

         // Lengths of zero or less, and lengths above maxLength, are rejected before any bytes are
         // read.
         if (length > 0 && length <= maxLength) {
            byte[] body = new byte[length];
            (new DataInputStream(request.getInputStream())).readFully(body);
            // The decoder reports malformed bytes as a CharacterCodingException, an IOException,
            // instead of replacing them.
            return Charsets.UTF8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(body)).toString();
         } else {
            throw new IOException("Invalid body length");
         }
      }
   }

   @Override
   public final void stop() {
      // closed is set before stopping so that requests already in flight are answered with GONE.
      this.closed = true;
      super.stop();
   }

   @Override
   public final Response serve(IHTTPSession request) {
      if (this.closed || this.isExpired()) {
         return errorResponse(Status.GONE, "\u4f1a\u8bdd\u5df2\u7ed3\u675f\uff0c\u8bf7\u5728\u7535\u89c6\u91cd\u65b0\u6253\u5f00 / Session ended");
      }

      String origin = (String) request.getHeaders().get("origin");
      // A request with no Origin header is allowed; one that has it must match originUrl()
      // exactly.
      if (origin != null && !origin.equals(this.originUrl())) {
         return errorResponse(Status.FORBIDDEN, "\u65e0\u6548\u7684\u8bf7\u6c42\u6765\u6e90 / Invalid origin");
      }

      // The Host header must equal host:port exactly, with the port actually bound.
      if (!(this.host + ":" + this.getListeningPort()).equals(request.getHeaders().get("host"))) {
         return errorResponse(Status.FORBIDDEN, "Invalid host");
      }

      String uri = request.getUri();
      String prefix = StatusCodes.appendAndBuild(new StringBuilder("/"), this.sessionId, "/");
      // /connect is only routed here for POST. Other methods on that path fall through and end in
      // a not-found or method error.
      if (uri.equals("/connect") && request.getMethod() == Method.POST) {
         return this.connectWithCode(request);
      }

      // Paths under the secret session prefix are only reachable after pairing.
      boolean inSession = uri.startsWith(prefix);
      String path;
      if (inSession) {
         // For example, "/<sessionId>/search" gives "search", and "/app.js" outside the session
         // gives "app.js".
         path = uri.substring(prefix.length());
      } else {
         path = uri.substring(1);
      }

      Method method = request.getMethod();
      if (method == Method.GET) {
         // Once paired, search and children answer GONE.
         if (inSession && (path.equals("search") || path.equals("children"))) {
            synchronized (this) {
               if (this.paired) {
                  return errorResponse(Status.GONE, "\u5df2\u53d1\u9001\uff0c\u8bf7\u5728\u7535\u89c6\u786e\u8ba4 / Already sent");
               }
            }

            try {
               // search reads "q" and children reads "parent"; a missing parameter becomes an
               // empty query.
               String query = (String) request.getParms().get(path.equals("search") ? "q" : "parent");
               if (query == null) {
                  query = "";
               }

               if (query.length() > 60) {
                  return errorResponse(Status.BAD_REQUEST, "\u67e5\u8be2\u6587\u5b57\u8fc7\u957f / Query too long");
               }

               List results;
               if (path.equals("search")) {
                  results = this.searchIndex.search(query, 40);
               } else {
                  results = this.searchIndex.getChildren(query);
               }

               // Online results are merged only when online=1 is given and an online source
               // exists. Keying by id keeps local entries first; an online entry with the same id
               // replaces the value but keeps its position.
               if (path.equals("search") && "1".equals(request.getParms().get("online")) && this.onlineSource != null) {
                  LinkedHashMap merged = new LinkedHashMap();
                  for (GeoResult entry : (List<GeoResult>) results) {
                     merged.put(entry.id, entry);
                  }

                  for (GeoResult entry : (List<GeoResult>) this.onlineSource.owner.scanner.searchDistricts(query)) {
                     merged.put(entry.id, entry);
                  }

                  ArrayList combined = new ArrayList(merged.values());
                  results = combined;
                  // Remember online results so a later selection can be resolved; keep at most 200.
                  synchronized (this.searchCache) {
                     int size = combined.size();
                     for (int i = 0; i < size; ++i) {
                        GeoResult entry = (GeoResult) combined.get(i);
                        this.searchCache.put(entry.id, entry);
                        // The map keeps insertion order, so the oldest id is evicted. An id that
                        // is put again keeps its old position.
                        if (this.searchCache.size() > 200) {
                           this.searchCache.remove(this.searchCache.keySet().iterator().next());
                        }
                     }
                  }
               }

               // Activity is refreshed only after a successful search.
               this.lastActivityNs = System.nanoTime();
               Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", (new JSONObject()).put("results", this.searchIndex.toJsonArray(results)).toString());
               addSecurityHeaders(response);
               return response;
            } catch (IOException | JSONException e) {
               return errorResponse(Status.INTERNAL_ERROR, "\u8054\u7f51\u641c\u7d22\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u91cd\u8bd5\u6216\u4f7f\u7528\u672c\u5730\u641c\u7d22 / Online search unavailable");
            }
         }

         // Outside the session only the root and three asset paths are served. Inside it, an empty
         // path serves the index page.
         if (!inSession && !uri.equals("/") && !uri.equals("/app.js") && !uri.equals("/styles.css") && !uri.equals("/weather.css")) {
            return errorResponse(Status.NOT_FOUND, "Not found");
         }

         String asset;
         String mimeType;
         switch (path) {
            case "app.js":
               asset = "weather-input/app.js";
               mimeType = "application/javascript; charset=utf-8";
               break;
            case "":
               asset = "weather-input/index.html";
               mimeType = "text/html; charset=utf-8";
               break;
            case "weather.css":
               asset = "weather-input/weather.css";
               mimeType = "text/css; charset=utf-8";
               break;
            case "styles.css":
               // styles.css comes from the greeting-input asset folder, unlike the other three
               // assets.
               asset = "greeting-input/styles.css";
               mimeType = "text/css; charset=utf-8";
               break;
            default:
               return errorResponse(Status.NOT_FOUND, "Not found");
         }

         // Only asset fetches inside the session count as activity; fetches of public assets do
         // not delay expiry.
         if (inSession) {
            this.lastActivityNs = System.nanoTime();
         }

         try {
            Response response = newChunkedResponse(Status.OK, mimeType, this.catalog.owner.activity.getAssets().open(asset));
            addSecurityHeaders(response);
            return response;
         } catch (IOException e) {
            return errorResponse(Status.INTERNAL_ERROR, "\u9875\u9762\u4e0d\u53ef\u7528 / Page unavailable");
         }
      }

      // Outside the session, any non-GET request other than POST /connect gets not found.
      if (!inSession) {
         return errorResponse(Status.NOT_FOUND, "Not found");
      }

      if (method == Method.POST && path.equals("select")) {
         String contentType = (String) request.getHeaders().get("content-type");
         // Only the media type is compared, without case, so "application/JSON; charset=utf-8" is
         // accepted.
         if (contentType != null && contentType.split(";", 2)[0].trim().equalsIgnoreCase("application/json")) {
            try {
               JSONObject body = new JSONObject(readJsonBody(request, 128));
               Object code = body.opt("code");
               GeoResult entry;
               // Online results cached by search are checked first, then the local index.
               synchronized (this.searchCache) {
                  if (code instanceof String) {
                     entry = (GeoResult) this.searchCache.get((String) code);
                  } else {
                     entry = null;
                  }
               }

               if (entry == null && code instanceof String) {
                  entry = this.searchIndex.findByCode((String) code);
               }

               // The body must contain only "code", that code must resolve to an entry, and the
               // entry's count must be non-zero.
               if (body.length() == 1 && entry != null && entry.count != 0) {
                  // The closed, paired and expired checks are repeated under the lock, so only one
                  // select can succeed. A refusal from selectSource also reports GONE and leaves
                  // paired false.
                  synchronized (this) {
                     if (this.closed || this.paired || this.isExpired()) {
                        return errorResponse(Status.GONE, "\u4f1a\u8bdd\u5df2\u7ed3\u675f / Session ended");
                     }

                     if (!this.tokenPolicy.selectSource(entry)) {
                        return errorResponse(Status.GONE, "\u4f1a\u8bdd\u5df2\u7ed3\u675f / Session ended");
                     }

                     this.paired = true;
                     this.lastActivityNs = System.nanoTime();
                  }

                  Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", (new JSONObject()).put("accepted", true).toString());
                  addSecurityHeaders(response);
                  return response;
               }

               return errorResponse(Status.BAD_REQUEST, "\u8bf7\u9009\u62e9\u57ce\u5e02\u6216\u533a\u53bf / Select a city or district");
            } catch (IOException | JSONException e) {
               return errorResponse(Status.BAD_REQUEST, "\u672a\u80fd\u53d1\u9001\uff0c\u8bf7\u68c0\u67e5\u8fde\u63a5 / Unable to send");
            }
         }

         return errorResponse(Status.BAD_REQUEST, "JSON required");
      }

      return errorResponse(Status.METHOD_NOT_ALLOWED, "Method not allowed");
   }

   // Sessions expire after ten minutes without activity.
   public final boolean isExpired() {
      // The nanosecond gap is converted to milliseconds and must exceed 600000, so a gap of
      // exactly ten minutes has not yet expired.
      return (System.nanoTime() - this.lastActivityNs) / 1000000L > 600000L;
   }

   public final void closeSession() {
      boolean empty;
      // closed and stopping are set under the pendingSet lock together with the emptiness check.
      // While work is pending, the superclass stop() is not called here.
      synchronized (this.pendingSet) {
         this.closed = true;
         this.stopping = true;
         empty = this.pendingSet.isEmpty();
      }

      if (empty) {
         super.stop();
      }
   }

   public final String sessionPathPrefix() {
      return StatusCodes.appendAndBuild(new StringBuilder().append(this.originUrl()).append("/"), this.sessionId, "/");
   }

   private void superStop() {
      super.stop();
   }
}
