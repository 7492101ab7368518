/*
 * Pulls pending push messages from the server in one run, parses them with PushResponse and passes
 * a valid reply to processMessages. The single shared instance keeps the context it was first
 * created with. isBusy reports whether a run is in progress, and each return path in run clears
 * busy.
 */
package com.weldator.game.push;

import android.content.Context;

import com.weldator.game.net.AppUtil;

public final class PushPullTask implements Runnable {
    private static PushPullTask instance = null;
    private Context context = null;
    private boolean busy = false;

    private PushPullTask(Context context) {
        this.context = context;
    }

    /**
     * Once the instance exists, the context passed on later calls is ignored.
     */
    public static PushPullTask getInstance(Context context) {
        if (instance == null) instance = new PushPullTask(context);
        return instance;
    }

    public boolean isBusy() {
        AppUtil.logDebug();
        return this.busy;
    }

    public void run() {
        this.busy = true;

        final String pushUrl = PushUrls.buildPullUrl(this.context);
        AppUtil.logDebug();

        if (PushUtils.isEmpty(pushUrl)) {
            AppUtil.logDebug();
            this.busy = false;
            return;
        }
        String content = null;

        if (!PushUtils.isEmpty(pushUrl)) {
            // When the preference check returns false, the URL is fetched at most twice, stopping
            // at the first non-null response. Otherwise a fixed JSON text is parsed in place of a
            // network result.
            if (!PushPrefs.isPushEnabled()) {
                int count = 2;
                while ((content == null) && (count > 0)) {
                    byte[] response = AppUtil.fetchUrl(pushUrl, false);
                    if (response != null) content = new String(response);
                    --count;
                }
            }
            else {
                content = "{\n    \"code\": 1, \n    \"check_interval\": 30, \n    \"tips\": \"ok\", \n    \"messages\": [\n    \t{\n    \t\t\"id\":16,\n    \t\t\"title\":\"\ufffd\ufffd\ufffd\ufffdPUSH\",\n    \t\t\"message\":\"\ufffd\ufffd\ufffd\ufffd\ufffd\u18ec\ufffd\ufffd\ufffd\ufffd\u0123\ufffd\",\n    \t\t\"mode\":0,\n    \t\t\"openmode\":0,\n    \t\t\"ring\":true,\n    \t\t\"viberate\":false,\n    \t\t\"packagename\":null,\n    \t\t\"cancelbtn\":false\n\n    \t}\n\n    ]\n}";
            }
        }
        if (content == null) {
            AppUtil.logDebug();
            this.busy = false;
            return;
        }
        AppUtil.logDebug();

        PushResponse resp = PushResponse.parse(this.context, content);
        if (resp == null) {
            AppUtil.logDebug();
            this.busy = false;
            return;
        }

        boolean valid = true;
        // A code of -1 also covers a reply with no code field, because getJsonInt returns -1 when
        // the key is missing.
        if (resp.code == -1) {
            AppUtil.logDebug();
            valid = false;
        }

        if ((resp.messages == null) || (resp.messages.size() <= 0)) {
            AppUtil.logDebug();
            valid = false;
        }

        if (valid) {
            AppUtil.logDebug();
        }

        if (!valid)  {
            AppUtil.logDebug();
            this.busy = false;
            return;
        }
        resp.processMessages(this.context);
        this.busy = false;
    }
}
