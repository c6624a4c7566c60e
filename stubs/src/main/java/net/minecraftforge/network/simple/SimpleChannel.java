// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network.simple;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;
import standin.Host;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Client and server share one process: a send encodes the message into bytes, decodes it from
 * those bytes and runs the handler as the receiving side. To the server the sender is Host.player;
 * to the client there is no sender.
 */
public class SimpleChannel {
    private final ResourceLocation name;
    private final Map<Integer, Message<?>> byId = new HashMap<>();
    private final Map<Class<?>, Message<?>> byClass = new HashMap<>();
    /** Replies the server sends while it handles a client's message: the client reads them after its current action. */
    private static final List<Runnable> REPLIES = new ArrayList<>();
    private static int serverHandling;

    /** A registered message; direction null means it may go either way. */
    private record Message<MSG>(int id, Class<MSG> type, BiConsumer<MSG, FriendlyByteBuf> encoder, Function<FriendlyByteBuf, MSG> decoder,
            BiConsumer<MSG, Supplier<NetworkEvent.Context>> handler, NetworkDirection direction) {
    }

    /** Host-side: made by NetworkRegistry.newSimpleChannel. */
    public SimpleChannel(ResourceLocation name) {
        this.name = name;
    }

    public <MSG> int registerMessage(int p0, Class<MSG> p1, BiConsumer<MSG, FriendlyByteBuf> p2, Function<FriendlyByteBuf, MSG> p3, BiConsumer<MSG, Supplier<NetworkEvent.Context>> p4) {
        return registerMessage(p0, p1, p2, p3, p4, Optional.empty());
    }

    public <MSG> int registerMessage(int p0, Class<MSG> p1, BiConsumer<MSG, FriendlyByteBuf> p2, Function<FriendlyByteBuf, MSG> p3, BiConsumer<MSG, Supplier<NetworkEvent.Context>> p4, Optional<NetworkDirection> p5) {
        if (byId.containsKey(p0)) {
            throw new IllegalArgumentException("Message id " + p0 + " is already registered on channel " + name);
        }
        Message<MSG> message = new Message<>(p0, p1, p2, p3, p4, p5.orElse(null));
        byId.put(p0, message);
        byClass.put(p1, message);
        return p0;
    }

    /** To every client the target reaches: here, the host's player if it is among them. */
    public <MSG> void send(PacketDistributor.PacketTarget p0, MSG p1) {
        if (p0.includesHostPlayer()) {
            deliver(p1, NetworkDirection.PLAY_TO_CLIENT, null);
        }
    }

    /** Over a player's connection: to that player's client, or to the server from that player. */
    public <MSG> void sendTo(MSG p0, Connection p1, NetworkDirection p2) {
        if (p1 == null) {
            return;
        }
        if (p2 == NetworkDirection.PLAY_TO_SERVER) {
            deliver(p0, p2, p1.getPlayer());
        } else if (p1.getPlayer() == Host.player) {
            deliver(p0, p2, null);
        }
    }

    /** From the client to the server, as Host.player; nothing happens while no player is logged in. */
    public <MSG> void sendToServer(MSG p0) {
        if (Host.player != null) {
            deliver(p0, NetworkDirection.PLAY_TO_SERVER, Host.player);
        }
    }

    @SuppressWarnings("unchecked")
    private <MSG> void deliver(MSG message, NetworkDirection direction, ServerPlayer sender) {
        Message<MSG> sent = (Message<MSG>) byClass.get(message.getClass());
        if (sent == null) {
            sent = (Message<MSG>) byClass.values().stream().filter(m -> m.type().isInstance(message)).findFirst().orElse(null);
        }
        if (sent == null) {
            throw new IllegalArgumentException("Message " + message.getClass().getName() + " is not registered on channel " + name);
        }
        ByteBuf bytes = Unpooled.buffer();
        FriendlyByteBuf out = new FriendlyByteBuf(bytes);
        out.m_130130_(sent.id());
        sent.encoder().accept(message, out);
        byte[] data = new byte[bytes.readableBytes()];
        bytes.readBytes(data);

        FriendlyByteBuf in = new FriendlyByteBuf(Unpooled.wrappedBuffer(data));
        Message<Object> received = (Message<Object>) byId.get(in.m_130242_());
        if (received.direction() != null && received.direction() != direction) {
            System.err.println("[" + name + "] " + received.type().getSimpleName() + " is registered " + received.direction()
                    + " but was sent " + direction + "; dropped");
            return;
        }
        LogicalSide side = direction.getReceptionSide();
        if (side == LogicalSide.CLIENT && serverHandling > 0) {
            REPLIES.add(() -> handle(received, in, direction, sender));
        } else {
            serverHandling += side == LogicalSide.SERVER ? 1 : 0;
            try {
                handle(received, in, direction, sender);
            } finally {
                serverHandling -= side == LogicalSide.SERVER ? 1 : 0;
            }
        }
    }

    /** Host-side: the client reads the server's replies to its messages (after each typed line and before each client tick). */
    public static void deliverReplies() {
        while (!REPLIES.isEmpty()) {
            REPLIES.remove(0).run();
        }
    }

    private void handle(Message<Object> received, FriendlyByteBuf in, NetworkDirection direction, ServerPlayer sender) {
        LogicalSide side = direction.getReceptionSide();
        Host.runAs(side, () -> {
            try {
                Object decoded = received.decoder().apply(in);
                NetworkEvent.Context context = new NetworkEvent.Context(direction, sender);
                received.handler().accept(decoded, () -> context);
            } catch (RuntimeException e) {
                System.err.println("[" + name + "] error handling " + received.type().getSimpleName() + " on the " + side + " side");
                e.printStackTrace();
            }
        });
    }
}
