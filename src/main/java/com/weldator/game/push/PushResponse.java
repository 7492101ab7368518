/*
 * Turns the JSON body of a pull reply into status fields and a list of RemindEvent messages, then
 * applies it: processMessages stores the server's check interval and shows every message. Fields
 * missing from the JSON take the fallbacks of the PushUtils getters, which are -1, null or false.
 */
package com.weldator.game.push;

import android.content.Context;

import com.weldator.game.net.AppUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PushResponse {
    int code;
    private int errorCode;
    String error;
    String tips;
    private int checkInterval;
    /**
     * Raw list that holds only RemindEvent objects; parse fills it and processMessages casts each
     * one back.
     */
    List messages = new ArrayList();

    PushResponse() {
    }

    /**
     * Returns null for a null context, empty content or any exception while parsing. If an element
     * of messages is not an object, msg is null, the next getJsonInt call throws, and the whole
     * response becomes null.
     */
    public static PushResponse parse(Context context, String content) {
        PushResponse response = null;
        if ((context == null) || (PushUtils.isEmpty(content))) return response;
        try {
            JSONObject json = new JSONObject(content);
            response = new PushResponse();
            response.code = PushUtils.getJsonInt(json, "code");
            response.errorCode = PushUtils.getJsonInt(json, "error_code");
            response.error = PushUtils.getJsonString(json, "error");
            response.tips = PushUtils.getJsonString(json, "tips");
            response.checkInterval = PushUtils.getJsonInt(json, "check_interval");
            JSONArray msgs = PushUtils.getJsonArray(json, "messages");
            if (msgs != null)
                for (int i = 0; i < msgs.length(); i++) {
                    JSONObject msg = PushUtils.getJsonObject(msgs, i);
                    RemindEvent event = new RemindEvent(context);
                    event.remindId = PushUtils.getJsonInt(msg, "id");
                    event.title = PushUtils.getJsonString(msg, "title");
                    event.message = PushUtils.getJsonString(msg, "message");
                    event.mode = PushUtils.getJsonInt(msg, "mode");
                    event.openMode = PushUtils.getJsonInt(msg, "openmode");
                    event.ring = PushUtils.getJsonBoolean(msg, "ring");
                    event.vibrate = PushUtils.getJsonBoolean(msg, "viberate");
                    event.packageName = PushUtils.getJsonString(msg, "packagename");
                    event.discancel = PushUtils.getJsonBoolean(msg, "cancelbtn");
                    response.messages.add(event);
                }
        }
        catch (Exception e) { response = null; }

        return response;
    }

    public void processMessages(Context context) {
        if (context == null) {
            AppUtil.logDebug();
            return;
        }

        int interval = this.checkInterval;
        AppUtil.logDebug();

        // Store the server's check interval, with a floor of 15
        if (interval >= 5) {
            // For example, an interval of 30 stores 30 and 8 stores 15. A value of 3, or a missing
            // value read as -1, leaves the stored value unchanged.
            PushPrefs.putIntPref(context, "pia", interval >= 15 ? interval : 15);
        }
        if (this.messages != null)
            for (int i = 0; i < this.messages.size(); i++)
                ((RemindEvent)this.messages.get(i)).show(context);
    }
}
