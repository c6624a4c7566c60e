package net.eltario.familiarsreimaginedapi.screen.quickswapoverlay;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarSizeCategory;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.OverlayPosition;

/**
 * HUD overlay for rendering quick-swap familiar icons.
 * Displays a row of icons with the active one drawn larger on top.
 */
public class QuickSwapHudOverlay extends GuiComponent {
    
    // Constants
    private static final ResourceLocation DEFAULT_ICON = 
        new ResourceLocation("familiarsreimaginedapi", "textures/familiars/icons/default_icon.png");
    
    // Configuration values (defaults)
    private static int STANDARD_SIZE = 24;
    private static int ACTIVE_SIZE = 32;
    private static int SPACING = 2;
    private static int POSITION_X = OverlayPosition.DEFAULT.getX();
    private static int POSITION_Y = OverlayPosition.DEFAULT.getY();
    private static boolean DEBUG_MODE = false;
    private static boolean hudEnabled = true;
    
    // Transparency settings
    private static long lastSwapTimeMs = System.currentTimeMillis();
    private static int fadeDelayMs = 3000;         // 3 seconds
    private static int fadeDurationMs = 1000;      // 1 second
    private static float minOpacity = 0.3f;       // 30% opacity
    private static boolean isFading = false;
    private static ResourceLocation lastActiveFamiliar = null;
    
    public static void setStandardSize(int size) { STANDARD_SIZE = size; }
    public static void setActiveSize(int size) { ACTIVE_SIZE = size; }
    public static void setSpacing(int spacing) { SPACING = spacing; }
    public static void setPosition(int x, int y) {
        POSITION_X = x;
        POSITION_Y = y;
        // An offset of (0, 0) turns the whole HUD off, and any other offset turns it back on.
        hudEnabled = x != 0 || y != 0;
    }
    
    public static int getPositionX() {
        return POSITION_X;
    }
    
    public static int getPositionY() {
        return POSITION_Y;
    }
    
    public static void toggleDebug() { DEBUG_MODE = !DEBUG_MODE; }
    
    // Transparency configuration methods
    public static void setFadeDelay(int delayMs) { fadeDelayMs = delayMs; }
    public static void setFadeDuration(int durationMs) { fadeDurationMs = durationMs; }
    public static void setMinOpacity(float opacity) { 
        minOpacity = Math.max(0.0f, Math.min(1.0f, opacity)); 
    }
    public static void resetFadeTimer() { 
        lastSwapTimeMs = System.currentTimeMillis();
        isFading = false;
    }
    
