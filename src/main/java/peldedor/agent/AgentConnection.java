package peldedor.agent;

import peldedor.PeldeDor;
import peldedor.util.ReflectUtil;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Field;

import net.minecraft.class_243;
import net.minecraft.class_2535;
import net.minecraft.class_2547;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2598;
import net.minecraft.class_2708;
import net.minecraft.class_2743;
import net.minecraft.class_2793;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_9127;
import net.minecraft.class_9812;

/**
 * The fake connection that lets the player list treat an agent like a real
 * client, and that plays the client end of the movement protocol for it.
 *
 * <p>Outbound packets are suppressed and never flushed. Their only side effects
 * are (1) entity motion packets for the agent's own entity, whose movement is
 * recorded as pending motion, and (2) player position packets, answered at once
 * with a teleport accept.
 */
public class AgentConnection extends class_2535 {
    /**
     * Field names passed to the lookup together with the expected Channel type.
     */
    private static final String[] CHANNEL_CANDIDATES = {"channel", "field_11651"};
    private static Field channelField;
    /**
     * Set before the lookup runs, so the lookup happens once per class even if it fails or throws,
     * and the warning is logged at most once.
     */
    private static boolean channelFieldResolved;

    private final Agent owner;
    private class_243 pendingMotion;

    public AgentConnection(Agent owner) {
        super(class_2598.field_11941);
        this.owner = owner;
        installChannel();
    }

    /**
     * Returns and clears the motion last sent for the agent's own entity, or
     * {@code null} if none is pending.
     */
    public class_243 consumePendingMotion() {
        class_243 motion = pendingMotion;
        pendingMotion = null;
        return motion;
    }

    /** Drops any recorded motion. */
    public void clearPendingMotion() {
        pendingMotion = null;
    }

    private void installChannel() {
        try {
            if (!channelFieldResolved) {
                channelFieldResolved = true;
                channelField = ReflectUtil.locateField(class_2535.class,
                        Channel.class, CHANNEL_CANDIDATES);
                if (channelField == null) {
                    PeldeDor.LOGGER.warn("Connection channel field not "
                            + "found; the fake player relies on the overridden "
                            + "send/disconnect paths");
                }
            }
            if (channelField != null) {
                // Each connection gets its own in-memory channel. If the field was not found, none
                // is installed, and only the overridden send and disconnect methods stand in for
                // it.
                channelField.set(this, new EmbeddedChannel());
            }
        } catch (Throwable t) {
            PeldeDor.LOGGER.warn("Failed to install a channel on the fake "
                    + "connection", t);
        }
    }

    @Override
    public void method_10752(class_2596<?> packet, ChannelFutureListener listener) {
        // The listener is never invoked. The packet is consumed here and nothing is written.
        actAsClient(packet);
    }

    @Override
    public void method_52906(class_2596<?> packet, ChannelFutureListener listener,
                             boolean flush) {
        actAsClient(packet);
    }

    private void actAsClient(class_2596<?> packet) {
        // Packets sent while there is no owner, or before the owner has an entity, are dropped.
        class_3222 player = owner == null ? null : owner.entity();
        if (player == null) {
            return;
        }
        if (packet instanceof class_2743 motion) {
            // Motion for any other entity is ignored. A newer motion overwrites one that was not
            // yet consumed.
            if (motion.method_11818() == player.method_5628()) {
                pendingMotion = motion.method_73085();
            }
        } else if (packet instanceof class_2708 position) {
            class_3244 listener = player.field_13987;
            if (listener != null) {
                // The accept is handed to the listener inside the send call itself, before the
                // send returns.
                listener.method_12050(new class_2793(position.comp_3133()));
            }
        }
    }

    // The fake connection has no real channel: flushing, disconnecting and
    // protocol switches are no-ops.
    @Override
    public void method_52915() {
    }

    @Override
    public void method_10747(class_2561 reason) {
    }

    @Override
    public void method_60924(class_9812 details) {
    }

    @Override
    public <T extends class_2547> void method_56330(
            class_9127<T> protocolInfo, T packetListener) {
    }

    @Override
    public void method_56329(class_9127<?> protocolInfo) {
    }

    protected void channelRead0(ChannelHandlerContext context, Object o)
            throws Exception {
        super.method_10770(context, (class_2596) o);
    }
}
