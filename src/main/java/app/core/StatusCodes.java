/*
 * Static helpers shared across the app: tables that turn small 1-based codes into log names, keys
 * or Chinese status text, parsing of HTTP method names into codes 1 to 16, bilingual video error
 * messages, and one-line builders for strings, maps and sets. The switch tables throw
 * NullPointerException through throw null on any code they do not list, while getComponentName and
 * getAccessName return the text "null" instead. Material keys and labels come from the same code
 * list, so their arrays line up by index.
 */
package app.core;

import androidx.recyclerview.widget.RecyclerView;
import app.media.MediaFormat2;
import app.media.Session;
import app.net.UrlBuilder;
import app.util.KeyCodeNames;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Abstract with only static members, so it is used without an instance.
 */
public abstract class StatusCodes {
   /**
    * Starts a log line: the label, the value and the separator that follows, in one builder the
    * caller goes on appending to.
    */
   public static StringBuilder concatStrings(String label, Object value, String separator) {
      return new StringBuilder(label).append(value).append(separator);
   }

   /**
    * Codes 1 to 5 map to upper-case names; any other value throws.
    */
   public static String getStateName(int state) {
      switch(state) {
      case 1:
         return "OFF";
      case 2:
         return "CONNECTING";
      case 3:
         return "READY";
      case 4:
         return "FAULT";
      case 5:
         return "UNKNOWN";
      default:
         throw null;
      }
   }

   /**
    * Valid codes are 1 to 3; others throw.
    */
   public static String getPermissionName(int state) {
      switch(state) {
      case 1:
         return "NONE";
      case 2:
         return "PERMISSION";
      case 3:
         return "NO_CHANNELS";
      default:
         throw null;
      }
   }

   /**
    * Valid codes are 1 to 5; others throw.
    */
   public static String getNetworkTypeName(int type) {
      switch(type) {
      case 1:
         return "NETWORK";
      case 2:
         return "WIFI";
      case 3:
         return "ETHERNET";
      case 4:
         return "SETTINGS";
      case 5:
         return "OTHER";
      default:
         throw null;
      }
   }

   /**
    * Valid codes are 1 to 4, with 1 as DISPATCHED; others throw.
    */
   public static String getDispatchName(int state) {
      switch(state) {
      case 1:
         return "DISPATCHED";
      case 2:
         return "MISSING";
      case 3:
         return "BLOCKED";
      case 4:
         return "FAILED";
      default:
         throw null;
      }
   }

   /**
    * Tests type against 1, then 2, then 3. Type 2 fails the first test and returns SERVICE, while
    * 0 or 7 fall through to the string "null" rather than throwing.
    */
   public static String getComponentName(int type) {
      if (type != 1) {
         return type != 2 ? (type != 3 ? "null" : "BROADCAST") : "SERVICE";
      } else {
         return "ACTIVITY";
      }
   }

   /**
    * Same shape as getComponentName: 1, 2 and 3 give ALLOWED, DENIED and UNKNOWN, and any other
    * value gives the string "null".
    */
   public static String getAccessName(int access) {
      if (access != 1) {
         return access != 2 ? (access != 3 ? "null" : "UNKNOWN") : "DENIED";
      } else {
         return "ALLOWED";
      }
   }

   /**
    * Lower-case keys for material codes 1 to 3, used by listMaterialKeys; other codes throw.
    */
   public static String getMaterialKey(int material) {
      switch(material) {
      case 1:
         return "wood";
      case 2:
         return "bell";
      case 3:
         return "drop";
      default:
         throw null;
      }
   }

   /**
    * Status 1 maps to an empty string and 2 to 4 map to lower-case codes; other values throw.
    */
   public static String getLaunchStatusCode(int status) {
      switch(status) {
      case 1:
         return "";
      case 2:
         return "confirmation_missing";
      case 3:
         return "blocked";
      case 4:
         return "launch_failed";
      default:
         throw null;
      }
   }

   /**
    * Steps 1 to 14 map to lower-case step names in the order written; any other value throws.
    */
   public static String getUpdateStepName(int step) {
      switch(step) {
      case 1:
         return "";
      case 2:
         return "preparing";
      case 3:
         return "prepared";
      case 4:
         return "file_dispatched";
      case 5:
         return "committing";
      case 6:
         return "submitted";
      case 7:
         return "confirmation";
      case 8:
         return "confirming";
      case 9:
         return "awaiting_version";
      case 10:
         return "success";
      case 11:
         return "failed";
      case 12:
         return "cancelled";
      case 13:
         return "interrupted";
      case 14:
         return "unknown";
      default:
         throw null;
      }
   }

   public static String getConnectionStateName(int state) {
      switch(state) {
      case 1:
         return "DISCONNECTED";
      case 2:
         return "CONNECTING";
      case 3:
         return "CONNECTED";
      default:
         throw null;
      }
   }

