/*
 * Moves a familiar unlock between client and server: the client asks to buy a familiar, and the
 * server checks the sender, charges the XP cost, unlocks the familiar, completes its quest and
 * sends the packet back. encode and decode share one field order, with an optional quest id after
 * a boolean flag. handle serves both directions and picks its branch by the reception side. On the
 * client, the returned packet marks the familiar unlocked locally, refreshes an open FamiliarsMenu
 * and posts a chat message.
 */
package net.eltario.familiarsreimaginedapi.network.server.sync;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.network.chat.TranslatableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkEvent;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenu;

public class FamiliarUnlockSyncPacket {
    /**
     * Only a packet whose id matches the receiving player is acted on, on either side.
     */
    private final UUID playerId;
    private final ResourceLocation familiarId;
    /**
     * May be null, both when no requirement exists and when decode reads a false flag.
     */
    private final String questId;

    /**
     * Public constructor: it fills questId from the unlock manager's requirement for this player,
     * so the sender never chooses the quest.
     */
    public FamiliarUnlockSyncPacket(UUID playerId, ResourceLocation familiarId) {
        this.playerId = playerId;
        this.familiarId = familiarId;
        net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement requirement =
            net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance().getUnlockRequirement(playerId, familiarId);
        this.questId = requirement != null ? requirement.requiredQuestId : null;
    }

    /**
     * Used only by decode, which already has the quest id from the buffer.
     */
    private FamiliarUnlockSyncPacket(UUID playerId, ResourceLocation familiarId, String questId) {
        this.playerId = playerId;
        this.familiarId = familiarId;
        this.questId = questId;
    }
    
    /**
     * Writes the fields in the order decode reads them; any change here must be matched there.
     */
    public static void encode(FamiliarUnlockSyncPacket msg, FriendlyByteBuf buf) {
        buf.m_130077_(msg.playerId);
        buf.m_130085_(msg.familiarId);
        // Writes a flag before the quest id so that a null id can be sent: false means no string
        // follows.
        buf.writeBoolean(msg.questId != null);
        if (msg.questId != null) {
            buf.m_130070_(msg.questId);
        }
    }

    public static FamiliarUnlockSyncPacket decode(FriendlyByteBuf buf) {
        UUID playerId = buf.m_130259_();
        ResourceLocation familiarId = buf.m_130281_();
        
        String questId = null;
        if (buf.readBoolean()) {
            questId = buf.m_130277_();
        }
        return new FamiliarUnlockSyncPacket(playerId, familiarId, questId);
    }
    
    /**
     * Both sides do their work on the queue from enqueueWork rather than on the network thread.
     */
    public static void handle(FamiliarUnlockSyncPacket msg, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            if (ctx.get().getDirection().getReceptionSide().isServer()) {
                ServerPlayer serverPlayer = ctx.get().getSender();
                // A packet naming any player other than its sender is ignored.
                if (serverPlayer != null && serverPlayer.m_142081_().equals(msg.playerId)) {
                    UUID serverTemplateUUID = new UUID(0L, 0L);
                    net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.UnlockRequirement requirement =
                        net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance().getUnlockRequirement(serverTemplateUUID, msg.familiarId);
                    
                    // The menu sends this only to buy a locked familiar that has an XP cost; any other
                    // familiar is left as it is (one with no XP cost is earned through its quest).
                    if (requirement != null && requirement.getRequiredXpLevel() > 0
                            && !FamiliarRegistryAPI.isFamiliarUnlocked(msg.playerId, msg.familiarId)) {
                        int xpCost = requirement.getRequiredXpLevel();
                        // When f_36078_ is below the cost, the method returns with nothing
                        // unlocked and no reply. With a cost of 5 and f_36078_ at 7, m_6749_ is
                        // called with -5.
                        if (serverPlayer.f_36078_ >= xpCost) {
                            serverPlayer.m_6749_(-xpCost);
                        } else {
                            return;
                        }
                    } else {
                        // Familiars that are already unlocked or have no XP cost end here without
                        // a reply.
                        return;
                    }

                    // The quest is the one the server holds for the player, as the reply carries it,
                    // not one the client names.
                    FamiliarUnlockSyncPacket reply = new FamiliarUnlockSyncPacket(msg.playerId, msg.familiarId);
                    // The reply's quest id comes first. When it is null or empty, the requirement
                    // looked up above supplies it instead.
                    String questIdToComplete = reply.questId;
                    if ((questIdToComplete == null || questIdToComplete.isEmpty()) && requirement != null) {
                        questIdToComplete = requirement.requiredQuestId;
                    }
                    
                    // The unlock happens after the XP is charged and before the quest is completed
                    // and its progress cleared.
                    net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance().unlockFamiliar(msg.playerId, msg.familiarId);

                    // With no quest id, the familiar is still unlocked and the reply is still
                    // sent; only the quest steps are skipped.
                    if (questIdToComplete != null && !questIdToComplete.isEmpty()) {
                        net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager.getInstance()
                            .markQuestAsCompleted(msg.playerId, questIdToComplete, msg.familiarId);
                        net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker
                            .clearProgressForQuest(msg.playerId, msg.familiarId, questIdToComplete);
                    }
                    
                    // The reply goes only to the buyer, so their client can update its own state.
                    ModNetworking.INSTANCE.sendTo(reply, serverPlayer.f_8906_.m_6198_(), NetworkDirection.PLAY_TO_CLIENT);
                }
            } else {
                handleClient(msg);
            }
        });
        // Marked handled at once, before the queued work runs.
        ctx.get().setPacketHandled(true);
    }
    
    @OnlyIn(Dist.CLIENT)
    public static void handleClient(FamiliarUnlockSyncPacket msg) {
        // Requires a local player whose id matches, so no state changes before the player exists.
        if (Minecraft.m_91087_().f_91074_ != null &&
            Minecraft.m_91087_().f_91074_.m_142081_().equals(msg.playerId)) {
            // Marks the familiar unlocked on the client before the screen refresh runs, so the
            // refresh sees the new state.
            net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager.getInstance()
                .unlockFamiliarClient(msg.playerId, msg.familiarId);

            // Menu and chat updates are handed to the Minecraft executor.
            Minecraft.m_91087_().execute(() -> {
                Screen screen = Minecraft.m_91087_().f_91080_;
                if (screen instanceof FamiliarsMenu) {
                    FamiliarsMenu menu = (FamiliarsMenu) screen;
                    menu.updateFamiliarListForSelectedPack();
                    menu.updateScrollPanel();
                    menu.refreshXpButtons();
                    menu.updateConfirmButtonState();
                    // familiarScrollPanel may be null, so its buttons are rebuilt only when it
                    // exists.
                    if (menu.familiarScrollPanel != null) {
                        menu.familiarScrollPanel.createButtons();
                    }
                    menu.updateLayout();
                }

                Player player = Minecraft.m_91087_().f_91074_;
                FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getGlobalFamiliarData(msg.familiarId);
                // The message is skipped when the familiar has no global data.
                if (player != null && familiarData != null) {
                    String translationKey = familiarData.getDisplayName();
                    FamiliarRarity rarity = familiarData.getRarity();
                    // The outer message and the familiar's name both take the rarity's colour.
                    TranslatableComponent message = (TranslatableComponent)
                        new TranslatableComponent("message.familiarsreimaginedapi.unlocked",
                            new TranslatableComponent(translationKey)
                                .m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rarity.getColor())))
                        ).m_130948_(Style.f_131099_.m_131148_(TextColor.m_131266_(rarity.getColor())));
                    player.m_6352_(message, player.m_142081_());
                }
            });
        }
    }
}
