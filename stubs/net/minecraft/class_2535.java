// Stand-in for the game (Minecraft, intermediary names): not part of the mod.
package net.minecraft;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;

/**
 * A connection to a client (ClientConnection). The stand-in has no network:
 * what is sent on a plain connection goes nowhere.
 */
public class class_2535 {
    private Channel field_11651;

    public class_2535(class_2598 side) {
    }

    /** Sends a packet. */
    public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
        method_52906(packet, listener, true);
    }

    public void method_52906(class_2596<?> packet, ChannelFutureListener listener, boolean flush) {
    }

    /** Flush. */
    public void method_52915() {
    }

    /** Disconnect. */
    public void method_10747(class_2561 reason) {
    }

    public void method_60924(class_9812 details) {
    }

    /** Protocol switches. */
    public <T extends class_2547> void method_56330(class_9127<T> protocolInfo, T packetListener) {
    }

    public void method_56329(class_9127<?> protocolInfo) {
    }

    /** A packet read from the channel. */
    protected void method_10770(ChannelHandlerContext context, class_2596<?> packet) {
    }
}
