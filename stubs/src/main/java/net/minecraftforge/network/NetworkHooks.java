// Stand-in for Forge (platform and data, area A): written from how this mod calls it.
package net.minecraftforge.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.player.PlayerContainerEvent;
import net.minecraftforge.fml.LogicalSide;
import standin.Host;
import java.util.function.Consumer;

public class NetworkHooks {
    private static int lastContainerId;

    /** Host-side: the server's side of the menu opened last by openGui (null before any). */
    public static AbstractContainerMenu serverMenu;

    protected NetworkHooks() {
    }

    /** The host has no network: the entity needs no spawn packet, so this is an empty one. */
    public static Packet<?> getEntitySpawningPacket(TamableAnimal p0) {
        return new Packet<Object>() {
        };
    }

    /**
     * Opens the provider's menu on the server; then, on the client, builds the menu's copy from the
     * extra data the writer put into bytes (through its menu type), fills its slots with what the
     * server's slots hold, and opens the screen MenuScreens has for the menu type.
     */
    public static void openGui(ServerPlayer p0, MenuProvider p1, Consumer<FriendlyByteBuf> p2) {
        // One counter for the whole host rather than the player's own; it runs 1 to 100, e.g. 100
        // % 100 + 1 = 1.
        lastContainerId = lastContainerId % 100 + 1;
        int containerId = lastContainerId;
        AbstractContainerMenu menu = p1.m_7208_(containerId, p0.m_150109_(), p0);
        if (menu == null) {
            return;
        }
        // Forge closes any open menu and sets this one on the player; this stub does neither and
        // only keeps it here.
        serverMenu = menu;
        Host.FORGE_BUS.post(new PlayerContainerEvent.Open(p0));
        ByteBuf written = Unpooled.buffer();
        p2.accept(new FriendlyByteBuf(written));
        byte[] data = new byte[written.readableBytes()];
        written.readBytes(data);
        Component title = p1.m_5446_();
        Host.runAs(LogicalSide.CLIENT, () -> openScreen(containerId, menu, new FriendlyByteBuf(Unpooled.wrappedBuffer(data)), title));
    }

    private static void openScreen(int containerId, AbstractContainerMenu serverMenu, FriendlyByteBuf extraData, Component title) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft == null || minecraft.f_91074_ == null || serverMenu.getMenuType() == null) {
            return;
        }
        Inventory inventory = minecraft.f_91074_.m_150109_();
        AbstractContainerMenu clientMenu = serverMenu.getMenuType().create(containerId, inventory, extraData);
        int slots = Math.min(serverMenu.f_38839_.size(), clientMenu.f_38839_.size());
        for (int i = 0; i < slots; i++) {
            ItemStack stack = serverMenu.f_38839_.get(i).m_7993_();
            if (stack != null) {
                clientMenu.f_38839_.get(i).m_5852_(stack.m_41777_());
            }
        }
        Screen screen = MenuScreens.create(serverMenu.getMenuType(), clientMenu, inventory, title);
        if (screen != null) {
            minecraft.m_91152_(screen);
        }
    }
}
