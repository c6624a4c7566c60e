/*
 * Replaces a player's quick swap slots on the client with the list the server sends. encode writes
 * the player id, the slot count, and for each slot a presence flag, followed by the familiar id
 * only when present; decode turns a false flag back into null, so empty slots keep their position.
 * handle runs only on the client dist, clears the player's slots unless in singleplayer, sets at
 * most the first three, then rebuilds an open FamiliarsMenu's scroll buttons and layout.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

/**
 * Packet for syncing a player's quick swap slots to the client.
 * Outside singleplayer, existing quick swap slots are cleared before new data is applied.
 */
public class QuickSwapSlotSyncPacket {
    private final UUID playerId;
    /**
     * Index i is slot i; null holes count as slots, so positions stay fixed.
     */
    private final List<ResourceLocation> familiars; // null entries are empty slots

    public QuickSwapSlotSyncPacket(UUID playerId, List<ResourceLocation> familiars) {
        this.playerId = playerId;
        // Copied, so later changes to the caller's list do not affect the packet; ArrayList
        // accepts the null entries.
        this.familiars  = new ArrayList<>(familiars);
    }

    public static void encode(QuickSwapSlotSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130130_(msg.familiars.size());

        for (ResourceLocation fam : msg.familiars) {
            // The flag lets empty slots travel without an id; for example [a, null, b] is written
            // as true a, false, true b.
            buf.writeBoolean(fam != null);
            if (fam != null) {
                buf.m_130085_(fam);
            }
        }
    }

    public static QuickSwapSlotSyncPacket decode(FriendlyByteBuf buf) {
        UUID pid = buf.m_130259_();
        int size = buf.m_130242_();

        // size is only the starting capacity; the loop still reads exactly size entries.
        List<ResourceLocation> fams = new ArrayList<>(size);

        for (int i = 0; i < size; i++) {
            boolean hasFamiliar = buf.readBoolean();

            if (hasFamiliar) {
                fams.add(buf.m_130281_());
            } else {
                fams.add(null);
            }
        }

        return new QuickSwapSlotSyncPacket(pid, fams);
    }

    public static void handle(QuickSwapSlotSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
                    QuickSwapManager clientManager = QuickSwapManager.getInstance();
                    Minecraft mc = Minecraft.m_91087_();
                    // In singleplayer the clear is skipped, so slots past the end of the sent list
                    // keep their earlier values there.
                    boolean isSingleplayer = mc.m_91091_();

                    // Clear all slots first so no stale data remains, except in singleplayer
                    if (!isSingleplayer) {
                        clientManager.clearAllQuickSwapSlots(msg.playerId);
                    }

                    // Set quick swap slots from the packet (at most 3, some may be null)
                    for (int i = 0; i < msg.familiars.size() && i < 3; i++) {
                        clientManager.setQuickSwapFamiliar(msg.playerId, i, msg.familiars.get(i), false);
                    }

                    // Force UI update
                    Screen currentScreen = Minecraft.m_91087_().f_91080_;
                    // Only an open FamiliarsMenu is rebuilt; the slot data is set either way.
                    if (currentScreen instanceof FamiliarsMenu) {
                        FamiliarsMenu menu = (FamiliarsMenu) currentScreen;
                        menu.familiarScrollPanel.createButtons();
                        menu.updateLayout();
                    }
                })
        );

        // Marked handled right away, including on a dedicated server, where the queued task does
        // nothing.
        ctx.get().setPacketHandled(true);
    }
}
