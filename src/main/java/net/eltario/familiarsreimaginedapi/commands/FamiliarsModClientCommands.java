/*
 * Adds a client-side command tree for retuning a registered familiar's menu scale or vertical
 * offset while the game runs. The path is familiarsreimaginedapi_client menu <familiar>, followed
 * by either menu_scale <scale> or menu_yoffset <offset>. Each executor looks up the familiar's
 * global data and overwrites the field in place. It then writes the same value into every
 * per-player entry for that id, so the global and player copies agree. Finally it reports the old
 * and new values and prints a registration snippet carrying the new value, so the tuned number can
 * be copied into code.
 */
package net.eltario.familiarsreimaginedapi.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class FamiliarsModClientCommands {

    /**
     * Returns at once on a dedicated server, so no part of the tree is registered there.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        if (FMLEnvironment.dist.isDedicatedServer()) {
            return;
        }

        // Both subcommands hang off the same <familiar> node, so both read the id under the name
        // "familiar".
        dispatcher.register(Commands.m_82127_("familiarsreimaginedapi_client")
            .then(Commands.m_82127_("menu")
                .then(Commands.m_82129_("familiar", ResourceLocationArgument.m_106984_())
                    .suggests((context, builder) -> {
                        // The lambda runs on each suggestion request, so any familiar added to the
                        // global registry later is offered without re-registering the command.
                        FamiliarRegistryAPI.getGlobalFamiliarNames()
                            .forEach(familiar -> builder.suggest(familiar.toString()));
                        return builder.buildFuture();
                    })
                    .then(Commands.m_82127_("menu_scale")
                        .then(Commands.m_82129_("scale", FloatArgumentType.floatArg(1.0F, 100.0F))
                            .executes(context -> {
                                ResourceLocation familiarId = ResourceLocationArgument.m_107011_(context, "familiar");
                                float newScale = FloatArgumentType.getFloat(context, "scale");

                                // Null means the id is not in the global registry; returning 0
                                // then reports failure, and neither registry is changed.
                                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                                if (data == null) {
                                    context.getSource().m_81352_(new TextComponent("Familiar not found!"));
                                    return 0;
                                }

                                // The old value is read before the overwrite so it can be reported
                                // afterwards.
                                float oldScale = data.scale;
                                data.scale = newScale;

                                // Update player registry
                                for (Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData :
                                        FamiliarRegistryAPI.getPlayerRegistry().values()) {
                                    // A player with no entry for this id gets null and is skipped,
                                    // so the loop never adds entries, it only updates existing
                                    // ones.
                                    FamiliarRegistryAPI.FamiliarData playerFamiliarData = playerData.get(familiarId);
                                    if (playerFamiliarData != null) {
                                        playerFamiliarData.scale = newScale;
                                    }
                                }

                                // The four messages go out in order: familiar name, old value, new
                                // value, snippet.
                                context.getSource().m_81354_(
                                    new TextComponent("Scale adjusted for " + data.displayName)
                                        .m_130940_(ChatFormatting.GREEN), true);
                                context.getSource().m_81354_(
                                    new TextComponent("Old scale: " + oldScale + "F")
                                        .m_130940_(ChatFormatting.RED), true);
                                context.getSource().m_81354_(
                                    new TextComponent("New scale: " + newScale + "F")
                                        .m_130940_(ChatFormatting.GREEN), true);
                                // For a scale of 2.5 this prints "scale=2.5F", a float literal
                                // ready to paste.
                                context.getSource().m_81354_(
                                    new TextComponent("Use this in registration: scale=" + newScale + "F")
                                        .m_130940_(ChatFormatting.GOLD), true);

                                // Returns 1 only after both registries have been updated.
                                return 1;
                            })))
                    .then(Commands.m_82127_("menu_yoffset")
                        .then(Commands.m_82129_("offset", IntegerArgumentType.integer(-100, 100))
                            .executes(context -> {
                                ResourceLocation familiarId = ResourceLocationArgument.m_107011_(context, "familiar");
                                int newOffset = IntegerArgumentType.getInteger(context, "offset");

                                FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
                                if (data == null) {
                                    context.getSource().m_81352_(new TextComponent("Familiar not found!"));
                                    return 0;
                                }

                                // This branch follows the scale branch step for step, with yOffset
                                // in place of scale.
                                int oldOffset = data.yOffset;
                                data.yOffset = newOffset;

                                // Update player registry
                                for (Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData :
                                        FamiliarRegistryAPI.getPlayerRegistry().values()) {
                                    FamiliarRegistryAPI.FamiliarData playerFamiliarData = playerData.get(familiarId);
                                    if (playerFamiliarData != null) {
                                        playerFamiliarData.yOffset = newOffset;
                                    }
                                }

                                context.getSource().m_81354_(
                                    new TextComponent("Y-Offset adjusted for " + data.displayName)
                                        .m_130940_(ChatFormatting.GREEN), true);
                                context.getSource().m_81354_(
                                    new TextComponent("Old y-offset: " + oldOffset)
                                        .m_130940_(ChatFormatting.RED), true);
                                context.getSource().m_81354_(
                                    new TextComponent("New y-offset: " + newOffset)
                                        .m_130940_(ChatFormatting.GREEN), true);
                                // There is no suffix because the value is an int: an offset of -12
                                // prints "yOffset=-12".
                                context.getSource().m_81354_(
                                    new TextComponent("Use this in registration: yOffset=" + newOffset)
                                        .m_130940_(ChatFormatting.GOLD), true);

                                return 1;
                            }))))));
    }
}
