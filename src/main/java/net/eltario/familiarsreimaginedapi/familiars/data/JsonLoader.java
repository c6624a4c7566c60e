package net.eltario.familiarsreimaginedapi.familiars.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.forgespi.language.IModInfo;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.unlock.AbilitySlotUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;

public class JsonLoader {
	// Pseudo-player entry holding the server-wide template data that players are initialized from
	private static final UUID SERVER_DEFAULTS_UUID = new UUID(0L, 0L);
	/**
	 * This flag is cleared again at the end of reloadServerDefaults, so the next
	 * loadGlobalJsonDataOnce call runs JsonGenerator.generateIfNeeded again.
	 */
	private static boolean GLOBAL_JSON_LOADED = false;
	private static final Object JSON_LOAD_LOCK = new Object();

	public static void loadGlobalJsonDataOnce() {
		// Double-checked so that the common already-loaded path skips the lock.
		if (!GLOBAL_JSON_LOADED) {
			synchronized (JSON_LOAD_LOCK) {
				if (!GLOBAL_JSON_LOADED) {
					JsonGenerator.generateIfNeeded();
					GLOBAL_JSON_LOADED = true;
				}
			}
		}
	}

	/**
	 * Reads familiars_definition.json from every loaded mod's namespace into the server-defaults
	 * entry. Mods without the file, or whose file has no "familiars" array or a null one, are
	 * skipped.
	 */
	public static void readJsonFilesGlobally() {
		List<IModInfo> mods = ModList.get().getMods();
		if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(SERVER_DEFAULTS_UUID)) {
			FamiliarRegistryAPI.initializePlayerFamiliarData(SERVER_DEFAULTS_UUID);
		}
		for (IModInfo mod : mods) {
			String namespace = mod.getModId();
			String resourcePath = "data/" + namespace + "/familiars/familiars_definition.json";
			try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
				if (inputStream == null) {
					continue;
				}
				JsonObject json = JsonParser.parseReader(new InputStreamReader(inputStream)).getAsJsonObject();
				if (!json.has("familiars") || json.get("familiars").isJsonNull()) {
					continue;
				}
				JsonArray familiars = json.getAsJsonArray("familiars");
				for (JsonElement element : familiars) {
					JsonObject familiarObject = element.getAsJsonObject();
					// Entries without a name, or with an empty name, are ignored.
					if (familiarObject.has("name") && !familiarObject.get("name").getAsString().isEmpty()) {
						ResourceLocation familiarId = new ResourceLocation(namespace, familiarObject.get("name").getAsString());
						processFamiliarForPlayer(familiarObject, familiarId, SERVER_DEFAULTS_UUID);
					}
				}
			} catch (Exception e) {
				// A bad file is logged and the loop moves on to the next mod. Familiars from that
				// file that were processed before the error are kept.
				FamiliarsModLogger.logErrorOnce("json.read.failed", "Error loading JSON for namespace: " + namespace, e);
			}
		}
	}

	public static void initializePlayerFromGlobalTemplate(UUID playerId) {
		loadGlobalJsonDataOnce();
		if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
			FamiliarRegistryAPI.initializePlayerFamiliarData(playerId);
		}
		Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> serverData = FamiliarRegistryAPI.getPlayerRegistry().get(SERVER_DEFAULTS_UUID);
		if (serverData == null) return;
		Map<ResourceLocation, FamiliarRegistryAPI.FamiliarData> playerData = FamiliarRegistryAPI.getPlayerRegistry().get(playerId);
		for (var entry : serverData.entrySet()) {
			ResourceLocation familiarId = entry.getKey();
			FamiliarRegistryAPI.FamiliarData template = entry.getValue();
			// Familiars the player already has are never overwritten, so an existing player's
			// progress survives later template changes.
			if (playerData.containsKey(familiarId)) {
				continue;
			}
			// Builds a new FamiliarData from the template's fields, so that changing a player's
			// disabled or unlocked flags does not touch the template entry.
			FamiliarRegistryAPI.FamiliarData copy = new FamiliarRegistryAPI.FamiliarData(template.entityType, template.displayName, template.getRarity(), template.scale, template.getYOffset(), template.getPackName(), template.getMenuSkins(), template.getDescription());
			// A familiar stays disabled if it is either globally disabled or disabled in the
			// template.
			copy.setDisabled(FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().contains(familiarId) || template.isDisabled());
			copy.setUnlocked(template.isUnlocked());
			playerData.put(familiarId, copy);
		}
		Map<ResourceLocation, Map<String, String>> serverAbilities = AbilityActionManager.getInstance().getAllFamiliarAbilities();
		for (var entry : serverAbilities.entrySet()) {
			// Ability maps are keyed by familiar only, not by player. Each non-empty map is
			// written back as a fresh HashMap.
			if (!entry.getValue().isEmpty()) {
				AbilityActionManager.getInstance().setAbilitiesForFamiliar(entry.getKey(), new HashMap<>(entry.getValue()));
			}
		}
		// Quest requirements are registered only for familiars present in the server template,
		// even ones the player already had.
		registerPlayerQuestRequirements(playerId, serverData.keySet());
	}

	/**
	 * Copies server-default familiar and slot unlock requirements to the player, limited to
	 * familiarIds. A failure is logged once and stops the remaining registrations.
	 */
	public static void registerPlayerQuestRequirements(UUID playerId, Set<ResourceLocation> familiarIds) {
		try {
			Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> serverUnlockReqs = FamiliarUnlockManager.getInstance().playerUnlockRequirements.get(SERVER_DEFAULTS_UUID);
			if (serverUnlockReqs != null) {
				for (var entry : serverUnlockReqs.entrySet()) {
					ResourceLocation familiarId = entry.getKey();
					if (!familiarIds.contains(familiarId)) {
						continue;
					}
					FamiliarRegistryAPI.FamiliarData template = FamiliarRegistryAPI.getFamiliarData(SERVER_DEFAULTS_UUID, familiarId);
					// A familiar counts as unlocked by default only when the template entry exists
					// and is unlocked.
					FamiliarUnlockManager.getInstance().registerUnlockRequirements(playerId, familiarId, entry.getValue().requiredQuestId, entry.getValue().getRequiredXpLevel(), template != null && template.isUnlocked());
				}
			}
			Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> serverSlotReqs = AbilitySlotUnlockManager.getInstance().playerAbilityUnlockRequirements.get(SERVER_DEFAULTS_UUID);
			if (serverSlotReqs != null) {
				for (var entry : serverSlotReqs.entrySet()) {
					// Slot ids have the form "<familiarId>_slot<n>"
					String slotIdString = entry.getKey().toString();
					// Keys without "_slot" cannot be mapped to a familiar and are skipped.
					if (!slotIdString.contains("_slot")) {
						continue;
					}
					// The text before the last "_slot" is parsed back as the familiar id. For
					// example, "mod:fox_slot2" gives "mod:fox".
					ResourceLocation familiarId = new ResourceLocation(slotIdString.substring(0, slotIdString.lastIndexOf("_slot")));
					if (!familiarIds.contains(familiarId)) {
						continue;
					}
					AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(playerId, entry.getKey(), entry.getValue().questId, entry.getValue().xpLevel);
					// Only slots whose suffix parses to an index of 0 or more get their unlocked
					// state copied from the server defaults; a slot the player already unlocked stays unlocked.
					int slotIndex = getSlotIndexFromSlotId(slotIdString);
					if (slotIndex >= 0) {
						boolean unlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(SERVER_DEFAULTS_UUID, familiarId, slotIndex)
							|| AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(playerId, familiarId, slotIndex);
						AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarId, slotIndex, unlocked);
					}
				}
			}
		} catch (Exception e) {
			FamiliarsModLogger.logErrorOnce("quest.registration.failed", "Error registering quest requirements for player: " + playerId, e);
		}
	}

	// Converts the 1-based number after "_slot" into a 0-based index, or -1 if it can't be parsed
	private static int getSlotIndexFromSlotId(String slotIdString) {
		try {
			// The 5 is the length of "_slot". For example, "mod:fox_slot3" gives "3", which
			// returns index 2.
			String slotPart = slotIdString.substring(slotIdString.lastIndexOf("_slot") + 5);
			return Integer.parseInt(slotPart) - 1;
		} catch (Exception ignored) {
			return -1;
		}
	}

	/**
	 * Registers one familiar's slot and unlock data for the given player. When the server-defaults
	 * entry already holds a requirement, that entry wins over the JSON, so players copy server
	 * state rather than re-reading the file. Any exception is logged once per key and the rest of
	 * this familiar is skipped.
	 */
	static void processFamiliarForPlayer(JsonObject familiarObject, ResourceLocation familiarResource, UUID playerId) {
		try {
			if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(playerId)) {
				FamiliarRegistryAPI.initializePlayerFamiliarData(playerId);
			}

			boolean disabled = FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().contains(familiarResource) || (familiarObject.has("disable") && familiarObject.get("disable").getAsBoolean());
			FamiliarRegistryAPI.FamiliarData data = FamiliarRegistryAPI.getFamiliarData(playerId, familiarResource);
			if (data != null) {
				data.setDisabled(disabled);
			}

			Map<String, String> abilities = new HashMap<>();
			Map<String, String> customAbilities = AbilityActionManager.getInstance().getAllFamiliarAbilities().get(familiarResource);
			for (int i = 1; i <= 3; i++) {
				String slotKey = "slot" + i;
				ResourceLocation slotId = new ResourceLocation(familiarResource + "_" + slotKey);
				boolean unlocked;
				String questId;
				int levels;

				// Looks up the server-defaults requirement even when playerId is the
				// server-defaults UUID itself. After reloadServerDefaults clears those maps, this
				// is null, so the JSON branch is taken.
				AbilitySlotUnlockManager.UnlockRequirement slotReq = AbilitySlotUnlockManager.getInstance().getAbilityUnlockRequirement(SERVER_DEFAULTS_UUID, slotId);
				if (slotReq != null) {
					unlocked = AbilitySlotUnlockManager.getInstance().isAbilitySlotUnlocked(SERVER_DEFAULTS_UUID, familiarResource, i - 1);
					questId = slotReq.questId;
					levels = slotReq.xpLevel;
				} else {
					// A slot with neither a server requirement nor a JSON entry is left out of the
					// abilities map entirely, rather than stored as an empty id.
					if (!familiarObject.has(slotKey)) {
						continue;
					}
					JsonObject slotObj = familiarObject.getAsJsonObject(slotKey);
					unlocked = slotObj.get("isUnlocked").getAsBoolean();
					JsonObject prereq = slotObj.getAsJsonObject("unlockPrerequisite");
					questId = prereq != null ? prereq.get("QuestId").getAsString() : null;
					levels = prereq != null ? prereq.get("Levels").getAsInt() : 0;
				}

				// An ability id already set in AbilityActionManager takes priority over the JSON
				// "name". An empty string marks a slot with no ability.
				String abilityId = (customAbilities != null && customAbilities.containsKey(slotKey)) ? customAbilities.get(slotKey) : familiarObject.has(slotKey) ? familiarObject.getAsJsonObject(slotKey).get("name").getAsString() : "";
				abilities.put(slotKey, abilityId);
				AbilitySlotUnlockManager.getInstance().registerAbilityUnlockRequirement(playerId, slotId, questId, levels);
				AbilitySlotUnlockManager.getInstance().setAbilityUnlocked(playerId, familiarResource, i - 1, unlocked);
			}
			// This replaces the whole ability map for the familiar, so only slots handled in the
			// loop above remain.
			AbilityActionManager.getInstance().setAbilitiesForFamiliar(familiarResource, abilities);

			boolean unlockedByDefault;
			String questId;
			int levels;
			FamiliarUnlockManager.UnlockRequirement unlockReq = FamiliarUnlockManager.getInstance().getUnlockRequirement(SERVER_DEFAULTS_UUID, familiarResource);
			if (unlockReq != null) {
				FamiliarRegistryAPI.FamiliarData template = FamiliarRegistryAPI.getFamiliarData(SERVER_DEFAULTS_UUID, familiarResource);
				unlockedByDefault = template != null && template.isUnlocked();
				questId = unlockReq.requiredQuestId;
				levels = unlockReq.getRequiredXpLevel();
			} else {
				unlockedByDefault = familiarObject.has("isUnlocked") && familiarObject.get("isUnlocked").getAsBoolean();
				JsonObject prereq = familiarObject.getAsJsonObject("unlockPrerequisite");
				questId = prereq != null ? prereq.get("QuestId").getAsString() : null;
				levels = prereq != null ? prereq.get("Levels").getAsInt() : 0;
			}
			FamiliarUnlockManager.getInstance().registerUnlockRequirements(playerId, familiarResource, questId, levels, unlockedByDefault);
			// Only the unlocked case goes through unlockFamiliar. The locked case clears the flag
			// directly, and only when data already exists for this player.
			if (unlockedByDefault) {
				FamiliarRegistryAPI.unlockFamiliar(playerId, familiarResource);
			} else if (data != null) {
				data.setUnlocked(false);
			}
		} catch (Exception e) {
			FamiliarsModLogger.logErrorOnce("json.process.familiar.failed", "Error processing familiar " + familiarResource + " for player " + playerId, e);
		}
	}

	/**
	 * Clears the globally disabled familiars, all ability maps and the server-defaults unlock
	 * requirements, then re-reads every mod's definitions. Because those maps are emptied first,
	 * processFamiliarForPlayer falls back to the JSON values.
	 */
	public static void reloadServerDefaults() {
		JsonGenerator.generateIfNeeded();
		UUID serverDefaultsUUID = new UUID(0L, 0L);
		List<IModInfo> mods = ModList.get().getMods();
		// Clearing this set means that, during the re-read, a familiar counts as disabled only
		// through its own "disable" flag.
		FamiliarRegistryAPI.getGlobalDisabledFamiliarsRaw().clear();
		AbilityActionManager.getInstance().getAllFamiliarAbilities().clear();
		Map<ResourceLocation, FamiliarUnlockManager.UnlockRequirement> unlockReqs = FamiliarUnlockManager.getInstance().playerUnlockRequirements.get(serverDefaultsUUID);
		if (unlockReqs != null) {
			unlockReqs.clear();
		}
		Map<ResourceLocation, AbilitySlotUnlockManager.UnlockRequirement> slotReqs = AbilitySlotUnlockManager.getInstance().playerAbilityUnlockRequirements.get(serverDefaultsUUID);
		if (slotReqs != null) {
			slotReqs.clear();
		}
		if (!FamiliarRegistryAPI.getPlayerRegistry().containsKey(serverDefaultsUUID)) {
			FamiliarRegistryAPI.initializePlayerFamiliarData(serverDefaultsUUID);
		}
		for (IModInfo mod : mods) {
			String namespace = mod.getModId();
			String resourcePath = "data/" + namespace + "/familiars/familiars_definition.json";
			try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourcePath)) {
				if (inputStream == null) {
					continue;
				}
				JsonObject json = JsonParser.parseReader(new InputStreamReader(inputStream)).getAsJsonObject();
				if (!json.has("familiars") || json.get("familiars").isJsonNull()) {
					continue;
				}
				for (JsonElement element : json.getAsJsonArray("familiars")) {
					JsonObject familiarObject = element.getAsJsonObject();
					// Unlike readJsonFilesGlobally, an empty name is not filtered out here.
					if (!familiarObject.has("name")) {
						continue;
					}
					ResourceLocation familiarId = new ResourceLocation(namespace, familiarObject.get("name").getAsString());
					processFamiliarForPlayer(familiarObject, familiarId, serverDefaultsUUID);
				}
			} catch (Exception e) {
				FamiliarsModLogger.logErrorOnce("json.read.failed", "Error loading JSON for namespace: " + namespace, e);
			}
		}
		synchronized (JSON_LOAD_LOCK) {
			GLOBAL_JSON_LOADED = false;
		}
	}

}
