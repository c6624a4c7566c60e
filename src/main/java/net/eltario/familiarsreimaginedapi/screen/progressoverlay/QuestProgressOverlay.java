package net.eltario.familiarsreimaginedapi.screen.progressoverlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestMetadata;
import net.eltario.familiarsreimaginedapi.familiars.quest.client.ClientQuestMetadataHandler;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.FamiliarsMenuConfig;
import net.eltario.familiarsreimaginedapi.screen.quickswapoverlay.QuickSwapHudOverlay;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;

/**
 * Client-only HUD popup that shows quest progress as it arrives from the server. Each quest gets
 * one line ("Collect Flowers: 3/10") with a thin bar under it when the quest has a target. Lines
 * stack downward from the screen centre plus positionX/positionY, newest at the bottom, stay for
 * DISPLAY_DURATION_MS and then fade out over FADE_DURATION_MS.
 */
@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", value = Dist.CLIENT)
public class QuestProgressOverlay {
    /**
     * An entry is dropped once 5000 ms (4000 shown plus 1000 fading) have passed since its latest
     * update.
     */
    private static final long DISPLAY_DURATION_MS = 4000L;
    private static final long FADE_DURATION_MS = 1000L;
    /**
     * Only the oldest entries are evicted, and the newest is last, so a fresh update always stays
     * on screen.
     */
    private static final int MAX_ENTRIES = 4;
    /**
     * One line of text (9 px), a 2 px gap and a 2 px bar.
     */
    private static final int ENTRY_HEIGHT = 13;
    /**
     * When a quest has a target, a line narrower than this is widened to 100 px so the bar fits
     * under it.
     */
    private static final int BAR_WIDTH = 100;

    /**
     * Entries by quest id in arrival order; a new update for a shown quest replaces its entry and
     * moves it to the end.
     */
    private static final Map<String, ProgressEntry> entries = new LinkedHashMap<>();

    /**
     * Read once when the class loads, the same way the cooldown bar takes its place from the
     * quick-swap row; the menu and the login handler move it later with setPosition.
     */
    private static int positionX = QuickSwapHudOverlay.getPositionX();
    private static int positionY = QuickSwapHudOverlay.getPositionY() + FamiliarsMenuConfig.QUEST_PROGRESS_OVERLAY_CONSTANT;
    private static int spacing = 2;
    private static boolean hudEnabled = true;

    /**
     * Moves the popup. (0, 0) switches it off, like the other overlays; spacing is the gap between
     * stacked lines.
     */
    public static void setPosition(int x, int y, int newSpacing) {
        positionX = x;
        positionY = y;
        spacing = newSpacing;
        // Because (0, 0) means off, the exact screen centre can never be chosen as a position.
        // Entries stay queued while the popup is off.
        hudEnabled = x != 0 || y != 0;
    }

    public static int getCurrentSpacing() {
        return spacing;
    }

    /**
     * Shows a quest's progress for the local player. A target of 0 or less means the quest has no
     * target, so only the count is shown. Updates for another player are ignored.
     */
    public static void showProgress(UUID playerId, String questId, int progress, int target) {
        if (questId == null) {
            return;
        }
        Player player = Minecraft.m_91087_().f_91074_;
        // The update is kept when there is no player yet or the id is null; only a known,
        // different id drops it.
        if (player != null && playerId != null && !playerId.equals(player.m_142081_())) {
            return;
        }

        // The sender reads the target from the quest manager, which a client of a remote server
        // may not have filled; the synced quest metadata is the fallback.
        if (target <= 0) {
            QuestMetadata metadata = ClientQuestMetadataHandler.getQuestMetadata(questId);
            if (metadata != null) {
                // The metadata target may itself be 0 or less, which still gives the count-only
                // layout.
                target = metadata.getTargetInt();
            }
        }

        // Removing first matters: put alone keeps an existing key in its old LinkedHashMap
        // position, so a refreshed quest would not move to the bottom.
        entries.remove(questId);
        entries.put(questId, new ProgressEntry(questId, progress, target, System.currentTimeMillis()));

        // The oldest lines make room once more than MAX_ENTRIES quests are shown at once.
        Iterator<String> iterator = entries.keySet().iterator();
        // The iterator starts at the oldest key. Only entries past the fourth are removed, so the
        // one just added is never reached.
        while (entries.size() > MAX_ENTRIES && iterator.hasNext()) {
            iterator.next();
            iterator.remove();
        }
    }

