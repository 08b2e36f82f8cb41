/*
 * Reads the desktop status object from TvClient and reduces it to three strings: a status code, a
 * title and a next-step hint. toJson writes these out with a fixed evidence tag. The constructor's
 * first argument only selects whether the code is checked as a host. currentStatus always passes
 * 0, so no check happens on that path.
 */
package app.ui;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/** 桌面守护状态：状态代码、标题与下一步提示。 */
public final class GuardStatus {
    public final String code;
    public final String title;
    public final String next;

    public GuardStatus(int i, String str, String str2, String str3) {
        // 类型 1 时首个值为 QWeather API 主机，必须为空或属于 qweatherapi.com
        if (i == 1 && !str.isEmpty() && !str.matches("[a-zA-Z0-9-]+(?:\\.[a-zA-Z0-9-]+)*\\.qweatherapi\\.com")) {
            throw new IllegalArgumentException("Invalid QWeather host");
        }
        this.code = str;
        this.title = str2;
        this.next = str3;
    }

    /**
     * A missing guard object yields a fixed repair status. Otherwise paused and unconfigured keep
     * their names; review, authorization and disconnected become repair; anything else, including
     * a missing state read as empty, becomes pending. The title comes from the top-level summary,
     * with a default. The hint comes from mainDesktop.hint when that object exists, else from
     * guard.reason.
     */
    public static GuardStatus currentStatus(Context appContext) {
        String str;
        JSONObject desktopStatus = TvClient.getInstance(appContext).readStatus();
        JSONObject optJSONObject = desktopStatus.optJSONObject("guard");
        JSONObject optJSONObject2 = desktopStatus.optJSONObject("mainDesktop");
        if (optJSONObject == null) {
            return new GuardStatus(0, "repair", "需要修复", "无法核对当前配置，请检查桌面管理。");
        }
        String optString = optJSONObject.optString("state");
        if (optString.equals("paused")) {
            str = "paused";
        } else if (optString.equals("unconfigured")) {
            str = "unconfigured";
        } else if (optString.equals("review") || optString.equals("authorization") || optString.equals("disconnected")) {
            str = "repair";
        } else {
            str = "pending";
        }
        return new GuardStatus(0, str, desktopStatus.optString("summary", "状态待核对"), optJSONObject2 == null ? optJSONObject.optString("reason") : optJSONObject2.optString("hint"));
    }

    /**
     * The evidence value is constant and not taken from any field.
     */
    public JSONObject toJson() throws JSONException {
        return new JSONObject().put("code", this.code).put("title", this.title).put("next", this.next).put("evidence", "route_and_user_scenes");
    }
}
