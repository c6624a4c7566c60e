/*
 * Saves each player's familiar state to a per-player NBT file and restores it, sending the
 * restored values to the client; server-wide familiar customizations are saved to TOML on a
 * debounced schedule. The state covers unlocks, ability slots, quest progress and completions,
 * cooldowns, equipped and quick-swap familiars, effect states, the sound setting, and data from
 * registered handlers. savePlayerData gathers this state from the managers into one compound and
 * writes it to disk. loadPlayerData reads the file and passes each section to a matching
 * deserializer. Both hold one shared lock. Customization saves are tracked per level in two
 * concurrent maps and run from a tick task that reschedules itself until requests stop arriving.
 */
package net.eltario.familiarsreimaginedapi.familiars.data;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.server.ServerLifecycleHooks;
import net.eltario.factory.MobEffectFactory;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarDataHandlerRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.config.GlobalConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.config.TomlConfigHandler;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestActionManager;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestProgressTracker;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.quickswap.QuickSwapManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.forged.SyncAllForgedFamiliarsPacket;
import net.eltario.familiarsreimaginedapi.network.server.general.ServerFamiliarConfig;
import net.eltario.familiarsreimaginedapi.network.server.sync.CooldownSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuestProgressSyncPacket;
import net.eltario.familiarsreimaginedapi.network.server.sync.QuickSwapSlotSyncPacket;

public class FamiliarSaveLoadHandler {
	
	/**
	 * Holds the wall-clock time of the latest deferred save request for each level.
	 * processPendingSave measures the debounce window from this value, so each new request pushes
	 * the save further back.
	 */
	private static final Map<ServerLevel, Long> pendingSaveTimestamps = new ConcurrentHashMap<>();
	/**
	 * Set for a level while a processPendingSave task is queued for it. This means repeated
	 * requests only refresh the timestamp and never queue a second task.
	 */
	private static final Map<ServerLevel, Boolean> hasPendingSave = new ConcurrentHashMap<>();
	private static final long SAVE_DEBOUNCE_MS = 2000;
	