    @SubscribeEvent
    public static void onRenderHUD(RenderGameOverlayEvent.Post event) {
        // Post fires once per overlay element; drawing only on ALL draws the popup once a frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        if (!hudEnabled) return;

        Minecraft mc = Minecraft.m_91087_();
        Player player = mc.f_91074_;
        if (player == null || mc.f_91066_.f_92062_) return;

        long now = System.currentTimeMillis();
        // Expiry only happens here. While the popup is off or no player exists, stale entries stay
        // in the map until a frame is drawn.
        entries.values().removeIf(entry -> now - entry.shownAtMs >= DISPLAY_DURATION_MS + FADE_DURATION_MS);
        if (entries.isEmpty()) return;

        PoseStack poseStack = event.getMatrixStack();
        Font font = mc.f_91062_;
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();

        poseStack.m_85836_();
        poseStack.m_85837_(0, 0, 200);
        RenderSystem.m_69478_();
        RenderSystem.m_69453_();

        // Rows are placed by index, including lines skipped below. A fading line therefore keeps
        // its slot and the lines under it don't jump.
        List<ProgressEntry> shown = new ArrayList<>(entries.values());
        for (int i = 0; i < shown.size(); i++) {
            ProgressEntry entry = shown.get(i);
            float opacity = entry.getOpacity(now);
            // Text with almost no alpha is drawn fully opaque by the font, so faint lines are
            // skipped instead.
            int alpha = (int) (opacity * 255.0F);
            // An alpha of 8 is an opacity of about 0.031, roughly the last 31 ms of the fade.
            if (alpha < 8) {
                continue;
            }

            String text = entry.getText();
            int textWidth = font.m_92895_(text);
            int width = Math.max(textWidth, entry.target > 0 ? BAR_WIDTH : 0);
            // The line is centred on the offset point but kept on screen, since the side positions
            // sit far from the centre.
            int x = screenWidth / 2 + positionX - width / 2;
            // If the line is wider than the screen minus 4 px, the min goes below 2 and the max
            // pins it at x = 2.
            x = Math.max(2, Math.min(x, screenWidth - width - 2));
            // With the default spacing of 2, each row starts 15 px below the one above it.
            int y = screenHeight / 2 + positionY + i * (ENTRY_HEIGHT + spacing);

            // The backdrop is black at half the text's alpha and reaches 2 px past the text on the
            // top, left and right.
            GuiComponent.m_93172_(poseStack, x - 2, y - 2, x + width + 2, y + ENTRY_HEIGHT, (alpha / 2) << 24);
            font.m_92883_(poseStack, text, x + (width - textWidth) / 2, y, (alpha << 24) | entry.getColor());

            if (entry.target > 0) {
                // 11 is the 9 px text line plus the 2 px gap, matching ENTRY_HEIGHT.
                int barY = y + 11;
                // For example progress 3 of 10 fills 30 of the 100 px.
                int filled = (int) (BAR_WIDTH * Math.min(1.0F, Math.max(0.0F, (float) entry.progress / entry.target)));
                int barX = x + (width - BAR_WIDTH) / 2;
                GuiComponent.m_93172_(poseStack, barX, barY, barX + BAR_WIDTH, barY + 2, (alpha << 24) | 0x333333);
                if (filled > 0) {
                    int barColor = entry.isComplete() ? 0x55FF55 : 0xFFAA00;
                    GuiComponent.m_93172_(poseStack, barX, barY, barX + filled, barY + 2, (alpha << 24) | barColor);
                }
            }
        }

        RenderSystem.m_69461_();
        RenderSystem.m_157429_(1.0F, 1.0F, 1.0F, 1.0F);
        poseStack.m_85849_();
    }

    private static class ProgressEntry {
        private final String questId;
        private final int progress;
        private final int target;
        private final long shownAtMs;

        private ProgressEntry(String questId, int progress, int target, long shownAtMs) {
            this.questId = questId;
            this.progress = progress;
            this.target = target;
            this.shownAtMs = shownAtMs;
        }

        /**
         * Without a target a quest never counts as complete, so it never shows "Complete!" or
         * turns green.
         */
        private boolean isComplete() {
            return target > 0 && progress >= target;
        }

        /**
         * Full opacity while shown, then a linear fade: half way through the fade gives 0.5.
         */
        private float getOpacity(long now) {
            // If the clock steps back, elapsed goes negative and the line stays fully opaque.
            long elapsed = now - shownAtMs;
            if (elapsed <= DISPLAY_DURATION_MS) {
                return 1.0F;
            }
            return Math.max(0.0F, 1.0F - (float) (elapsed - DISPLAY_DURATION_MS) / FADE_DURATION_MS);
        }

        /**
         * The quest's display flags pick the layout: "3/10 Poppy" for IntxInt_String, "Poppy 3/10"
         * for String_IntxInt, and "Collect Flowers: 3/10" otherwise.
         */
        private String getText() {
            String count = target > 0 ? progress + "/" + target : String.valueOf(progress);
            // Completion overrides the metadata layouts.
            if (isComplete()) {
                return FamiliarsMenuRenderMethods.formatId(questId) + ": Complete!";
            }
            QuestMetadata metadata = ClientQuestMetadataHandler.getQuestMetadata(questId);
            String goal = metadata != null ? metadata.getTargetString() : "";
            // An empty goal string, or the literal "empty", falls back to the id layout.
            boolean hasGoal = goal != null && !goal.isEmpty() && !goal.equals("empty");
            // If both flags are set, IntxInt_String wins.
            if (metadata != null && hasGoal && metadata.isIntxInt_String()) {
                return count + " " + goal;
            }
            if (metadata != null && hasGoal && metadata.isString_IntxInt()) {
                return goal + " " + count;
            }
            return FamiliarsMenuRenderMethods.formatId(questId) + ": " + count;
        }

        private int getColor() {
            if (isComplete()) {
                return 0x55FF55;
            }
            QuestMetadata metadata = ClientQuestMetadataHandler.getQuestMetadata(questId);
            // The high byte is dropped because alpha is OR'd in at draw time; leaving it in would
            // corrupt the fade.
            return metadata != null ? metadata.getColor() & 0xFFFFFF : 0xFFFFFF;
        }
    }
}
