/*
 * Contract for broker messages; handle acts on a message using the context, the device lookup and
 * the reply sender.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;

import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;

public interface IncomingMessage
{
    void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender) throws Exception;
}