	/**
	 * Does nothing when no file exists or the file can't be read, because readPlayerDataFile
	 * returns null in both cases. The player's in-memory state then stays as it was.
	 */
	public static void loadPlayerData(ServerPlayer player) {
		if (player == null || player.f_19853_.m_5776_()) {
			return;
		}
		
		UUID playerId = player.m_142081_();
		
		synchronized (SAVE_LOCK) {
			CompoundTag playerData = readPlayerDataFile(player.m_183503_(), playerId);
			
			if (playerData != null) {
				// Creates the player's registry map before deserializing, so the section loaders
				// have a map to add familiars to.
				if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
					FamiliarRegistryAPI.getPlayerRegistry().put(playerId, new HashMap<>());
				}
				
				deserializePlayerData(player, playerData);
			}
		}
	}
	
	/**
	 * One lock covers every read and write of player data files. Saves and loads for different
	 * players are therefore serialized as well.
	 */
	private static final Object SAVE_LOCK = new Object();
	
	/**
	 * Exposes the lock so other code can hold it while it touches player data, keeping that work
	 * from interleaving with a save or load.
	 */
	public static Object getSaveLock() {
		return SAVE_LOCK;
	}
	
	public static void savePlayerData(ServerPlayer player) {
		if (player == null || player.f_19853_.m_5776_()) {
			return;
		}
		
		UUID playerId = player.m_142081_();
		
		// Serializing and writing happen under the same lock, so a concurrent load never sees a
		// file that is half written.
		synchronized (SAVE_LOCK) {
			CompoundTag playerData = serializePlayerData(player);
			writePlayerDataFile(player.m_183503_(), playerId, playerData);
		}
	}
	
	/**
	 * Builds one compound with fixed keys: UnlockedFamiliars, AbilitySlots, Quests,
	 * CompletedQuests, Cooldowns, QuickSwapFamiliars, EffectStates and SoundEnabled, plus
	 * EquippedFamiliar when one is set. deserializePlayerData reads these keys back, so renaming
	 * one here orphans existing save files.
	 */
	private static CompoundTag serializePlayerData(ServerPlayer player) {
		if (player.f_19853_.m_5776_()) {
			throw new IllegalStateException("Attempted to serialize player data on client side");
		}
		
		UUID playerId = player.m_142081_();
		CompoundTag playerTag = new CompoundTag();
		
		playerTag.m_128365_("UnlockedFamiliars", serializeUnlockedFamiliarsForPlayer(playerId));
		playerTag.m_128365_("AbilitySlots", serializeAbilitySlotsForPlayer(playerId));
		
		// This helper writes its "Quests" entry straight into playerTag instead of returning a tag
		// like the other sections do.
		serializeQuestProgressForPlayer(player, playerTag);
		
		playerTag.m_128365_("CompletedQuests", serializeCompletedQuestsForPlayer(playerId));
		playerTag.m_128365_("Cooldowns", serializeCooldownsForPlayer(playerId));
		
		// The quest world data manager adds its own entries to the same tag. loadFromPlayerSave
		// reads them back from the whole compound.
		QuestWorldDataManager.getInstance().addToPlayerSave(playerId, playerTag);
		
		ResourceLocation equippedFamiliar = FamiliarEventHandler.getEquippedFamiliar(playerId);
		if (equippedFamiliar != null) {
			playerTag.m_128359_("EquippedFamiliar", equippedFamiliar.toString());
		}
		
		playerTag.m_128365_("QuickSwapFamiliars", serializeQuickSwapFamiliarsForPlayer(playerId));
		playerTag.m_128365_("EffectStates", MobEffectFactory.serializeEffectStatesForPlayer(playerId));
		playerTag.m_128379_("SoundEnabled", ServerFamiliarConfig.areSoundsEnabled(playerId));
		// Registered data handlers run last and write into the same compound, so they can add
		// their own keys next to the built-in ones.
		FamiliarDataHandlerRegistry.saveAllData(player, playerTag);
		
		return playerTag;
	}
	
	/**
	 * Only familiars marked unlocked are written, as a list of id strings. If the player has no
	 * registry map, the tag comes back without a "Familiars" key, and loading then finds an empty
	 * list.
	 */
	private static CompoundTag serializeUnlockedFamiliarsForPlayer(UUID playerId) {
		CompoundTag familiarsTag = new CompoundTag();
		Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> familiarDataMap =
			FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
		
		if (familiarDataMap != null) {
			ListTag familiarList = new ListTag();
			
			familiarDataMap.forEach((familiarId, data) -> {
				if (data.isUnlocked()) {
					familiarList.add(StringTag.m_129297_(familiarId.toString()));
				}
			});
			
			familiarsTag.m_128365_("Familiars", familiarList);
		}
		
		return familiarsTag;
	}
	
	/**
	 * Each familiar id becomes a key whose value is a list of "true"/"false" strings, one per slot
	 * in order. For example, slots [true, false, true] are stored as ["true", "false", "true"].
	 */
	private static CompoundTag serializeAbilitySlotsForPlayer(UUID playerId) {
		CompoundTag familiarTag = new CompoundTag();
		Map<ResourceLocation, boolean[]> familiarSlots =
			AbilitySlotUnlockManager.getInstance().getUnlockedSlotsForPlayer(playerId);
		
		if (familiarSlots != null) {
			
			familiarSlots.forEach((familiarId, slots) -> {
				ListTag slotList = new ListTag();
				for (boolean slot : slots) {
					slotList.add(StringTag.m_129297_(Boolean.toString(slot)));
				}
				familiarTag.m_128365_(familiarId.toString(), slotList);
			});
		}
		
		return familiarTag;
	}
	
	/**
	 * Cooldown values are stored as given, keyed by ability id. On load they are treated as expiry
	 * ticks and compared with the level time.
	 */
	private static CompoundTag serializeCooldownsForPlayer(UUID playerId) {
		CompoundTag cooldownsTag = new CompoundTag();
		Map<String, Long> cooldowns = AbilityActionManager.getInstance().getAbilityCooldowns(playerId);
		
		if (cooldowns != null) {
			for (Map.Entry<String, Long> entry : cooldowns.entrySet()) {
				cooldownsTag.m_128356_(entry.getKey(), entry.getValue());
			}
		}
		
		return cooldownsTag;
	}
	
	/**
	 * Writes a nested compound, familiar id to quest id to integer progress. For example, familiar
	 * a:b with quest q at 3 becomes Quests.{"a:b": {q: 3}}.
	 */
	private static void serializeQuestProgressForPlayer(Player player, CompoundTag playerTag) {
		UUID playerId = player.m_142081_();
		Map<ResourceLocation, Map<String, Integer>> playerQuests =
			QuestProgressTracker.getQuestProgressForPlayerSave(playerId);
		CompoundTag questsTag = new CompoundTag();
		
		for (Map.Entry<ResourceLocation, Map<String, Integer>> familiarEntry : playerQuests.entrySet()) {
			ResourceLocation familiarId = familiarEntry.getKey();
			Map<String, Integer> questProgressMap = familiarEntry.getValue();
			CompoundTag familiarTag = new CompoundTag();
			
			for (Map.Entry<String, Integer> questEntry : questProgressMap.entrySet()) {
				String questId = questEntry.getKey();
				int progress = questEntry.getValue();
				familiarTag.m_128405_(questId, progress);
			}
			
			questsTag.m_128365_(familiarId.toString(), familiarTag);
		}
		
		playerTag.m_128365_("Quests", questsTag);
	}
	
	/**
	 * Writes three sections. GlobalCompletions holds quest id to true for each quest whose player
	 * set includes this player. SlotCompletions holds quest id to a "Familiars" list of familiar
	 * ids. StandaloneCompletions holds quest id to a list of namespace strings.
	 */
	private static CompoundTag serializeCompletedQuestsForPlayer(UUID playerId) {
		CompoundTag completedTag = new CompoundTag();
		
		CompoundTag globalCompletions = new CompoundTag();
		// The completion maps span all players, so entries are filtered down to this player's
		// UUID.
		QuestActionManager.getInstance().getFamiliarSlotCompletionStatus().forEach((questId, players) -> {
			if (players.contains(playerId)) {
				globalCompletions.m_128379_(questId, true);
			}
		});
		completedTag.m_128365_("GlobalCompletions", globalCompletions);
		
		CompoundTag slotCompletions = new CompoundTag();
		QuestActionManager.getInstance().getAbilitySlotCompletionStatus().forEach((questId, playerMap) -> {
			if (playerMap.containsKey(playerId)) {
				CompoundTag questTag = new CompoundTag();
				Set<ResourceLocation> completedFamiliars = playerMap.get(playerId);
				ListTag familiarsList = new ListTag();
				completedFamiliars.forEach(familiar -> familiarsList.add(StringTag.m_129297_(familiar.toString())));
				questTag.m_128365_("Familiars", familiarsList);
				slotCompletions.m_128365_(questId, questTag);
			}
		});
		completedTag.m_128365_("SlotCompletions", slotCompletions);
		
		CompoundTag standaloneCompletions = new CompoundTag();
		QuestActionManager.getInstance().getStandaloneQuestCompletions(playerId).forEach((questId, namespaces) -> {
			ListTag namespacesList = new ListTag();
			namespaces.forEach(namespace -> namespacesList.add(StringTag.m_129297_(namespace.toString())));
			standaloneCompletions.m_128365_(questId, namespacesList);
		});
		completedTag.m_128365_("StandaloneCompletions", standaloneCompletions);
		
		return completedTag;
	}
	
	/**
	 * Keeps each slot's position: an empty slot is written as an empty string. For example, [a:x,
	 * null, a:y] becomes ["a:x", "", "a:y"], so loading can restore each entry to the same index.
	 */
	private static CompoundTag serializeQuickSwapFamiliarsForPlayer(UUID playerId) {
		CompoundTag quickSwapTag = new CompoundTag();
		ListTag quickSwapList = new ListTag();
		
		List<ResourceLocation> quickSwapFamiliars =
			QuickSwapManager.getInstance().getAllQuickSwapFamiliars(playerId);
		
		int nonNullCount = 0;
		for (ResourceLocation familiarId : quickSwapFamiliars) {
			if (familiarId == null) {
				quickSwapList.add(StringTag.m_129297_(""));
			} else {
				quickSwapList.add(StringTag.m_129297_(familiarId.toString()));
				nonNullCount++;
			}
		}
		
		quickSwapTag.m_128365_("Slots", quickSwapList);
		return quickSwapTag;
	}
	
	/**
	 * Each section is loaded only when its key is present, so older or partial files skip the
	 * missing parts. The quest world data load and its client sync run whatever keys are present.
	 */
	private static void deserializePlayerData(ServerPlayer player, CompoundTag playerData) {
		if (player.f_19853_.m_5776_()) {
			return;
		}
		
		UUID playerId = player.m_142081_();
		
		if (playerData.m_128441_("UnlockedFamiliars")) {
			deserializeUnlockedFamiliarsForPlayer(playerId, playerData.m_128469_("UnlockedFamiliars"));
		}
		
		if (playerData.m_128441_("AbilitySlots")) {
			deserializeAbilitySlotsForPlayer(playerId, playerData.m_128469_("AbilitySlots"));
		}
		
		if (playerData.m_128441_("Quests")) {
			deserializeQuestProgressForPlayer(player, playerData.m_128469_("Quests"));
		}
		
		if (playerData.m_128441_("CompletedQuests")) {
			deserializeCompletedQuestsForPlayer(playerId, playerData.m_128469_("CompletedQuests"));
		}
		
		if (playerData.m_128441_("Cooldowns")) {
			deserializeCooldownsForPlayer(playerId, playerData.m_128469_("Cooldowns"));
		}
		
		// The world data is loaded before it is synced, so the client receives the values just
		// restored.
		QuestWorldDataManager.getInstance().loadFromPlayerSave(playerId, playerData);
		QuestWorldDataManager.getInstance().syncAllDataToClient(player);
		
		// The stored string goes straight into the equipped map, without checking that the
		// familiar is still registered.
		if (playerData.m_128441_("EquippedFamiliar")) {
			String equippedFamiliarStr = playerData.m_128461_("EquippedFamiliar");
			ResourceLocation equippedFamiliar = new ResourceLocation(equippedFamiliarStr);
			FamiliarEventHandler.equippedFamiliarMap.put(player.m_142081_(), equippedFamiliar);
		}
		
		if (playerData.m_128441_("QuickSwapFamiliars")) {
			deserializeQuickSwapFamiliarsForPlayer(playerId, playerData.m_128469_("QuickSwapFamiliars"));
		}
		
		if (playerData.m_128441_("EffectStates")) {
			MobEffectFactory.deserializeEffectStatesForPlayer(player, playerData.m_128469_("EffectStates"));
		}
		
		if (playerData.m_128441_("SoundEnabled")) {
			boolean soundEnabled = playerData.m_128471_("SoundEnabled");
			ServerFamiliarConfig.setSoundsEnabled(playerId, soundEnabled);
		}
		
		// Registered handlers load last, matching their place at the end of serialization.
		FamiliarDataHandlerRegistry.loadAllData(player, playerData);
	}
	
	/**
	 * Ids with no global familiar data are skipped without notice. For a known id the player gets
	 * a copy of the global data, including the disabled flag, if they lack one, and the familiar
	 * is then unlocked.
	 */
	private static void deserializeUnlockedFamiliarsForPlayer(UUID playerId, CompoundTag familiarsTag) {
		ListTag familiarList = familiarsTag.m_128437_("Familiars", 8);
		
		Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerRegistry =
			FamiliarRegistryAPI.getPlayerRegistry().computeIfAbsent(playerId, k -> new HashMap<>());
		
		familiarList.forEach(tag -> {
			ResourceLocation familiarId = new ResourceLocation(tag.m_7916_());
			FamiliarRegistryAPI.FamiliarData globalData = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId);
			
			if (globalData != null) {
				// An existing per-player entry is kept as it is, so only the unlock step runs for
				// it.
				if (!playerRegistry.containsKey(familiarId)) {
					FamiliarRegistryAPI.FamiliarData playerData = new FamiliarRegistryAPI.FamiliarData(
						globalData.entityType,
						globalData.displayName,
						globalData.getRarity(),
						globalData.scale,
						globalData.getYOffset(),
						globalData.getPackName(),
						globalData.getMenuSkins(),
						globalData.getDescription()
					);
					playerData.setDisabled(globalData.isDisabled());
					playerRegistry.put(familiarId, playerData);
				}
				FamiliarRegistryAPI.unlockFamiliar(playerId, familiarId);
			}
		});
	}
	
	/**
	 * Rebuilds each familiar's slot array from its string list. Any entry other than "true" (case
	 * aside) becomes false, and the array length follows the saved list.
	 */
	private static void deserializeAbilitySlotsForPlayer(UUID playerId, CompoundTag familiarTag) {
		familiarTag.m_128431_().forEach(familiarId -> {
			ListTag slotList = familiarTag.m_128437_(familiarId, 8);
			boolean[] slots = new boolean[slotList.size()];
			for (int i = 0; i < slotList.size(); i++) {
				slots[i] = Boolean.parseBoolean(slotList.m_128778_(i));
			}
			AbilitySlotUnlockManager.getInstance().setSlotsForFamiliar(playerId, new ResourceLocation(familiarId), slots);
		});
		
		// The unlocks are synced once, after all familiars are set. If the player can't be found,
		// the sync is skipped without a log.
		ServerPlayer player = ServerLifecycleHooks.getCurrentServer()
			.m_6846_().m_11259_(playerId);
		
		if (player != null) {
			AbilitySlotUnlockManager.getInstance().syncAbilitySlotUnlocks(player);
		}
	}
	
	/**
	 * Runs only when the player is online. Otherwise no cooldowns are set and the saved ones are
	 * dropped for this load.
	 */
	private static void deserializeCooldownsForPlayer(UUID playerId, CompoundTag cooldownsTag) {
		Map<String, Long> cooldowns = new HashMap<>();
		ServerPlayer player = ServerLifecycleHooks.getCurrentServer()
			.m_6846_().m_11259_(playerId);
		
		if (player != null) {
			for (String abilityId : cooldownsTag.m_128431_()) {
				long cooldownExpiresAt = cooldownsTag.m_128454_(abilityId);
				long currentTick = player.f_19853_.m_46467_();
				
				// Expired cooldowns are discarded. For example, an expiry of 12000 with
				// currentTick at 11800 is kept and sends 200 remaining ticks to the client, while
				// an expiry of 11000 is dropped.
				if (cooldownExpiresAt > currentTick) {
					cooldowns.put(abilityId, cooldownExpiresAt);
					
					ModNetworking.INSTANCE.sendTo(
						new CooldownSyncPacket(abilityId, (int)(cooldownExpiresAt - currentTick), playerId),
						player.f_8906_.m_6198_(),
						NetworkDirection.PLAY_TO_CLIENT
					);
				}
			}
			
			// Replaces the player's whole cooldown map with only the entries still active, rather
			// than merging them.
			AbilityActionManager.getInstance().setAbilityCooldowns(playerId, cooldowns);
		}
	}
	
	/**
	 * Restores each progress value through the tracker and collects them into one sync packet. No
	 * packet is sent if nothing was loaded or the player is not a ServerPlayer.
	 */
	private static void deserializeQuestProgressForPlayer(Player player, CompoundTag questsTag) {
		UUID playerId = player.m_142081_();
		List<QuestProgressSyncPacket.QuestUpdate> updates = new ArrayList<>();
		
		for (String familiarKey : questsTag.m_128431_()) {
			ResourceLocation familiarId = new ResourceLocation(familiarKey);
			CompoundTag familiarTag = questsTag.m_128469_(familiarKey);
			
			for (String questId : familiarTag.m_128431_()) {
				int progress = familiarTag.m_128451_(questId);
				
				QuestProgressTracker.updateProgress(playerId, familiarId, questId, progress);
				
				updates.add(new QuestProgressSyncPacket.QuestUpdate(familiarId, questId, progress));
			}
		}
		
		if (!updates.isEmpty() && player instanceof ServerPlayer serverPlayer) {
			ModNetworking.INSTANCE.sendTo(
				new QuestProgressSyncPacket(playerId, updates),
				serverPlayer.f_8906_.m_6198_(),
				NetworkDirection.PLAY_TO_CLIENT
			);
		}
	}
	
	/**
	 * Each section maps back to markQuestAsCompleted. Global entries pass null as the third
	 * argument, slot entries pass the familiar id, and standalone entries pass the saved namespace
	 * string as a ResourceLocation.
	 */
	private static void deserializeCompletedQuestsForPlayer(UUID playerId, CompoundTag completedTag) {
		int globalCount = 0;
		int slotCount = 0;
		int standaloneCount = 0;
		
		if (completedTag.m_128441_("GlobalCompletions")) {
			CompoundTag globalCompletions = completedTag.m_128469_("GlobalCompletions");
			for (String questId : globalCompletions.m_128431_()) {
				// A global entry stored as false is ignored, so only quests recorded as completed
				// are marked.
				if (globalCompletions.m_128471_(questId)) {
					QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, null);
					globalCount++;
				}
			}
		}
		
		if (completedTag.m_128441_("SlotCompletions")) {
			CompoundTag slotCompletions = completedTag.m_128469_("SlotCompletions");
			for (String questId : slotCompletions.m_128431_()) {
				CompoundTag questTag = slotCompletions.m_128469_(questId);
				if (questTag.m_128441_("Familiars")) {
					ListTag familiarsList = questTag.m_128437_("Familiars", 8);
					familiarsList.forEach(tag -> {
						ResourceLocation familiarId = new ResourceLocation(tag.m_7916_());
						QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, familiarId);
					});
					slotCount += familiarsList.size();
				}
			}
		}
		
		if (completedTag.m_128441_("StandaloneCompletions")) {
			CompoundTag standaloneCompletions = completedTag.m_128469_("StandaloneCompletions");
			for (String questId : standaloneCompletions.m_128431_()) {
				ListTag namespacesList = standaloneCompletions.m_128437_(questId, 8);
				for (int i = 0; i < namespacesList.size(); i++) {
					ResourceLocation namespace = new ResourceLocation(namespacesList.m_128778_(i));
					QuestActionManager.getInstance().markQuestAsCompleted(playerId, questId, namespace);
					standaloneCount++;
				}
			}
		}
	}
	
	/**
	 * Restores slots by index, so slot i in the file goes to slot i. Empty strings stay empty and
	 * are never parsed into a ResourceLocation.
	 */
	private static void deserializeQuickSwapFamiliarsForPlayer(UUID playerId, CompoundTag quickSwapTag) {
		ListTag listTag = quickSwapTag.m_128437_("Slots", 8);
		int loadedCount = 0;
		
		for (int i = 0; i < listTag.size(); i++) {
			String str = listTag.m_128778_(i);
			ResourceLocation familiarId = null;
			
			if (!str.isEmpty()) {
				familiarId = new ResourceLocation(str);
				boolean existsInGlobalRegistry = FamiliarRegistryAPI.getGlobalFamiliarData(familiarId) != null;
				boolean existsInForgedRegistry = ForgedFamiliarRegistry.isForgedFamiliar(familiarId);
				// Familiars no longer registered anywhere leave the slot empty
				if (!existsInGlobalRegistry && !existsInForgedRegistry) {
					familiarId = null;
				} else {
					loadedCount++;
				}
			}
			
			// The false argument is the same for every slot set here. The whole list is then sent
			// to the client in one packet after the loop.
			QuickSwapManager.getInstance().setQuickSwapFamiliar(playerId, i, familiarId, false);
		}
		
		ServerPlayer player = ServerLifecycleHooks.getCurrentServer()
			.m_6846_().m_11259_(playerId);

		// If the player is offline, the restored slots still stay on the server and only a warning
		// is logged.
		if (player != null) {
			List<ResourceLocation> quickSwapFamiliars =
				QuickSwapManager.getInstance().getAllQuickSwapFamiliars(playerId);

			ModNetworking.INSTANCE.sendTo(
				new QuickSwapSlotSyncPacket(playerId, quickSwapFamiliars),
				player.f_8906_.m_6198_(),
				NetworkDirection.PLAY_TO_CLIENT
			);
		} else {
			FamiliarsModLogger.logWarning("[FamiliarSaveLoadHandler] Failed to sync quickswap slots - player not found for UUID: " + playerId);
		}
	}
	
	/**
	 * Defaults to a deferred, non-full save.
	 */
	public static void saveServerFamiliarCustomizations(ServerLevel level) {
		saveServerFamiliarCustomizations(level, false);
	}
	
	public static void saveServerFamiliarCustomizations(ServerLevel level, boolean immediate) {
		saveServerFamiliarCustomizations(level, immediate, false);
	}
	
	/**
	 * An immediate save clears the level's pending state first, so any task still queued finds no
	 * timestamp and only clears its flag. A deferred save records the request time and queues a
	 * task only when none is pending.
	 */
	public static void saveServerFamiliarCustomizations(ServerLevel level, boolean immediate, boolean fullSave) {
		if (immediate) {
			pendingSaveTimestamps.remove(level);
			hasPendingSave.remove(level);
			executeTomlSave(level, fullSave);
		} else {
			long currentTime = System.currentTimeMillis();
			pendingSaveTimestamps.put(level, currentTime);
			
			if (!hasPendingSave.getOrDefault(level, false)) {
				hasPendingSave.put(level, true);
				level.m_142572_().m_6937_(new TickTask(40, () -> processPendingSave(level)));
			}
		}
	}
	
	/**
	 * Saves only after 2000 ms of wall-clock time have passed since the latest request, whenever
	 * the task happens to run. Deferred saves always run as non-full saves.
	 */
	private static void processPendingSave(ServerLevel level) {
		Long lastRequestTime = pendingSaveTimestamps.get(level);
		if (lastRequestTime == null) {
			hasPendingSave.remove(level);
			return;
		}
		
		long timeSinceRequest = System.currentTimeMillis() - lastRequestTime;
		if (timeSinceRequest >= SAVE_DEBOUNCE_MS) {
			pendingSaveTimestamps.remove(level);
			hasPendingSave.remove(level);
			executeTomlSave(level, false);
		} else {
			// Reschedule for the rest of the debounce window (50 ms per server tick)
			long remainingTicks = (SAVE_DEBOUNCE_MS - timeSinceRequest) / 50;
			level.m_142572_().m_6937_(new TickTask((int) Math.max(1, remainingTicks), () -> processPendingSave(level)));
		}
	}
	
	/**
	 * Customizations are written before forged familiars.
	 */
	private static void executeTomlSave(ServerLevel level, boolean fullSave) {
		TomlConfigHandler.saveCustomizationsToToml(level, fullSave);
		TomlConfigHandler.saveForgedFamiliarsToToml(level);
	}
	
	/**
	 * The order matters. Abilities are reset first, then forged familiars are loaded before the
	 * JSON defaults, the global configs and the customizations. The forged list is sent to
	 * clients only when it has entries. The method always returns true.
	 */
	public static boolean loadServerCustomizations(ServerLevel level) {
		AbilityActionManager.getInstance().resetFamiliarAbilities();
		TomlConfigHandler.loadForgedFamiliarsFromToml(level);
		JsonLoader.reloadServerDefaults();
		GlobalConfigHandler.loadGlobalConfigs();
		TomlConfigHandler.loadCustomizationsFromToml(level);
		
		// Read after every load step, so the packet carries the final set of valid forged
		// familiars.
		Map<ResourceLocation, ForgedFamiliarMetadata> forgedFamiliars = 
			ForgedFamiliarRegistry.getValidFamiliars();
		if (!forgedFamiliars.isEmpty()) {
			ModNetworking.sendToAllClients(
				new SyncAllForgedFamiliarsPacket(forgedFamiliars.values()));
		}
		
		return true;
	}
	
	/**
	 * A missing file and a failed read both return null, and a read error is logged rather than
	 * thrown.
	 */
	private static CompoundTag readPlayerDataFile(Level world, UUID playerId) {
		File playerDataFile = getPlayerDataFile(world, playerId);
		
		if (!playerDataFile.exists()) {
			return null;
		}
		
		try (FileInputStream fis = new FileInputStream(playerDataFile)) {
			return NbtIo.m_128939_(fis);
		} catch (IOException e) {
			FamiliarsModLogger.logError(
				"[FamiliarSaveLoadHandler] Failed to load player data for UUID: " + playerId + " from " + playerDataFile.getAbsolutePath(), e);
			return null;
		}
	}
	
	/**
	 * If the directory can't be created, the write is skipped after logging. The file is written
	 * in place over any earlier copy, and write errors are logged, not thrown.
	 */
	private static void writePlayerDataFile(Level world, UUID playerId, CompoundTag playerData) {
		File playerDataFile = getPlayerDataFile(world, playerId);
		
		File parentDir = playerDataFile.getParentFile();
		if (!parentDir.exists() && !parentDir.mkdirs()) {
			FamiliarsModLogger.logError(
				"[FamiliarSaveLoadHandler] Failed to create directory: " + parentDir.getAbsolutePath(), new IOException("mkdirs() returned false"));
			return;
		}
		
		try (FileOutputStream fos = new FileOutputStream(playerDataFile)) {
			NbtIo.m_128947_(playerData, fos);
		} catch (IOException e) {
			FamiliarsModLogger.logError(
				"[FamiliarSaveLoadHandler] Failed to save player data for UUID: " + playerId + " to " + playerDataFile.getAbsolutePath(), e);
		}
	}
	
	/**
	 * The path is familiar_data/<uuid>.familiar.nbt under the directory the server resolves for
	 * LevelResource.f_78176_. The cast requires a ServerLevel.
	 */
	private static File getPlayerDataFile(Level world, UUID playerId) {
		File saveDir = ((ServerLevel) world).m_142572_().m_129843_(LevelResource.f_78176_).toFile();
		File familiarDataDir = new File(saveDir, "familiar_data");
		return new File(familiarDataDir, playerId.toString() + ".familiar.nbt");
	}
	
}
