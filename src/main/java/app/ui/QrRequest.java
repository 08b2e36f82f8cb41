/*
 * Runs a short-lived NanoHTTPD server through which a second device pairs using a six-digit
 * connection code and submits one short greeting text. The client posts the code to /connect and
 * receives a path holding a random 32-hex-character session token. Under that path it loads the
 * input page and the draft text, then posts the text once to text. Accepted text goes to
 * listener.sendText, and textReceived then refuses further submissions. Every response carries
 * no-cache, no-referrer and content-security headers. The session ends when stopped or after ten
 * minutes without activity.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import app.action.CallbackAdapter;

import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class QrRequest extends NanoHTTPD {

  public final AvatarReceiver context;
  public final CallbackAdapter listener;
  public final String host;
  public final String text;
  public final String sessionToken;
  public final String connectionCode;
  /**
   * Guarded by its own monitor. closeWhenIdle stops the server at once only when this set is
   * empty.
   */
  public final HashSet openConnections = new HashSet();
  /**
   * Refreshed by token-path requests, a successful connect and accepted text. isExpired measures
   * idle time from it.
   */
  public volatile long lastActivityNanos;
  /**
   * Wrong-code count and the nanoTime deadline of a connect block. Both are only touched inside
   * the synchronized handleConnect.
   */
  public int failedAttempts;
  public long blockedUntil;
  /**
   * Set once text is accepted, and read and written under the instance lock.
   */
  public boolean textReceived;
  /**
   * Makes serve answer GONE. stop and closeWhenIdle set it, but stopServer does not.
   */
  public volatile boolean stopped;
  public volatile boolean closing;

  public QrRequest(
      String host,
      String text,
      AvatarReceiver context,
      CallbackAdapter listener) {
    // Port 0 lets the platform pick a free port; origin() reads the port actually bound.
    super(host, 0);
    this.lastActivityNanos = System.nanoTime();
    this.host = host;
    this.text = text;
    this.context = context;
    this.listener = listener;
    SecureRandom random = new SecureRandom();
    byte[] tokenBytes = new byte[16];
    random.nextBytes(tokenBytes);
    StringBuilder token = new StringBuilder();
    // Masking with 0xff keeps negative bytes to two digits: byte -128 prints as 80, not ffffff80.
    for (byte value : tokenBytes) {
      token.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    sessionToken = token.toString();
    // nextInt(1000000) yields 0 to 999999, zero-padded, so 4217 becomes 004217.
    connectionCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    // Replaces NanoHTTPD's default connection runner with one built for this server.
    asyncRunner = new QuietTvBridge(7, this);
  }

  // Stops the underlying server without marking the session as stopped.
  public static void stopServer(QrRequest server) {
    server.stopSuper();
  }

  /**
   * Builds a one-key JSON body such as {"message":"Not found"}. A JSONException from put, for
   * example on a non-finite number, is rethrown unchecked.
   */
  public static Response jsonResponse(Status status, String key, Object value) {
    try {
      Response response =
          newFixedLengthResponse(status, "application/json; charset=utf-8",
              new JSONObject().put(key, value).toString());
      addSecurityHeaders(response);
      return response;
    } catch (JSONException error) {
      throw new IllegalStateException(error);
    }
  }

  public static String readBody(IHTTPSession request, int maxBytes) throws IOException {
    // NanoHTTPD stores header names in lower case. Chunked bodies are refused because the body is
    // read by exact length.
    if (request.getHeaders().containsKey("transfer-encoding")) {
      throw new IOException("Unsupported transfer encoding");
    }
    final int length;
    try {
      // A missing header reaches parseInt as null, and that also throws NumberFormatException, so
      // it is reported as Length required.
      length = Integer.parseInt((String) request.getHeaders().get("content-length"));
    } catch (NumberFormatException error) {
      throw new IOException("Length required");
    }
    // Over maxBytes throws the dedicated exception that serve answers with 413. The size is
    // checked before any buffer is allocated.
    if (length > maxBytes) {
      throw new ServiceIoException();
    }
    if (length <= 0) {
      throw new IOException("Empty body");
    }
    byte[] bytes = new byte[length];
    // readFully blocks until exactly length bytes arrive, or throws EOFException if the stream
    // ends first.
    new DataInputStream(request.getInputStream()).readFully(bytes);
    // With REPORT, invalid UTF-8 throws CharacterCodingException, an IOException, instead of being
    // replaced.
    return Charsets.utf8
        .newDecoder()
        .onMalformedInput(CodingErrorAction.REPORT)
        .onUnmappableCharacter(CodingErrorAction.REPORT)
        .decode(ByteBuffer.wrap(bytes))
        .toString();
  }

  public static void addSecurityHeaders(Response response) {
    response.addHeader("Connection", "close");
    response.addHeader("Cache-Control", "no-store");
    response.addHeader("Referrer-Policy", "no-referrer");
    response.addHeader("X-Content-Type-Options", "nosniff");
    response.addHeader(
        "Content-Security-Policy",
        "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; "
            + "base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
  }

  @Override
  public final Response serve(IHTTPSession request) {
    // Checked first, so even the page assets are refused once the session is over.
    if (stopped || isExpired()) {
      return jsonResponse(Status.GONE, "message", "会话已结束，请在电视重新打开 / Session ended");
    }
    String path = request.getUri();
    String prefix = "/" + sessionToken + "/";
    String origin = (String) request.getHeaders().get("origin");
    if (origin != null && !origin.equals(origin())) {
      return jsonResponse(Status.FORBIDDEN, "message", "无效的请求来源 / Invalid origin");
    }
    if ("/connect".equals(path) && request.getMethod() == Method.POST) {
      return handleConnect(request);
    }
    boolean tokenRequest = path.startsWith(prefix);
    // Example: with token abc, /abc/draft gives the name draft, /app.js gives app.js, and / gives
    // the empty name.
    String name = tokenRequest ? path.substring(prefix.length()) : path.substring(1);

    if (request.getMethod() == Method.GET) {
      // The draft is served only under the token path, and only until text has been accepted.
      if ("draft".equals(name) && tokenRequest) {
        synchronized (this) {
          if (textReceived) {
            return jsonResponse(Status.GONE, "message", "文字已接收，请在电视保存 / Text already received");
          }
        }
        lastActivityNanos = System.nanoTime();
        return jsonResponse(Status.OK, "text", text);
      }
      final String resource;
      final String contentType;
      switch (name) {
        case "":
          resource = "index.html";
          contentType = "text/html; charset=utf-8";
          break;
        case "styles.css":
          resource = "styles.css";
          contentType = "text/css; charset=utf-8";
          break;
        case "app.js":
          resource = "app.js";
          contentType = "application/javascript; charset=utf-8";
          break;
        default:
          return jsonResponse(Status.NOT_FOUND, "message", "Not found");
      }
      if (!tokenRequest && !path.equals("/") && !path.equals("/app.js")
          && !path.equals("/styles.css")) {
        return jsonResponse(Status.NOT_FOUND, "message", "Not found");
      }
      // Only token-path requests count as activity, so loading the bare page cannot keep the
      // session alive.
      if (tokenRequest) {
        lastActivityNanos = System.nanoTime();
      }
      try {
        // Streams the asset from the app's greeting-input asset folder. A missing asset gives 500.
        Response response =
            newChunkedResponse(Status.OK, contentType,
                context.owner.activity.getAssets().open("greeting-input/" + resource));
        addSecurityHeaders(response);
        return response;
      } catch (IOException ignored) {
        return jsonResponse(Status.INTERNAL_ERROR, "message", "输入页面不可用 / Input page unavailable");
      }
    }

    // Anything other than GET must be a POST to text under the token path.
    if (!tokenRequest) {
      return jsonResponse(Status.NOT_FOUND, "message", "Not found");
    }
    if (request.getMethod() != Method.POST || !"text".equals(name)) {
      return jsonResponse(Status.METHOD_NOT_ALLOWED, "message", "Method not allowed");
    }
    String accept = (String) request.getHeaders().get("content-type");
    // Compares the media type without its parameters, so Application/JSON; charset=utf-8 passes.
    if (accept == null || !accept.toLowerCase(Locale.ROOT).split(";", 2)[0].trim()
            .equals("application/json")) {
      return jsonResponse(Status.BAD_REQUEST, "message", "需要 JSON 文字 / JSON required");
    }
    try {
      // The 8192-byte cap applies to the raw body; the text itself is limited further below.
      String body = readBody(request, 8192);
      JSONObject envelope = new JSONObject(body);
      Object value = envelope.opt("text");
      // The object must hold exactly one key, text, with a string value, so {"text":"hi","x":1} is
      // refused.
      if (envelope.length() != 1 || !(value instanceof String)) {
        return jsonResponse(Status.BAD_REQUEST, "message", "无效的文字 / Invalid text");
      }
      // Line breaks and tabs become spaces first, so only other control characters reach the check
      // below.
      String accepted = ((String) value).replace('\r', ' ').replace('\n', ' ').replace('\t', ' ');
      // Walks the UTF-16 units. A high surrogate must be followed by a low one and is skipped
      // together with it; a lone low surrogate is refused.
      for (int i = 0; i < accepted.length(); i++) {
        char chr = accepted.charAt(i);
        if (chr < 0x20 || chr == 0x7f) {
          return jsonResponse(Status.BAD_REQUEST, "message", "文字包含不支持的控制字符 / Unsupported control character");
        }
        if (Character.isHighSurrogate(chr)) {
          if (++i >= accepted.length() || !Character.isLowSurrogate(accepted.charAt(i))) {
            return jsonResponse(Status.BAD_REQUEST, "message", "无效的文字编码 / Invalid text encoding");
          }
        } else if (Character.isLowSurrogate(chr)) {
          return jsonResponse(Status.BAD_REQUEST, "message", "无效的文字编码 / Invalid text encoding");
        }
      }
      accepted = accepted.trim();
      // Counts UTF-16 units after trimming, so an emoji stored as a surrogate pair uses two of the
      // eight.
      if (accepted.length() > 8) {
        return jsonResponse(Status.BAD_REQUEST, "message", "问候语最多8个字 / Maximum 8 characters");
      }
      // Checks the session again under the lock, so a concurrent stop or a second post cannot
      // deliver too. If sendText returns false, the answer is GONE and textReceived stays false.
      synchronized (this) {
        if (stopped || isExpired()) {
          return jsonResponse(Status.GONE, "message", "会话已结束 / Session ended");
        }
        if (textReceived) {
          return jsonResponse(Status.CONFLICT, "message", "文字已接收，请在电视保存 / Text already received");
        }
        if (!listener.sendText(accepted)) {
          return jsonResponse(Status.GONE, "message", "会话已结束 / Session ended");
        }
        textReceived = true;
        lastActivityNanos = System.nanoTime();
      }
      return jsonResponse(Status.OK, "accepted", true);
    } catch (ServiceIoException oversized) {
      return jsonResponse(Status.PAYLOAD_TOO_LARGE, "message", "文字过长，请精简后重试 / Text is too long");
    } catch (IOException | JSONException ignored) {
      return jsonResponse(Status.BAD_REQUEST, "message", "文字未能接收，请检查连接后重试 / Unable to receive text");
    }
  }

  @Override
  public final void stop() {
    // Set before the server shuts down, so requests already in flight get GONE from serve.
    stopped = true;
    super.stop();
  }

  /**
   * Reads the bound port through origin(), so it is meaningful only after the server has started.
   */
  public final String sessionPath() {
    return origin() + "/" + sessionToken + "/";
  }

  public final synchronized Response handleConnect(IHTTPSession request) {
    long now = System.nanoTime();
    // While blocked, every attempt is refused without reading the body.
    if (now < blockedUntil) {
      return jsonResponse(Status.FORBIDDEN, "message", "尝试过于频繁，请稍后重试 / Too many attempts");
    }
    try {
      // A body over six bytes fails inside readBody and gets the 400 below. Six bytes holding
      // multi-byte UTF-8 decode to fewer characters, which the length check catches.
      String code = readBody(request, 6);
      if (code.length() != 6) {
        return jsonResponse(Status.BAD_REQUEST, "message", "请输入 6 位连接码 / Enter the six-digit code");
      }
      if (!connectionCode.equals(code)) {
        // The fifth wrong code since the last reset blocks attempts for 30 seconds of nanoTime and
        // zeroes the count, so each new block needs five more misses.
        if (++failedAttempts >= 5) {
          blockedUntil = now + 30_000_000_000L;
          failedAttempts = 0;
        }
        return jsonResponse(Status.FORBIDDEN, "message", "连接码不正确 / Incorrect connection code");
      }
      // A correct code after the session has ended still gets GONE, and the miss count is kept.
      if (stopped || textReceived) {
        return jsonResponse(Status.GONE, "message", "会话已结束 / Session ended");
      }
      failedAttempts = 0;
      lastActivityNanos = now;
      return jsonResponse(Status.OK, "path", "/" + sessionToken + "/");
    } catch (IOException ignored) {
      return jsonResponse(Status.BAD_REQUEST, "message", "请输入 6 位连接码 / Enter the six-digit code");
    }
  }

  public final String origin() {
    return "http://" + host + ":" + getListeningPort();
  }

  public final boolean isExpired() {
    // Converts idle nanoseconds to milliseconds and compares with 600000, which is ten minutes.
    // nanoTime differences are unaffected by wall-clock changes.
    return (System.nanoTime() - lastActivityNanos) / 1_000_000L > 600_000L;
  }

  public final void closeWhenIdle() {
    boolean close;
    // Sets the flags and checks for open connections under the same lock as the set. If
    // connections remain, the server keeps running with closing set.
    synchronized (openConnections) {
      stopped = true;
      closing = true;
      close = openConnections.isEmpty();
    }
    if (close) {
      super.stop();
    }
  }

  private void stopSuper() {
    super.stop();
  }
}
