/*
 * Runnable that RemindEvent.show starts on a new thread; it reports a "display" action for the
 * reminder id through PushUtils, away from the caller's thread.
 */
package com.weldator.game.push;

import android.content.Context;

final class DisplayTask implements Runnable {
    final RemindEvent event;
    final Context context;
    final int remindId;

    DisplayTask(RemindEvent e, Context ctx, int id) {
        event = e;
        context = ctx;
        this.remindId = id;
    }

    @Override
    public final void run() {
        PushUtils.reportPushAction(context, remindId, "display");
    }
}