    /**
     * Renders the quick-swap overlay HUD.
     * 
     * @param poseStack MatrixStack for rendering
     * @param screenWidth Screen width
     * @param screenHeight Screen height
     */
    public static void render(PoseStack poseStack, int screenWidth, int screenHeight) {
        // Checked first so a disabled HUD does no player or list lookups.
        if (!hudEnabled) return;
        
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        
        // Don't render if:
        // - Player is null
        // - GUI is hidden
        // - In spectator mode
        if (player == null || minecraft.f_91066_.f_92062_ || player.m_5833_()) {
            return;
        }
        
        // Get quick-swap familiars
        QuickSwapManager quickSwapManager = QuickSwapManager.getInstance();
        List<ResourceLocation> quickSwapFamiliars = quickSwapManager.getAllQuickSwapFamiliars(player.m_142081_());
        ResourceLocation activeFamiliar = FamiliarEventHandler.getActiveFamiliarId(player);
        
        // Reset fade timer if active familiar has changed
        if (activeFamiliar != lastActiveFamiliar) {
            resetFadeTimer();
            lastActiveFamiliar = activeFamiliar;
        }
        
        // Drop null entries
        quickSwapFamiliars.removeIf(familiar -> familiar == null);
        
        if (quickSwapFamiliars.isEmpty()) {
            if (!DEBUG_MODE) {
                return;
            }
            
            // Add placeholder entries for testing when in debug mode and list is empty
            quickSwapFamiliars.add(DEFAULT_ICON);
            quickSwapFamiliars.add(DEFAULT_ICON);
            quickSwapFamiliars.add(DEFAULT_ICON);
        }
        
        // Calculate opacity based on time since last swap
        float opacity = 1.0f;
        long currentTimeMs = System.currentTimeMillis();
        long elapsedMs = currentTimeMs - lastSwapTimeMs;
        
        // Worked example with the defaults (delay 3000, duration 1000, min 0.3): at 3500 ms since
        // the last swap, progress is 500, fadePercent is 0.5 and opacity is 1 - 0.5 * 0.7 = 0.65.
        // From 4000 ms on, opacity stays at 0.3.
        if (elapsedMs > fadeDelayMs) {
            isFading = true;
            long fadeProgress = elapsedMs - fadeDelayMs;
            
            // Progress is always at least 1 here, so a fade duration of 0 lands in this branch and
            // the division below never runs with a zero divisor.
            if (fadeProgress >= fadeDurationMs) {
                // Fully faded, use minimum opacity
                opacity = minOpacity;
            } else {
                // Partially faded, interpolate between 1.0 and minOpacity
                float fadePercent = (float)fadeProgress / fadeDurationMs;
                opacity = 1.0f - (fadePercent * (1.0f - minOpacity));
            }
        } else {
            // Not starting to fade yet
            isFading = false;
            opacity = 1.0f;
        }
        
        // If opacity is very low, don't render at all (optimization)
        if (opacity <= 0.001f) {
            return;
        }

        // This push is matched by the pop in the outer finally block, so transforms never leak
        // even if drawing throws.
        poseStack.m_85836_();
        
        try {
            // Get the current overlay position setting
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            OverlayPosition currentPos = settings.getOverlayPositionEnum();
            
            // Z offset depends on the overlay position
            if (currentPos == OverlayPosition.BOTTOM_LEFT) {
                // Bottom-left pushes the row back in depth, and every other position pulls it
                // forward.
                poseStack.m_85837_(0.0, 0.0, -100.0);
            } else {
                poseStack.m_85837_(0.0, 0.0, 50.0);
            }
            
            // Calculate total width for centering
            int totalWidth = (quickSwapFamiliars.size() * STANDARD_SIZE) + 
                            ((quickSwapFamiliars.size() - 1) * SPACING);
            
            // Calculate starting X position (centered + offset)
            int startX = (screenWidth / 2) + POSITION_X - (totalWidth / 2);
            int startY = (screenHeight / 2) + POSITION_Y;
            
            // Enable blending for the faded icons
            RenderSystem.m_69478_();
            
            // Set shader color with our opacity value
            RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, opacity);
            
            // Render each icon
            for (int i = 0; i < quickSwapFamiliars.size(); i++) {
                ResourceLocation familiarId = quickSwapFamiliars.get(i);
                
                // Do not render active familiar here, it will be rendered later
                if (!familiarId.equals(activeFamiliar)) {
                    int x = startX + (i * (STANDARD_SIZE + SPACING));
                    
                    // Render icon
                    renderFamiliarIcon(poseStack, x, startY, familiarId, STANDARD_SIZE, false);
                }
            }
            
            if (activeFamiliar != null && quickSwapFamiliars.contains(activeFamiliar)) {
                // indexOf returns the first match, so if the same id appears twice, the enlarged
                // icon covers the first slot only.
                int activeIndex = quickSwapFamiliars.indexOf(activeFamiliar);
                int x = startX + (activeIndex * (STANDARD_SIZE + SPACING));
                
                // Calculate center offset for larger size
                int offsetX = (ACTIVE_SIZE - STANDARD_SIZE) / 2;
                int offsetY = (ACTIVE_SIZE - STANDARD_SIZE) / 2;

                // This nested push is balanced by the pop in its finally block, so the outer pop
                // below still matches the push made before the try.
                poseStack.m_85836_();

                try {
                    // The extra depth of 1 keeps the enlarged icon in front of the standard ones
                    // it overlaps.
                    poseStack.m_85837_(0.0, 0.0, 1.0);
                    // Render active familiar icon with larger size
                    renderFamiliarIcon(poseStack, x - offsetX, startY - offsetY, activeFamiliar, ACTIVE_SIZE, true);
                } finally {
                    poseStack.m_85849_();
                }
            }
            
            // Reset color
            RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, 1.0f);
            
        } finally {
            // Always pop the pose to avoid transformation leaks
            poseStack.m_85849_();
        }
    }
    
    /**
     * Renders an icon for a specific familiar
     */
        private static void renderFamiliarIcon(PoseStack poseStack, int x, int y, ResourceLocation familiarId, int size, boolean isActive) {
        // Try to get familiar data for rarity
        boolean isDummy = familiarId.equals(DEFAULT_ICON);
        
        // For non-dummy items, verify it exists in the registries
        if (!isDummy) {
            // Get familiar data for rarity coloring
            FamiliarRegistryAPI.FamiliarData familiarData = 
                FamiliarRegistryAPI.getFamiliarData(Minecraft.m_91087_().f_91074_.m_142081_(), familiarId);
            
            // Skip rendering if familiar doesn't exist in either registry
            if (familiarData == null) return;
        }
        
        // Get the texture for this familiar
        ResourceLocation iconTexture = null;
        
        // For forged familiars, get metadata
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
        
        // Special handling for forged familiars
        if (metadata != null && !isDummy) {
            // Forged familiars draw their own base icon and entity preview, so the icon-texture
            // path below is skipped for them.
            renderForgedFamiliarIcon(poseStack, x, y, size, metadata);
        } else {
            // Try to get custom icon texture path
            // Skip texture path attempts for dummy items
            if (!isDummy) {
                // The icon path is derived from the id, for example namespace:wolf becomes
                // namespace:textures/familiars/icons/wolf_icon.png.
                iconTexture = new ResourceLocation(
                    familiarId.m_135827_(),
                    "textures/familiars/icons/" + familiarId.m_135815_() + "_icon.png"
                );
                
                // Check if the resource exists
                boolean resourceExists = Minecraft.m_91087_().m_91098_().m_7165_(iconTexture);
                
                // If custom icon doesn't exist, use default
                if (!resourceExists) {
                    iconTexture = DEFAULT_ICON;
                }
            } else {
                // Always use default icon for dummy items
                iconTexture = DEFAULT_ICON;
            }
            
            // Get current opacity to apply to texture
            float currentOpacity = RenderSystem.m_157197_()[3];
            
            // Render the standard icon
            RenderSystem.m_69478_();
            RenderSystem.m_69453_();
            RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, currentOpacity);
            RenderSystem.m_157456_(0, iconTexture);
            
            // 1:1 aspect ratio, so we use the same size for width and height
            m_93133_(poseStack, x, y, 0.0F, 0.0F, size, size, size, size);
            
            RenderSystem.m_69461_();
        }
        
        // Render frame overlay (border) for all familiars except dummy items
        if (!isDummy) {
            // The border is drawn after the icon at the same position and size, so it frames the
            // icon.
            FamiliarRegistryAPI.FamiliarData familiarData = 
                FamiliarRegistryAPI.getFamiliarData(Minecraft.m_91087_().f_91074_.m_142081_(), familiarId);
                
            if (familiarData != null) {
                FamiliarRarity rarity = familiarData.getRarity();
                // The rarity name is lowercased to form the path, for example a rarity named RARE
                // uses rare_border.png.
                ResourceLocation borderTexture = new ResourceLocation(
                    "familiarsreimaginedapi",
                    "textures/familiars/borders/" + rarity.name().toLowerCase() + "_border.png"
                );
                
                // Apply same opacity to frame border
                float currentOpacity = RenderSystem.m_157197_()[3];
                RenderSystem.m_69478_();
                RenderSystem.m_69453_();
                RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, currentOpacity);
                RenderSystem.m_157456_(0, borderTexture);
                m_93133_(poseStack, x, y, 0.0F, 0.0F, size, size, size, size);
                RenderSystem.m_69461_();
            }
        }
    }
    
    /**
     * Renders an icon for a forged familiar using its metadata
     */
        private static void renderForgedFamiliarIcon(PoseStack poseStack, int x, int y, int size, ForgedFamiliarMetadata metadata) {
        // Get the forged familiar base icon
        ResourceLocation forgedIcon = new ResourceLocation(
            "familiarsreimaginedapi",
            "textures/familiars/icons/forged_familiar_icon.png"
        );
        
        // Apply current opacity to the forged icon
        float currentOpacity = RenderSystem.m_157197_()[3];
        RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, currentOpacity);
        
        // Render the base icon
        RenderSystem.m_157456_(0, forgedIcon);
        RenderSystem.m_69478_();
        m_93133_(poseStack, x, y, 0.0F, 0.0F, size, size, size, size);
        RenderSystem.m_69461_();
        
        // Get the entity type from metadata
        EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
        if (entityType == null || Minecraft.m_91087_().f_91073_ == null) {
            return;
        }
        
        try {
            // A fresh entity is created on every call just for the preview and is discarded at the
            // end of the block.
            Entity entity = entityType.m_20615_(Minecraft.m_91087_().f_91073_);
            if (entity instanceof LivingEntity livingEntity) {
                // Center coordinates
                int centerX = x + size / 2;
                // The center is shifted 2 pixels down within the icon.
                int centerY = y + size / 2 + 2;
                
                // Calculate scale based on size category from metadata
                FamiliarSizeCategory sizeCategory = metadata.getSizeCategory();
                // The size category scales from a base of 3, and the result is multiplied into the
                // final scale below.
                float categoryScaleMultiplier = sizeCategory.getScaleMultiplier(3); // Use baseScale of 3
                
                // Normalize the scale to the icon's pixel size
                float sizeMultiplier = size / 36.0f;
                
                // Combine all multipliers for final scale
                // Using float to maintain precision before conversion to int
                float finalScale = metadata.getButtonScale() * categoryScaleMultiplier * sizeMultiplier;
                // The cast truncates toward zero, so any final scale below 1 becomes 0.
                int scaledButtonScale = (int) finalScale;
                
                // Get custom y-offset from metadata
                int scaledButtonYOffset = metadata.getButtonYOffset();
                
                // Calculate an appropriate scissor rectangle that aligns with the OpenGL viewport
                // These calculations ensure the scissor region matches the actual screen position
                double guiScale = Minecraft.m_91087_().m_91268_().m_85449_();
                
                // Compute proper scaled coordinates for the scissor test
                // OpenGL coordinates are bottom-left origin, but our UI is top-left origin
                int windowHeight = Minecraft.m_91087_().m_91268_().m_85446_();
                
                // Scissor coordinates are window pixels with a bottom-left origin, so GUI
                // coordinates are multiplied by the GUI scale. The box is inset 2 GUI pixels on
                // each side of the icon.
                int scissorX = (int)((x + 2) * guiScale); // +2 for padding
                int scissorY = (int)((windowHeight - (y + size - 2)) * guiScale); // Adjust for bottom-left origin
                int scissorWidth = (int)((size - 4) * guiScale); // -4 for padding on both sides
                int scissorHeight = (int)((size - 4) * guiScale); // -4 for padding on both sides
                
                // Apply scissor test to clip rendering to the frame
                RenderSystem.m_69488_(scissorX, scissorY, scissorWidth, scissorHeight);
                
                // Offset the entity vertically by half its scaled height
                float entityHeight = livingEntity.m_20206_();
                // For example, an entity 0.6 tall at scale 10 gives an offset of 3 pixels, which
                // is added to the metadata offset when placing the model.
                int autoCenterYOffset = (int)(entityHeight * scaledButtonScale * 0.5f);
                
                poseStack.m_85836_();
                
                try {
                    // Fixed rotations: 45 degrees Y rotation, -10 degrees X tilt
                    float yRotation = 45.0f;
                    float xRotation = -10.0f;
                    
                    // Render using the standard Minecraft approach with calculated vertical offset
                    try {
                        InventoryScreen.m_98850_(
                            centerX,
                            centerY + autoCenterYOffset + scaledButtonYOffset,
                            scaledButtonScale,
                            yRotation,
                            xRotation,
                            livingEntity
                        );
                    } catch (Exception ignored) {}
                    
                    // Darken the icon with a black overlay that grows as the icon fades
                    float fadeStrength = 1.0f - currentOpacity;
                    // At full opacity the overlay alpha is 0. At opacity 0.3 it is (int)(0.7 *
                    // 200) = 140, so the preview darkens as the row fades.
                    int overlayAlpha = (int)(fadeStrength * 200.0f);
                    // The alpha goes into the top byte of the ARGB color, with RGB left at zero.
                    int overlayColor = (overlayAlpha << 24) | 0x000000; // Black with calculated alpha
                    
                    // Set up proper blending mode for transparency
                    RenderSystem.m_69478_();
                    RenderSystem.m_69453_();
                    RenderSystem.m_69472_();
                    
                    // Draw the overlay rect
                    GuiComponent.m_93172_(poseStack, x, y, x + size, y + size, overlayColor);
                    
                    // Reset render state
                    RenderSystem.m_69493_();
                    RenderSystem.m_69461_();
                    
                    // Reset shader color to our current fade value
                    RenderSystem.m_157429_(1.0f, 1.0f, 1.0f, currentOpacity);
                    
                    RenderSystem.m_69471_();
                    // The entity is discarded once drawn, so each call starts from a fresh one.
                    livingEntity.m_146870_();

                } finally {
                    poseStack.m_85849_();
                }
            }
        } catch (Exception e) {}
    }
    
}