   public static String getHandshakeStepName(int step) {
      switch(step) {
      case 1:
         return "NONE";
      case 2:
         return "KEYS";
      case 3:
         return "PORT";
      case 4:
         return "HANDSHAKE";
      case 5:
         return "LOCAL";
      case 6:
         return "SHELL";
      case 7:
         return "USER";
      case 8:
         return "CAPABILITIES";
      default:
         throw null;
      }
   }

   /**
    * Uses the handshake names shifted up by one after PAIRING at 3, so PORT is 3 in
    * getHandshakeStepName but 4 here. It also adds CONNECTED at 10.
    */
   public static String getPairingStateName(int state) {
      switch(state) {
      case 1:
         return "IDLE";
      case 2:
         return "KEYS";
      case 3:
         return "PAIRING";
      case 4:
         return "PORT";
      case 5:
         return "HANDSHAKE";
      case 6:
         return "LOCAL";
      case 7:
         return "SHELL";
      case 8:
         return "USER";
      case 9:
         return "CAPABILITIES";
      case 10:
         return "CONNECTED";
      default:
         throw null;
      }
   }

   /**
    * Matches the exact, case-sensitive method name, so "get" is rejected. GET to PATCH give 1 to
    * 9, and the WebDAV names give 10 to 16. A null name throws NullPointerException, and an
    * unknown name throws IllegalArgumentException naming it.
    */
   public static int parseHttpMethod(String name) {
      if (name != null) {
         if (name.equals("GET")) {
            return 1;
         } else if (name.equals("PUT")) {
            return 2;
         } else if (name.equals("POST")) {
            return 3;
         } else if (name.equals("DELETE")) {
            return 4;
         } else if (name.equals("HEAD")) {
            return 5;
         } else if (name.equals("OPTIONS")) {
            return 6;
         } else if (name.equals("TRACE")) {
            return 7;
         } else if (name.equals("CONNECT")) {
            return 8;
         } else if (name.equals("PATCH")) {
            return 9;
         } else if (name.equals("PROPFIND")) {
            return 10;
         } else if (name.equals("PROPPATCH")) {
            return 11;
         } else if (name.equals("MKCOL")) {
            return 12;
         } else if (name.equals("MOVE")) {
            return 13;
         } else if (name.equals("COPY")) {
            return 14;
         } else if (name.equals("LOCK")) {
            return 15;
         } else if (name.equals("UNLOCK")) {
            return 16;
         } else {
            throw new IllegalArgumentException("No enum constant fi.iki.elonen.NanoHTTPD.Method.".concat(name));
         }
      } else {
         throw new NullPointerException("Name is null");
      }
   }

   /**
    * Turns null or an unknown name into 0, which parseHttpMethod never returns, so 0 means no
    * match; for example, "get" gives 0 and "POST" gives 3.
    */
   public static int parseHttpMethodOrZero(String name) {
      int result;
      if (name == null) {
         result = 0;
      } else {
         try {
            result = parseHttpMethod(name);
         } catch (IllegalArgumentException e) {
            return 0;
         }
      }

      return result;
   }

   /**
    * ORs the four arguments and always sets bit 128; for example, 1, 2, 0, 0 gives 131, and an
    * argument that already holds 128 changes nothing.
    */
   public static int combineFlags(int first, int second, int third, int fourth) {
      return first | second | third | 128 | fourth;
   }

