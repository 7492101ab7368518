/*
 * Handles messages for the owning push service: what-code 8212 calls runPushIfDue, and every other
 * code is ignored.
 */
package com.weldator.game.push;

import android.os.Handler;
import android.os.Message;

final class ServiceHandler extends Handler
{
  final WeldatorPushService service;

  ServiceHandler(WeldatorPushService service)
  {
    this.service = service;
  }

  public final void handleMessage(Message msg)
  {
    switch (msg.what)
    {
    case 8212:
      this.service.runPushIfDue();
      break;
    default:
    }
  }
}
