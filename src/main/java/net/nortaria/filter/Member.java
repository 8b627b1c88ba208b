/*
 * Asks Evrotor to check or redeem a membership card against a fixed server, passing the no-backup
 * files directory as storage root and the elapsed-realtime clock, then parses the returned JSON
 * into a Member; callers gate access on allowed() and show message(error).
 */
package net.nortaria.filter;

import evrotor.Evrotor;

import android.content.Context;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

final record Member(String status, String error, String id, long expires) {
    static Member check(Context context, boolean online) {
        String raw = Evrotor.check(root(context), "https://203.0.113.12:8443",
                SystemClock.elapsedRealtime(), online);
        return parse(raw);
    }

    static Member redeem(Context context, String card) {
        String raw = Evrotor.redeem(root(context), "https://203.0.113.12:8443", card,
                card.regionMatches(true, 0, "TR", 0, 2), SystemClock.elapsedRealtime());
        return parse(raw);
    }

    static String root(Context context) {
        return context.getNoBackupFilesDir().getAbsolutePath();
    }

    static Member parse(String raw) {
        try {
            JSONObject o = new JSONObject(raw);
            // Missing keys yield empty strings and a zero expiry rather than failing.
            return new Member(o.optString("status"), o.optString("error"),
                    o.optString("member_id"), o.optLong("expires_at"));
        } catch (JSONException e) {
            // Unparseable output becomes a non-active status, so allowed() returns false.
            return new Member("verification_required", "storage_error", "", 0L);
        }
    }

    /**
     * Only the exact status "active" grants access.
     */
    boolean allowed() { return status.equals("active"); }

    static String message(String code) {
        return switch (code) {
            case "card_disabled" -> "此卡密已停用。";
            case "invalid_code", "card_not_found" -> "卡密有误，请检查后重试。";
            case "device_has_membership" -> "这台设备已有会员记录，请联系售后。";
            case "card_bound", "transfer_used" -> "凭证已绑定设备，换机请联系售后。";
            case "transfer_invalid", "no_active_membership" -> "换绑码已失效，请联系售后。";
            case "configuration_missing" -> "此版本尚未配置授权服务。";
            case "session_invalid" -> "设备授权已失效，请重新激活或联系售后。";
            case "storage_error" -> "无法读取或保存设备授权。";
            case "network_unavailable" -> "暂时无法连接会员服务器，请稍后重试。";
            // No error code shows no text; unknown codes get a generic retry message.
            case "" -> "";
            default -> "授权操作未完成，请重试。";
        };
    }
}