   /**
    * IOException is checked, so it goes through sneakyThrow to leave this method without a throws
    * clause; callers get the IOException itself, not a wrapper.
    */
   public static void throwImagesOnly() {
      try {
         throw new IOException("此入口只支持图片 / Images only");
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public static String[] listMaterialKeys() {
      // Keeps the order of KeyCodeNames.values(3); a code outside 1 to 3 makes getMaterialKey
      // throw.
      int[] materials = KeyCodeNames.values(3);
      String[] keys = new String[materials.length];

      for(int index = 0; index < materials.length; ++index) {
         keys[index] = getMaterialKey(materials[index]);
      }

      return keys;
   }

   public static String[] listMaterialLabels() {
      // Builds labels from the same code list as listMaterialKeys, so index i of both arrays
      // describes one material; codes outside 1 to 3 throw.
      int[] materials = KeyCodeNames.values(3);
      String[] labels = new String[materials.length];

      for(int index = 0; index < materials.length; ++index) {
         int material = materials[index];
         String label;
         if (material != 1) {
            if (material == 2) {
               label = "电子";
            } else {
               if (material != 3) {
                  throw null;
               }

               label = "机械";
            }
         } else {
            label = "木韵";
         }

         labels[index] = label;
      }

      return labels;
   }

   /**
    * Code 6 gets the bare message. Codes 1 and 2 add advice to convert the encoding, and any other
    * code adds a retry hint; for example, code 3 in English is the base message plus ". Press OK
    * to retry."
    */
   public static final String buildErrorMessage(int code, boolean chinese) {
      if (code == 6) {
         return getVideoErrorMessage(code, chinese);
      } else if (code == 1) {
         return getVideoErrorMessage(code, chinese)
               .concat(chinese ? "，请转换为兼容编码后重试" : ". Convert to a compatible encoding and retry.");
      } else if (code == 2) {
         return getVideoErrorMessage(code, chinese)
               .concat(chinese ? "，可尝试转换编码，详情见诊断日志"
               : ". Try converting the encoding; see diagnostics for details.");
      } else {
         return getVideoErrorMessage(code, chinese).concat(chinese ? "，按确定键重试" : ". Press OK to retry.");
      }
   }

   public static final String getVideoErrorMessage(int code, boolean chinese) {
      String message;
      // Switches on KeyCodeNames.ordinal(code), not on the code itself. Each case sets the Chinese
      // text and replaces it with English when chinese is false; ordinal 6 and any ordinal outside
      // 0 to 7 share the generic playback-failure text.
      switch(KeyCodeNames.ordinal(code)) {
      case 0:
         message = "电视不支持此视频编码或规格";
         if (!chinese) {
            message = "Video encoding or format unsupported by this TV";
         }
         break;
      case 1:
         message = "视频解码失败";
         if (!chinese) {
            message = "Video decoding failed";
         }
         break;
      case 2:
         message = "视频文件无法读取";
         if (!chinese) {
            message = "Unable to read video file";
         }
         break;
      case 3:
         message = "视频加载超时";
         if (!chinese) {
            message = "Video loading timed out";
         }
         break;
      case 4:
         message = "视频画面输出失败";
         if (!chinese) {
            message = "Video output failed";
         }
         break;
      case 5:
         message = "播放器资源尚未释放，暂时无法播放";
         if (!chinese) {
            message = "Player resources are still being released. Video is temporarily unavailable";
         }
         break;
      case 6:
      default:
         message = "视频播放失败";
         if (!chinese) {
            message = "Video playback failed";
         }
         break;
      case 7:
         message = "视频播放已中断";
         if (!chinese) {
            message = "Video playback interrupted";
         }
      }

      return message;
   }

   /**
    * Codes 1 to 5 map to Chinese timer-service status text; other codes throw.
    */
   public static String getTimerStatusMessage(int status) {
      switch(status) {
      case 1:
         return "计时服务未授权";
      case 2:
         return "已授权，计时服务尚未连接";
      case 3:
         return "计时服务已连接，到时限制效果需在本机验证";
      case 4:
         return "计时服务异常，请重新启用并核对";
      case 5:
         return "计时授权状态无法读取，服务尚未连接";
      default:
         throw null;
      }
   }

   /**
    * Keeps only the low three bits. So 12 becomes 4 and is terminal, and 11 becomes 3, which is
    * terminal only when includeThree is true; every other value is not terminal.
    */
   public static boolean isTerminalState(int state, boolean includeThree) {
      state &= 7;
      boolean terminal;
      if (state != 4 && (!includeThree || state != 3)) {
         terminal = false;
      } else {
         terminal = true;
      }

      return terminal;
   }

   /**
    * Changes the caller's builder and returns its whole text, not just the appended label.
    */
   public static String appendText(RecyclerView provider, StringBuilder builder) {
      builder.append(provider.exceptionLabel());
      return builder.toString();
   }

   /**
    * Also changes the caller's builder; the returned text includes whatever it held before.
    */
   public static String appendAndBuild(StringBuilder builder, String first, String second) {
      builder.append(first);
      builder.append(second);
      return builder.toString();
   }

   public static StringBuilder startBuilder(String first, String second, String third) {
      return new StringBuilder(first).append(second).append(third);
   }

   public static UrlBuilder newUrl(String value) {
      return new UrlBuilder(value).build();
   }

   public static void logNumber(int number, String prefix, String tag) {
      Logger.warn(tag, new StringBuilder(prefix).append(number).toString());
   }

   /**
    * Values are boxed to Integer in the raw map; if both keys are equal, the second value replaces
    * the first.
    */
   public static void putTwo(int firstValue, HashMap map, String firstKey, int secondValue, String secondKey) {
      map.put(firstKey, firstValue);
      map.put(secondKey, secondValue);
   }

   /**
    * Throws ClassCastException for any non-null value and returns quietly for null.
    */
   public static void requireNull(Object value) {
      if (value != null) {
         throw new ClassCastException();
      }
   }

   public static void logJoined(String prefix, String suffix, String tag) {
      Logger.warn(tag, new StringBuilder(prefix).append(suffix).toString());
   }

   /**
    * The set keeps one copy of equal builders, so it may grow by fewer than four.
    */
   public static void addFour(HashSet set, UrlBuilder first, UrlBuilder second, UrlBuilder third, UrlBuilder fourth) {
      set.add(first);
      set.add(second);
      set.add(third);
      set.add(fourth);
   }

   /**
    * Wraps the session in a new MediaFormat2 on each call before handing it to the consumer.
    */
   public static void notifySession(Session session, Consumer consumer) {
      consumer.accept(new MediaFormat2(session));
   }

   public static boolean isNotNull(Object value) {
      return value != null;
   }

   // Throws a checked exception without declaring it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so the original Throwable propagates unchanged; the
      // RuntimeException return type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}
