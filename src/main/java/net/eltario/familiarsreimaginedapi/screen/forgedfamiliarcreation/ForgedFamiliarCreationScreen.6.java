package net.eltario.familiarsreimaginedapi.screen.forgedfamiliarcreation;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.ForgedSoundLibrary;
import net.eltario.familiarsreimaginedapi.screen.familiarsmenu.helpers.FamiliarsMenuRenderMethods;

/**
 * Client screen for authoring forged familiars. Buttons read and write the screen's current*
 * fields directly, and most of them refuse clicks while the entity dropdown is open so that clicks
 * land on the dropdown instead.
 */
public class ForgedFamiliarCreationScreen extends Screen {
	private ResourceLocation selectedForgedFamiliar = null;
	
	private boolean isEntityDropdownOpen = false; // Entity selection dropdown like we threw down in familiars menu
	private EntityType<?> selectedEntityType = null; // which entity mob selected?

	private Button rarityButton;
	private FamiliarRarity selectedRarity = FamiliarRarity.COMMON;

	private Button syncModeButton;
	private Button nameTagButton;
    private Button renderToggleButton;
	private final FamiliarsMenuRenderMethods FamiliarsMenuRenderMethods_2;
	private boolean isSoundDropdownOpen = false;
	private List<ForgedSoundLibrary.SoundEntry> dropdownSoundList = new ArrayList<>();
	private int soundDropdownScrollOffset = 0;
	private String soundSearchText = "";

	private boolean isAttackGoalDropdownOpen = false;
	private boolean isPickablePreviewOpen = false;
	private float currentScale = 0.7f;

	private boolean currentUsePositionSync = true;
	private boolean currentShowNameTag = true;
	private ResourceLocation currentAmbientSoundId = null;
	private boolean currentIsPickable = false;

