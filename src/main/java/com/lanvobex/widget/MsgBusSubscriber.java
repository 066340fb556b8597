/*
 * Lets a listener on the generic message bus receive a MsgBus: the default method casts the bus
 * and forwards every argument.
 */
package com.lanvobex.widget;

import unnamed.MessageBus;

public interface MsgBusSubscriber extends MessageBus.BusMessageListener {

  void onBusMsg(MsgBus srcBus, int what, int arg1, int arg2, Object obj);

  @Override
  default void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object obj) {
    onBusMsg((MsgBus) bus, what, arg1, arg2, obj);
  }
}
