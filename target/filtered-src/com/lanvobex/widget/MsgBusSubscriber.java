package com.lanvobex.widget;

public interface MsgBusSubscriber {

  /**
   * srcBus lets a subscriber that is on several buses tell them apart.
   */
  void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj);
}