	private Button createSoundButton(int x, int y, String tooltip, int buttonSize) {
		Button button = new Button(x, y, buttonSize, buttonSize, TextComponent.f_131282_, b -> toggleSoundDropdown()) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				// In position-sync mode the sound button is always enabled. Otherwise it is
				// enabled only when the familiar is pickable and its scaled height is small enough
				// to be picked.
				if (currentUsePositionSync) {
					f_93623_ = true;
				} else {
					// Falls back to the entity type stored in the selected forged familiar's
					// metadata when no entity was picked on this screen. populateSoundDropdownList
					// resolves it the same way.
					EntityType<?> entityType = selectedEntityType;
					if (entityType == null && selectedForgedFamiliar != null) {
						ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
						if (meta != null) {
							entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
						}
					}
					
					boolean pickableAllowed = false;
					if (entityType != null) {
						float entityHeight = entityType.m_20680_().f_20378_;
						// Scaled height must be at most 0.5. For example, a 0.7-tall entity at
						// scale 0.7 gives 0.49, which is allowed, while a 1.0-tall entity gives
						// 0.7, which is not.
						pickableAllowed = (entityHeight * currentScale) <= 0.5f;
					}
					f_93623_ = (pickableAllowed && currentIsPickable);
				}
				
				// The hover highlight is suppressed while either dropdown is open, so the button
				// does not look clickable underneath an overlay.
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
				net.minecraft.resources.ResourceLocation texture;
				// Texture priority is disabled first, then no ambient sound chosen (off), then a
				// sound chosen (on).
				if (!f_93623_) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/sound_disabled.png");
				} else if (currentAmbientSoundId == null) {
					String tex = hovered ? "sound_button_off_hovered.png" : "sound_off.png";
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				} else {
					String tex = hovered ? "sound_button_hovered.png" : "sound_on.png";
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				}
				
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				return super.m_6375_(mouseX, mouseY, button);
			}
			@Override
			public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
				soundManager.m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(net.minecraft.sounds.SoundEvents.f_12490_, 1.0F));
			}
		};
		m_142416_(button);
		return button;
	}

	private Button createGridSizeButton(int x, int y, int size) {
		return new Button(x, y, size, size, net.minecraft.network.chat.TextComponent.f_131282_, button -> {
			ClientMenuSettings settings = ClientMenuSettings.getInstance();
			// Cycles DEFAULT (or empty) → MEDIUM → SMALL → DEFAULT, setting the grid to 3/4/5
			// squares per row with sizes 36/26/20. Any unknown preset string leaves the grid size
			// unchanged, but padding and offsets below are still reset.
			switch (settings.currentForgedGridPreset) {
				case "DEFAULT", "" -> {
					settings.setCurrentForgedGridPreset("MEDIUM");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 4;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 26;
				}
				case "MEDIUM" -> {
					settings.setCurrentForgedGridPreset("SMALL");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 5;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 20;
				}
				case "SMALL" -> {
					settings.setCurrentForgedGridPreset("DEFAULT");
					ForgedFamiliarScrollPanel.FORGED_SQUARES_PER_ROW = 3;
					ForgedFamiliarScrollPanel.FORGED_SQUARE_SIZE = 36;
				}
				default -> {
				}
			}
			ForgedFamiliarScrollPanel.FORGED_SQUARE_PADDING = 4;
			ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_X = 8;
			ForgedFamiliarScrollPanel.GRID_CENTER_OFFSET_Y = 0;
			
			// The list rebuild is queued on the client thread, so the static grid values above are
			// already in place when it runs.
			net.minecraft.client.Minecraft.m_91087_().m_6937_(() -> refreshForgedFamiliarList());
			button.m_7435_(net.minecraft.client.Minecraft.m_91087_().m_91106_());
		}) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				net.minecraft.resources.ResourceLocation texture = m_198029_() ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				// These labels and colours must stay in step with the preset cases above. Any
				// unrecognised preset displays as the 3× default.
				String displayText = switch (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().currentForgedGridPreset) {
					case "MEDIUM" -> "4×";
					case "SMALL" -> "5×";
					default -> "3×";
				};
				int textColor = switch (net.eltario.familiarsreimaginedapi.familiars.util.config.ClientMenuSettings.getInstance().currentForgedGridPreset) {
					case "MEDIUM" -> 0x55FFFF; // Aqua
					case "SMALL" -> 0xFF55FF; // Purple
					default -> 0xFFAA00; // Orange
				};
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, displayText, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, textColor);
			}
			@Override
			public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
				soundManager.m_120367_(net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(net.minecraft.sounds.SoundEvents.f_12490_, 1.0F));
			}
		};
	}

	/**
	 * Does nothing until either an entity type or a forged familiar is selected, because the list
	 * is built from one of them.
	 */
	private void toggleSoundDropdown() {
		if (selectedEntityType == null && selectedForgedFamiliar == null) {
			return;
		}
		
		isSoundDropdownOpen = !isSoundDropdownOpen;
		
		// Rebuilds the list and resets search and scroll only when opening, so every open starts
		// from a fresh, unfiltered top.
		if (isSoundDropdownOpen) {
			populateSoundDropdownList();
			soundSearchText = "";
			soundDropdownScrollOffset = 0;
		}
	}

	/**
	 * Order in the list is the suggested ambient sound first, then that mob's own sounds, then
	 * every other entity sound. Duplicates are skipped at each stage.
	 */
	private void populateSoundDropdownList() {
		dropdownSoundList.clear();
		
		// If selectedEntityType is null but we have a forged familiar id, resolve the entity type from metadata
		EntityType<?> entityType = selectedEntityType;
		if (entityType == null && selectedForgedFamiliar != null) {
			ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(selectedForgedFamiliar);
			if (meta != null) {
				entityType = ForgeRegistries.ENTITIES.getValue(meta.getEntityTypeId());
			}
		}
		
		if (entityType != null) {
			ForgedSoundLibrary.SoundSuggestion suggestion = ForgedSoundLibrary.suggestSoundsFor(entityType);
			if (suggestion.ambient != null) {
				dropdownSoundList.add(suggestion.ambient);
			}
			
			net.minecraft.resources.ResourceLocation typeId = ForgeRegistries.ENTITIES.getKey(entityType);
			if (typeId != null) {
				String namespace = typeId.m_135827_();
				String mobName = typeId.m_135815_();
				String mobKey = namespace + "." + mobName;
				
				List<ForgedSoundLibrary.SoundEntry> mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				// Second lookup: drops everything up to the first underscore. For example,
				// "zombie_horse" becomes "horse", so the key "minecraft.horse" is tried.
				if (mobSounds.isEmpty() && mobName.contains("_")) {
					int firstUnderscore = mobName.indexOf('_');
					String baseName = mobName.substring(firstUnderscore + 1);
					mobKey = namespace + "." + baseName;
					mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				}
				
				// Third lookup, vanilla mobs only: keys of the form "entity.<name>", for example
				// "entity.zombie_horse" with the full name.
				if (mobSounds.isEmpty() && "minecraft".equals(namespace)) {
					mobKey = "entity." + mobName;
					mobSounds = ForgedSoundLibrary.getEntitySoundsFor(mobKey);
				}
				
				for (ForgedSoundLibrary.SoundEntry entry : mobSounds) {
					// Skips the mob sound whose id matches the suggested ambient, since that sound
					// was already added first.
					if (suggestion.ambient == null || !entry.id.equals(suggestion.ambient.id)) {
						dropdownSoundList.add(entry);
					}
				}
			}
		}
		
		List<ForgedSoundLibrary.SoundEntry> allSounds = ForgedSoundLibrary.getAllEntitySounds();
		for (ForgedSoundLibrary.SoundEntry entry : allSounds) {
			// Deduplicates with contains, which relies on SoundEntry equality. It runs a linear
			// scan per entry, so the cost grows quadratically with library size.
			if (!dropdownSoundList.contains(entry)) {
				dropdownSoundList.add(entry);
			}
		}
	}

	private void createRarityButton(int centerX, int centerY) {
		int buttonSize = 16;
		rarityButton = new Button(
			centerX - 81, centerY + 99,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("C"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen;
				String tex = hovered ? "xp_button_hovered.png" : "xp_button.png";
				net.minecraft.resources.ResourceLocation texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/" + tex);
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				String rarityLetter = getRarityLetter(selectedRarity);
				int rarityColor = getRarityColor(selectedRarity);
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, rarityLetter, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, rarityColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				// Custom click handling: left click cycles rarity one way and right click the
				// other, via cycleRarity(button == 0). The label shows the current rarity's letter
				// and colour.
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						cycleRarity(button == 0);
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			// Accepts both the left (0) and right (1) mouse buttons so rarity can cycle in both
			// directions.
			protected boolean m_7972_(int button) {
				return button == 0 || button == 1;
			}
		};
		m_142416_(rarityButton);
	}

	private void createModeToggleButton(int centerX, int centerY) {
		int buttonSize = 16;
		int syncButtonX = centerX - 65;
		int syncButtonY = centerY + 99;
		
		syncModeButton = new Button(
			syncButtonX, syncButtonY,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("S"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isPickablePreviewOpen;
				net.minecraft.resources.ResourceLocation texture = hovered ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				String modeLetter = currentUsePositionSync ? "S" : "D";
				int modeColor = currentUsePositionSync ? 0x00FFFF : 0xFF6600;
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, modeLetter, f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, modeColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						// Switching into sync mode also turns the name tag off. Switching out of
						// it leaves the name tag flag as it is.
						currentUsePositionSync = !currentUsePositionSync;
						if (currentUsePositionSync) {
							currentShowNameTag = false;
						}
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			// Only the left mouse button toggles the mode.
			protected boolean m_7972_(int button) {
				return button == 0;
			}
		};
		m_142416_(syncModeButton);
	}

	private void createNameTagButton(int centerX, int centerY) {
		int buttonSize = 16;
		int nameTagButtonX = centerX + 66;
		int nameTagButtonY = centerY - 114;
		nameTagButton = new Button(
			nameTagButtonX, nameTagButtonY,
			buttonSize, buttonSize,
			new net.minecraft.network.chat.TextComponent("T"),
			button -> {}
		) {
			@Override
			public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
				// The name tag button is usable only outside sync mode. It is re-evaluated every
				// frame, so it follows the mode button without explicit wiring.
				f_93623_ = !currentUsePositionSync;
				boolean hovered = m_198029_() && !isEntityDropdownOpen && !isSoundDropdownOpen && !isAttackGoalDropdownOpen && !isPickablePreviewOpen;
				net.minecraft.resources.ResourceLocation texture;
				if (!f_93623_) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_off.png");
				} else if (hovered) {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png");
				} else {
					texture = new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
				}
				com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
				com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
				m_93133_(poseStack, f_93620_, f_93621_, 0, 0, f_93618_, f_93619_, f_93618_, f_93619_);
				// Cyan means enabled and showing; red covers both hidden and disabled.
				int textColor = (f_93623_ && currentShowNameTag) ? 0x00FFFF : 0xFF0000;
				m_93208_(poseStack, net.minecraft.client.Minecraft.m_91087_().f_91062_, "T", f_93620_ + f_93618_ / 2, f_93621_ + (f_93619_ - 8) / 2, textColor);
			}
			@Override
			public boolean m_6375_(double mouseX, double mouseY, int button) {
				if (isEntityDropdownOpen) {
					return false;
				}
				if (this.f_93623_ && this.f_93624_ && this.m_7972_(button)) {
					boolean clicked = this.m_93680_(mouseX, mouseY);
					if (clicked) {
						currentShowNameTag = !currentShowNameTag;
						this.m_7435_(Minecraft.m_91087_().m_91106_());
						return true;
					}
				}
				return false;
			}
			protected boolean m_7972_(int button) {
				return button == 0;
			}
		};
		m_142416_(nameTagButton);
	}

    private void createRenderToggleButton(int centerX, int centerY) {
        int x = centerX - 97;
        int y = centerY - 114;

        renderToggleButton = new Button(x, y, 15, 15, TextComponent.f_131282_, button -> {
            ClientMenuSettings settings = ClientMenuSettings.getInstance();
            // The setting is flipped first. The render methods then receive the negation of the
            // new value, which is true exactly when the new setting is off.
            settings.setUseGeckoLibRender(!settings.useGeckoLibRender); // toggle current state
            FamiliarsMenuRenderMethods_2.updateFamiliarRenderMode(!settings.useGeckoLibRender); // set opposite
        }) {
            @Override
            public void m_6303_(PoseStack poseStack, int mouseX, int mouseY, float partialTicks) {
                net.minecraft.resources.ResourceLocation texture = m_198029_() ? new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button_hovered.png") : new net.minecraft.resources.ResourceLocation("familiarsreimaginedapi", "textures/gui/xp_button.png");
                com.mojang.blaze3d.systems.RenderSystem.m_157427_(net.minecraft.client.renderer.GameRenderer::m_172817_);
                com.mojang.blaze3d.systems.RenderSystem.m_157456_(0, texture);
                // The drawn size is fixed at 16×16 even though the button is 15×15, so the texture
                // overhangs the click area by one pixel.
                m_93133_(poseStack, f_93620_, f_93621_, 0, 0, 16, 16, 16, 16);
				String letter = ClientMenuSettings.getInstance().useGeckoLibRender ? "A" : "F";
                int textColor = ClientMenuSettings.getInstance().useGeckoLibRender ? 0xFFAA00 : 0x55FF55;
                m_93208_(poseStack, Minecraft.m_91087_().f_91062_, letter, f_93620_ + 8, f_93621_ + 4, textColor);
            }
            @Override
            public void m_7435_(net.minecraft.client.sounds.SoundManager soundManager) {
                soundManager.m_120367_(
                    net.minecraft.client.resources.sounds.SimpleSoundInstance.m_119752_(
                        net.minecraft.sounds.SoundEvents.f_12490_, 1.0F
                    )
                );
            }
        };
        this.m_142416_(renderToggleButton);
    }

}
