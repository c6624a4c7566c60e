/*
 * Draws a client-side HUD strip of ability cooldown icons and counts those cooldowns down once per
 * client tick. The cooldown map is the same object as AbilityActionManager.clientCooldowns. Each
 * tick lowers positive values by one, then moves entries that reached zero into fadingIcons at
 * full alpha and drops their recorded maximum. On each overlay render, running cooldowns and
 * fading icons whose ability belongs to some familiar are gathered. They are laid out in centered
 * rows of up to five around the screen center plus the stored offset, and each is drawn with a red
 * overlay whose height follows the remaining time.
 */
package net.eltario.familiarsreimaginedapi.screen.cooldownbaroverlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.OverlayPosition;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class CooldownBarRenderer {
    private static final ResourceLocation DEFAULT_ICON = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/default_icon.png");

    private static int iconSize = 12;
    private static int spacing = 2;
    /**
     * Holds the manager's own map object, so the decrements and removals in this class change that
     * manager's entries, and toggleDebug's clear empties it too.
     */
    private static final Map<String, Long> clientCooldowns = AbilityActionManager.clientCooldowns;
    /**
     * Stores the first remaining value seen for each running ability, which serves as the
     * denominator for progress; the entry is dropped when that cooldown finishes.
     */
    private static final Map<String, Long> maxCooldowns = new HashMap<>();
    /**
     * Maps an ability id to a fade value that starts at 1.0 and falls by 1/FADE_DURATION_TICKS
     * (0.05) each unpaused tick; the value is passed straight through as the icon's alpha.
     */
    private static final Map<String, Float> fadingIcons = new HashMap<>();
    private static final int FADE_DURATION_TICKS = 20;
    /**
     * Read once at class load, with Y placed 30 below the quick-swap overlay; both values are
     * offsets from the screen center, not absolute coordinates.
     */
    private static int positionX = QuickSwapHudOverlay.getPositionX();
    private static int positionY = QuickSwapHudOverlay.getPositionY() + 30;
    private static boolean DEBUG_MODE = false;
    private static boolean hudEnabled = true;

    public static void setPosition(int x, int y) {
        CooldownBarRenderer.positionX = x;
        CooldownBarRenderer.positionY = y;
        // Position (0, 0) doubles as the off switch: onRenderHUD draws nothing while hudEnabled is
        // false, and setting any other position turns drawing back on.
        hudEnabled = (x != 0 || y != 0);
    }

    public static int getPositionX() { return positionX; }
    public static int getPositionY() { return positionY; }
    /**
     * Clamped to 4..32, so setIconSize(40) stores 32 and setIconSize(1) stores 4; setSpacing
     * clamps to 0..8 in the same way.
     */
    public static void setIconSize(int size) { iconSize = Math.max(4, Math.min(32, size)); }
    public static int getIconSize() { return iconSize; }
    public static void setSpacing(int newSpacing) { spacing = Math.max(0, Math.min(8, newSpacing)); }
    public static int getSpacing() { return spacing; }
    public static String getSettings() { return String.format("Current settings: Icon Size: %d, Spacing: %d, Position: X=%d, Y=%d", iconSize, spacing, positionX, positionY); }

    private static void renderCooldownIcon(PoseStack poseStack, int x, int y, int size, ResourceLocation iconTexture, float progress, float alpha) {
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();
        RenderSystem.m_157427_(GameRenderer::m_172817_);
        RenderSystem.m_157456_(0, iconTexture);

        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, alpha);
        GuiComponent.m_93133_(poseStack, x, y, 0.0f, 0.0f, size, size, size, size);

        if (progress > 0.0f) {
            RenderSystem.m_69472_();
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();

            // displayHeight is the part left uncovered at the top. For example, 30 remaining of
            // 120 gives progress 0.25 and an inverted value of 0.75, so with size 12 the height is
            // 9 and the red rectangle spans y+9 to y+12, shrinking toward the bottom as the
            // cooldown runs down.
            float invertedProgress = 1.0f - progress;
            int displayHeight = (int)(size * invertedProgress);
            // The top byte holds 153 scaled by alpha and the low bytes hold red 0xFF0000: alpha
            // 1.0 gives 0x99FF0000, and alpha 0.5 gives 76, which is 0x4CFF0000.
            int alphaValue = ((int)(153.0f * alpha)) << 24;
            int color = alphaValue | 0x00FF0000;

            GuiComponent.m_93172_(poseStack, x, y + displayHeight, x + size, y + size, color);
            RenderSystem.m_69493_();
        }

        RenderSystem.m_69461_();
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
    }

    @SubscribeEvent
    public static void onRenderHUD(RenderGameOverlayEvent.Post event) {
        // Only the ALL element passes, so the bar is drawn once per frame rather than once for
        // every overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        if (!hudEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null) return;

        if (DEBUG_MODE && clientCooldowns.isEmpty() && fadingIcons.isEmpty()) {
            for (int i = 1; i <= 5; i++) {
                // Math.random() * 501 truncates to 0..500, giving 100..600 ticks; the same value
                // goes into maxCooldowns so each dummy starts at full progress.
                int randomTicks = 100 + (int)(Math.random() * 501);
                clientCooldowns.put("dummy_" + i, (long)randomTicks);
                maxCooldowns.put("dummy_" + i, (long)randomTicks);
            }
        }

        PoseStack poseStack = event.getMatrixStack();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        final int MAX_ICONS_PER_ROW = 5;
        Map<String, IconRenderData> allIconsToRender = new HashMap<>();

        for (Map.Entry<String, Long> entry : clientCooldowns.entrySet()) {
            String abilityId = entry.getKey();
            long remainingTicks = entry.getValue();
            // Only positive entries whose id appears in some familiar's ability map are drawn; all
            // other entries still tick down and finish without ever appearing.
            if (remainingTicks > 0 && getFamiliarForAbility(abilityId) != null) {
                Long maxTicks = maxCooldowns.get(abilityId);
                // The first value seen becomes the maximum, so a cooldown shows progress 1.0 on
                // the first frame it appears.
                if (maxTicks == null) {
                    maxTicks = remainingTicks;
                    maxCooldowns.put(abilityId, maxTicks);
                }
                float progress = (float)remainingTicks / maxTicks;
                allIconsToRender.put(abilityId, new IconRenderData(progress, 1.0f));
            }
        }

        for (Map.Entry<String, Float> entry : fadingIcons.entrySet()) {
            String abilityId = entry.getKey();
            float fadeProgress = entry.getValue();
            // An id that is both fading and on cooldown again is drawn as a cooldown; fading icons
            // get progress 0, so renderCooldownIcon skips the red rectangle and only alpha
            // changes.
            if (!allIconsToRender.containsKey(abilityId) && getFamiliarForAbility(abilityId) != null) {
                allIconsToRender.put(abilityId, new IconRenderData(0.0f, fadeProgress));
            }
        }

        int totalIcons = allIconsToRender.size();
        // Ceiling division: 7 icons give 2 rows and 7 % 5 = 2 in the last row, while 10 icons give
        // a remainder of 0, which the next line turns back into 5.
        int numRows = (totalIcons + MAX_ICONS_PER_ROW - 1) / MAX_ICONS_PER_ROW;
        int iconsInLastRow = totalIcons % MAX_ICONS_PER_ROW;
        if (iconsInLastRow == 0 && totalIcons > 0) iconsInLastRow = MAX_ICONS_PER_ROW;

        poseStack.m_85836_();

        ClientMenuSettings settings = ClientMenuSettings.getInstance();
        OverlayPosition currentPos = settings.getOverlayPositionEnum();
        // Only the ClientMenuSettings overlay position chooses between -100 and 200 here; this
        // renderer's own positionX and positionY play no part.
        if (currentPos == OverlayPosition.BOTTOM_LEFT) {
            poseStack.m_85837_(0, 0, -100);
        } else {
            poseStack.m_85837_(0, 0, 200);
        }

        int currentIcon = 0;
        int currentRow = 0;

        // Slots follow HashMap iteration order, which is not insertion order, so icons can change
        // places as entries come and go.
        for (Map.Entry<String, IconRenderData> entry : allIconsToRender.entrySet()) {
            String abilityId = entry.getKey();
            IconRenderData renderData = entry.getValue();

            currentRow = currentIcon / MAX_ICONS_PER_ROW;
            int iconsInCurrentRow = (currentRow == numRows - 1) ? iconsInLastRow : MAX_ICONS_PER_ROW;
            // Each row is centered on its own width: with size 12 and spacing 2, five icons span 5
            // * 14 - 2 = 68 and start 34 left of center plus positionX, while a last row of two
            // spans 26.
            int currentRowWidth = iconsInCurrentRow * (iconSize + spacing) - spacing;
            int rowX = (screenWidth / 2) + positionX - (currentRowWidth / 2);
            int rowY = (screenHeight / 2) + positionY + (currentRow * (iconSize + spacing));

            int iconPositionInRow = currentIcon % MAX_ICONS_PER_ROW;
            int currentX = rowX + iconPositionInRow * (iconSize + spacing);

            ResourceLocation iconLocation = DEFAULT_ICON;
            // A forged familiar gets the shared forged icon and any other familiar gets an icon
            // path built from its id; when the check below returns false, DEFAULT_ICON is used
            // instead.
            ResourceLocation ownerFamiliarId = getFamiliarForAbility(abilityId);

            if (ownerFamiliarId != null) {
                ForgedFamiliarMetadata forgedMetadata = ForgedFamiliarRegistry.getMetadata(ownerFamiliarId);
                if (forgedMetadata != null) {
                    iconLocation = new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/forged_familiar_icon.png");
                } else {
                    iconLocation = new ResourceLocation(ownerFamiliarId.m_135827_(), "textures/familiars/icons/" + ownerFamiliarId.m_135815_() + "_icon.png");
                }
            }

            if (!mc.m_91098_().m_7165_(iconLocation)) {
                iconLocation = DEFAULT_ICON;
            }

            renderCooldownIcon(poseStack, currentX, rowY, iconSize, iconLocation, renderData.progress, renderData.alpha);
            currentIcon++;
        }

        poseStack.m_85849_();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the START phase and returns early while mc.m_91104_() is true, so neither
        // cooldowns nor fades advance then.
        if (event.phase == TickEvent.Phase.START) {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.m_91104_()) return;

            for (Map.Entry<String, Long> entry : clientCooldowns.entrySet()) {
                String abilityId = entry.getKey();
                long currentTicks = entry.getValue();
                if (currentTicks > 0) {
                    // setValue on an entry is not a structural change, so the shared map can be
                    // updated in place during iteration without ConcurrentModificationException.
                    entry.setValue(currentTicks - 1);
                }
            }

            Iterator<Map.Entry<String, Float>> fadeIterator = fadingIcons.entrySet().iterator();
            while (fadeIterator.hasNext()) {
                Map.Entry<String, Float> entry = fadeIterator.next();
                float fadeProgress = entry.getValue();
                fadeProgress -= 1.0f / FADE_DURATION_TICKS;

                // Repeated float steps of 0.05 may not land exactly on zero, hence <= 0; a fade
                // lasts about 20 ticks.
                if (fadeProgress <= 0.0f) {
                    fadeIterator.remove();
                } else {
                    entry.setValue(fadeProgress);
                }
            }
            // This runs after the fade step, so an icon that finishes now keeps alpha 1.0 until
            // the next tick begins fading it.
            checkFinishedCooldowns();
        }
    }

    /**
     * Entries are removed through the iterator so they can leave the shared map mid-loop;
     * forgetting the maximum lets a later cooldown for the same id record a fresh one.
     */
    private static void checkFinishedCooldowns() {
        Iterator<Map.Entry<String, Long>> iterator = clientCooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Long> entry = iterator.next();
            if (entry.getValue() <= 0) {
                fadingIcons.put(entry.getKey(), 1.0f);
                maxCooldowns.remove(entry.getKey());
                iterator.remove();
            }
        }
    }

    public static void toggleDebug() {
        DEBUG_MODE = !DEBUG_MODE;
        // Turning debug off clears all three maps, including the shared manager map, so real
        // cooldowns in progress are dropped as well.
        if (!DEBUG_MODE) {
            clientCooldowns.clear();
            maxCooldowns.clear();
            fadingIcons.clear();
        }
    }

    /**
     * Scans every familiar for an ability map whose values contain abilityId. The first match in
     * the outer map's iteration order wins, null maps are skipped, and null means no owner.
     * onRenderHUD calls this twice for each icon it draws.
     */
    private static ResourceLocation getFamiliarForAbility(String abilityId) {
        Map<ResourceLocation, Map<String, String>> allFamiliarAbilities = AbilityActionManager.getInstance().getAllFamiliarAbilities();
        for (Map.Entry<ResourceLocation, Map<String, String>> entry : allFamiliarAbilities.entrySet()) {
            if (entry.getValue() != null && entry.getValue().containsValue(abilityId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Holds per-frame values for one icon: running cooldowns carry remaining/maximum as progress
     * with alpha 1.0, and fading ones carry progress 0 with the fade value as alpha.
     */
    private static class IconRenderData {
        public final float progress;
        public final float alpha;

        public IconRenderData(float progress, float alpha) {
            this.progress = progress;
            this.alpha = alpha;
        }
    }
}
