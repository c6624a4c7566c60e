/*
 * Runs each player's single summoned familiar on the server: spawning, replacing, removing and
 * carrying it across a dimension change, plus damage rules for forged familiars applied through
 * Forge events. spawnFamiliar looks up registry data and builds one of three things: a plain
 * entity, a SimpleFamiliarEntity wrapper, or the wrapped forged type itself. It then places the
 * entity, adds it to the world and applies forged stats, and only after that records it in
 * activeFamiliars and equippedFamiliarMap, syncs the client and activates abilities. The removal
 * paths clear those maps and discard the entity through forceLoadAndRemove, which keeps its chunk
 * loaded while it is removed. Spawn work holds SPAWN_LOCK and removal holds REMOVE_LOCK, and
 * wherever both are held, SPAWN_LOCK is taken first.
 */
package net.eltario.familiarsreimaginedapi.familiars.handler;

import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.TextComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.entity.ModEntityTypes;
import net.eltario.familiarsreimaginedapi.entity.custom.SimpleFamiliarEntity;
import net.eltario.familiarsreimaginedapi.familiars.ability.AbilityActionManager;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarEntityHandlerRegistry;
import net.eltario.familiarsreimaginedapi.familiars.api.FamiliarRegistryAPI;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarShoulderHandler;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler;
import net.eltario.familiarsreimaginedapi.familiars.quest.QuestWorldDataManager;
import net.eltario.familiarsreimaginedapi.familiars.unlock.FamiliarUnlockManager;
import net.eltario.familiarsreimaginedapi.familiars.util.enums.FamiliarRarity;
import net.eltario.familiarsreimaginedapi.familiars.util.helper.FamiliarsModLogger;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ISkinnableFamiliar;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.ITunaOwnableFamiliar;
import net.eltario.familiarsreimaginedapi.network.ModNetworking;
import net.eltario.familiarsreimaginedapi.network.server.sync.ActiveFamiliarSyncPacket;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class FamiliarEventHandler {

    /**
     * Guards the spawn and switch sequences. spawnFamiliar reaches removeFamiliar while still
     * holding this lock, and clearAllActiveFamiliarData takes it before REMOVE_LOCK, so the
     * nesting order is the same everywhere.
     */
    private static final Object SPAWN_LOCK = new Object();
    /**
     * Serialises the removal methods. It is only ever taken inside SPAWN_LOCK when both are held,
     * so no path acquires the two in the opposite order.
     */
    private static final Object REMOVE_LOCK = new Object();

    /**
     * Maps a player UUID to the entity currently summoned for that player. spawnFamiliar writes it
     * only after the entity is in the world with its stats applied, and the removal methods clear
     * it.
     */
    private static final Map<UUID, LivingEntity> activeFamiliars = new ConcurrentHashMap<>();
    // Global map to store player UUID to equipped familiar ID mappings
    public static final Map<UUID, ResourceLocation> equippedFamiliarMap = new ConcurrentHashMap<>();

    /**
     * Per-player queues of operations whose first attempt threw. queueOperation creates a queue
     * the first time a player needs one and appends to it, so repeated failures for one player
     * pile up in order. In this class the map is emptied only by clearAllActiveFamiliarData.
     */
    private static final Map<UUID, Queue<Runnable>> pendingOperations = new ConcurrentHashMap<>();

    /**
     * Convenience overload that always runs the 64-block ownership sweep before spawning.
     */
    public static synchronized boolean spawnFamiliar(Player player, ResourceLocation familiarId) {
        return spawnFamiliar(player, familiarId, false);
    }

    /**
     * With skipRadiusScan true, the nearby-entity sweep is skipped but removeFamiliar still runs.
     * Returns true only when the method reaches its end with the entity in the world and recorded.
     * Any exit before the maps are written leaves them as removeFamiliar left them. Java monitors
     * are reentrant, so callers that already hold the class monitor or SPAWN_LOCK, such as
     * switchFamiliar, can call this without blocking themselves.
     */
    public static synchronized boolean spawnFamiliar(Player player, ResourceLocation familiarId, boolean skipRadiusScan) {
        // Spawning is handled on the server only
        if (player.f_19853_.m_5776_()) {
            // On the client the method returns false without touching either map or any entity.
            return false;
        }

        synchronized (SPAWN_LOCK) {
            UUID playerId = player.m_142081_();

            try {
                // Sweeps nearby entities owned by this player, which also catches ones that
                // activeFamiliars no longer tracks.
                if (!skipRadiusScan) {
                    removeAllPlayerFamiliarsInRadius(player);
                }

                // Discards the tracked familiar, clears both shoulders and removes abilities
                // before the new entity is built, so the new entity replaces the tracked one
                // rather than joining it.
                removeFamiliar(player);

                // The lookup is keyed by both player and familiar id. A null result, or data
                // without a present entity type, ends the spawn with false.
                FamiliarRegistryAPI.FamiliarData familiarData = FamiliarRegistryAPI.getFamiliarData(playerId, familiarId);

                if (familiarData == null || familiarData.entityType == null || !familiarData.entityType.isPresent()) {
                    return false;
                }

                // Create the familiar entity
                LivingEntity familiar;
                
                // Forged familiar registered with the SimpleFamiliarEntity type
                if (familiarData.entityType.get() == ModEntityTypes.SIMPLE_FAMILIAR.get() && 
                    net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry.isForgedFamiliar(familiarId)) {
                    
                    // Forged familiar - must have metadata
                    net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata metadata = 
                        net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry.getMetadata(familiarId);
                    
                    // A forged familiar cannot be built without valid metadata, because the
                    // metadata names the wrapped type, the scale and the captured NBT used below.
                    if (metadata == null || !metadata.isValid()) {
                        FamiliarsModLogger.logWarning("[FamiliarEventHandler] Invalid or missing metadata for forged familiar: " + familiarId);
                        return false;
                    }
                    
                    // Get the wrapped entity type
                    EntityType<?> wrappedType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
                    // A null type ends the spawn with a warning that names both the wrapped type
                    // id and the familiar id.
                    if (wrappedType == null) {
                        FamiliarsModLogger.logWarning("[FamiliarEventHandler] Failed to find wrapped entity type: " + 
                            metadata.getEntityTypeId() + " for forged familiar: " + familiarId);
                        return false;
                    }
                    
                    // Position-sync forged familiars are created as SimpleFamiliarEntity holding
                    // the wrapped type, captured NBT, scale and familiar id. The else branch
                    // instead creates the wrapped type itself and loads the filtered NBT straight
                    // into it.
                    if (metadata.isUsingPositionSync()) {
                        // Only position sync gets SimpleFamiliarEntity wrapper
                        familiar = (LivingEntity) familiarData.entityType.get().m_20615_(player.f_19853_);
                        if (familiar == null) {
                            return false;
                        }
                        
                        // This cast holds because the enclosing branch already checked that the
                        // registry type is SIMPLE_FAMILIAR.
                        SimpleFamiliarEntity simpleFamiliar = (SimpleFamiliarEntity) familiar;
                        simpleFamiliar.setWrappedEntityType(wrappedType);
                        
                        // Apply any captured NBT data to the SimpleFamiliarEntity itself
                        simpleFamiliar.setCapturedEntityData(metadata.getCapturedEntityNBT());
                        simpleFamiliar.setRenderScale(metadata.getScale());
                        simpleFamiliar.setFamiliarId(familiarId);
                        
                        // Store metadata in persistent data for reference
                        CompoundTag persistentData = familiar.getPersistentData();
                        // Both forged branches write the same three keys.
                        // removeAllPlayerFamiliarsInRadius compares ForgedFamiliarOwner with the
                        // player, and onLivingHurt checks ForgedFamiliarId on a vehicle the player
                        // rides.
                        persistentData.m_128359_("ForgedFamiliarId", familiarId.toString());
                        persistentData.m_128350_("ForgedFamiliarScale", metadata.getScale());
                        persistentData.m_128362_("ForgedFamiliarOwner", playerId);
                    } else {
                        // Regular forged familiars use the actual wrapped entity type
                        familiar = (LivingEntity) wrappedType.m_20615_(player.f_19853_);
                        if (familiar == null) {
                            FamiliarsModLogger.logWarning("[FamiliarEventHandler] Failed to create wrapped entity: " + 
                                metadata.getEntityTypeId());
                            return false;
                        }
                        
                        // Keep the entity persistent and its AI enabled
                        if (familiar instanceof Mob mob) {
                            mob.m_21530_();
                            mob.m_21557_(false);
                        }
                        
                        // Register this as a dynamic forged familiar
                        DynamicForgedFamiliarRegistry.registerSummon(familiar, playerId, familiarId);
                        
                        // Recalculate the entity's dimensions
                        familiar.m_6210_();
                        
                        // Put the familiar ID and scale in the entity's data
                        CompoundTag persistentData = familiar.getPersistentData();
                        // Marks the real wrapped entity the same way as the wrapper branch, so the
                        // radius sweep and the mount check treat both kinds of forged familiar
                        // alike.
                        persistentData.m_128359_("ForgedFamiliarId", familiarId.toString());
                        persistentData.m_128350_("ForgedFamiliarScale", metadata.getScale());
                        persistentData.m_128362_("ForgedFamiliarOwner", playerId);

                        if (!metadata.getCapturedEntityNBT().m_128456_()) {
                            // Only the local tag nbtToLoad has keys stripped before it is loaded
                            // onto the new entity.
                            CompoundTag nbtToLoad = metadata.getCapturedEntityNBT().m_6426_();
                            
                            // Filter out problematic tags that shouldn't be copied
                            nbtToLoad.m_128473_("Health"); // Let attributes handle health
                            nbtToLoad.m_128473_("Attributes"); // Let metadata handle attributes
                            // Hurt, damage-timestamp and death timers are dropped along with
                            // absorption, so the summon does not start partway through a hurt or
                            // death animation.
                            nbtToLoad.m_128473_("HurtTime");
                            nbtToLoad.m_128473_("HurtByTimestamp");
                            nbtToLoad.m_128473_("DeathTime");
                            nbtToLoad.m_128473_("AbsorptionAmount");
                            nbtToLoad.m_128473_("UUID"); // Ensure unique UUID for each spawn
                            
                            // Loaded last in this branch, after registration and the persistent
                            // keys. Health and attributes are excluded above because they are set
                            // from metadata once the entity is in the world.
                            familiar.m_20258_(nbtToLoad);
                        }
                    }
                } else {
                    // Regular familiars use their specific entity type
                    familiar = (LivingEntity) familiarData.entityType.get().m_20615_(player.f_19853_);
                    // For non-forged familiars, a null entity ends the spawn with false and,
                    // unlike the forged branch, logs nothing.
                    if (familiar == null) {
                        return false;
                    }
                }

                // Placement happens before setup and world insertion, so the entity enters the
                // world at its final position. The search uses the entity's width and height,
                // which in the non-sync forged branch were already recalculated.
                Vec3 safePos = findSafeSpawnPosition(player, familiar);
                familiar.m_6034_(safePos.f_82479_, safePos.f_82480_, safePos.f_82481_);

                // Owner, handler-specific setup, unlock state and skin are all applied before the
                // entity joins the world.
                setupFamiliarEntity(familiar, player, playerId, familiarId);

                // Apply forged familiar properties if this is a forged familiar
                if (ForgedFamiliarRegistry.isForgedFamiliar(familiarId)) {
                    // Metadata is looked up again here. A null result skips only the name-tag
                    // handling.
                    ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
                    if (metadata != null) {
                        // Set custom name if enabled
                        if (metadata.shouldShowNameTag()) {
                            TextComponent nameTag = new TextComponent(metadata.getDisplayName());
                            // The name is coloured by rarity through getRarityColor, so a null
                            // rarity throws and is caught by the outer handler as a failed spawn.
                            // When the name tag is disabled, the else branch explicitly sets the
                            // same flag to false.
                            nameTag.m_6270_(nameTag.m_7383_().m_178520_(getRarityColor(metadata.getRarity())));
                            familiar.m_6593_(nameTag);
                            familiar.m_20340_(true);
                        } else {
                            familiar.m_20340_(false);
                        }
                    }
                }

                // Add entity to world before setting attributes
                boolean added = player.f_19853_.m_7967_(familiar);
                
                // Verify the entity was successfully added
                if (!added) {
                    // A false result ends the spawn before either map is written, so the player is
                    // left with no tracked familiar.
                    FamiliarsModLogger.logWarning("[FamiliarEventHandler] Failed to add entity to world: " + familiarId);
                    return false;
                }
                
                // Second guard: even when insertion returned true, an entity not flagged as added
                // to the world is treated as a failed spawn.
                if (!familiar.isAddedToWorld()) {
                    FamiliarsModLogger.logWarning("[FamiliarEventHandler] Entity not added to world after addFreshEntity: " + familiarId);
                    return false;
                }

                // Now apply forged attributes after the entity is in the world
                if (ForgedFamiliarRegistry.isForgedFamiliar(familiarId)) {
                    // Runs after insertion, as the comment above states. Metadata is fetched once
                    // more, and a null result skips every attribute, flag and equipment step.
                    ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
                    if (metadata != null) {

                        // A value of -1 leaves the attribute unchanged
                        if (metadata.getHealth() != -1) {
                            // Entities without a max-health attribute skip both steps. Current
                            // health is set to the new maximum, so metadata health 40 gives a
                            // familiar at 40 of 40.
                            AttributeInstance healthAttr = familiar.m_21051_(Attributes.f_22276_);
                            if (healthAttr != null) {
                                healthAttr.m_22100_(metadata.getHealth());
                                familiar.m_21153_((float) metadata.getHealth()); // Set current health to max
                            }
                        }
                        
                        // Speed, damage, attack speed, armour and knockback all follow the same
                        // rule: skip on -1, skip when the entity lacks the attribute, otherwise
                        // set the base value from metadata.
                        if (metadata.getSpeed() != -1) {
                            AttributeInstance speedAttr = familiar.m_21051_(Attributes.f_22279_);
                            if (speedAttr != null) {
                                speedAttr.m_22100_(metadata.getSpeed());
                            }
                        }
                        
                        if (metadata.getDamage() != -1) {
                            AttributeInstance damageAttr = familiar.m_21051_(Attributes.f_22281_);
                            if (damageAttr != null) {
                                damageAttr.m_22100_(metadata.getDamage());
                            }
                        }
                        
                        if (metadata.getAttackSpeed() != -1) {
                            AttributeInstance attackSpeedAttr = familiar.m_21051_(Attributes.f_22283_);
                            if (attackSpeedAttr != null) {
                                attackSpeedAttr.m_22100_(metadata.getAttackSpeed());
                            }
                        }
                        
                        if (metadata.getArmor() != -1) {
                            AttributeInstance armorAttr = familiar.m_21051_(Attributes.f_22284_);
                            if (armorAttr != null) {
                                armorAttr.m_22100_(metadata.getArmor());
                            }
                        }
                        
                        if (metadata.getKnockback() != -1) {
                            AttributeInstance knockbackAttr = familiar.m_21051_(Attributes.f_22278_);
                            if (knockbackAttr != null) {
                                knockbackAttr.m_22100_(metadata.getKnockback());
                            }
                        }
                        
                        // Apply additional modifiers
                        if (metadata.getFireImmunity() >= 0.5) {
                            // The four flag values are doubles read as booleans: 0.5 or more means
                            // true, below 0.5 means false, and exactly -1 writes nothing. For
                            // example, a fire-immunity value of 0.7 stores true, 0.2 stores false,
                            // and -1 leaves any existing tag as it was. The != -1 test is needed
                            // because -1 is itself below 0.5.
                            CompoundTag entityData = familiar.getPersistentData();
                            // onLivingUpdate reads this tag on every update and onLivingHurt reads
                            // it on every hurt event.
                            entityData.m_128379_("ForgedFireImmune", true);
                        } else if (metadata.getFireImmunity() < 0.5 && metadata.getFireImmunity() != -1) {
                            CompoundTag entityData = familiar.getPersistentData();
                            entityData.m_128379_("ForgedFireImmune", false);
                        }
                        
                        if (metadata.getInvulnerable() >= 0.5) {
                            // Invulnerability and no-gravity are applied to the entity directly
                            // rather than stored as persistent tags, so neither event handler
                            // below is involved.
                            familiar.m_20331_(true);
                        } else if (metadata.getInvulnerable() < 0.5 && metadata.getInvulnerable() != -1) {
                            familiar.m_20331_(false);
                        }
                        
                        if (metadata.getNoGravity() >= 0.5) {
                            familiar.m_20242_(true);
                        } else if (metadata.getNoGravity() < 0.5 && metadata.getNoGravity() != -1) {
                            familiar.m_20242_(false);
                        }

                        if (metadata.getFallDamage() >= 0.5) {
                            CompoundTag entityData = familiar.getPersistentData();
                            // A high fall-damage value stores the immune tag, which is what
                            // switches on the fall-damage cancel in onLivingHurt.
                            entityData.m_128379_("ForgedFallDamageImmune", true);
                        } else if (metadata.getFallDamage() < 0.5 && metadata.getFallDamage() != -1) {
                            CompoundTag entityData = familiar.getPersistentData();
                            entityData.m_128379_("ForgedFallDamageImmune", false);
                        }
                        
                        if (metadata.shouldUseDefaultEquipment() && familiar instanceof Mob mob) {
                            // Only apply equipment for non-SimpleFamiliarEntity familiars
                            if (!metadata.isUsingPositionSync()) {
                                // Default equipment is generated only on a wrapped type spawned as
                                // itself, never on a position-sync wrapper. The call passes
                                // MOB_SUMMONED, a difficulty the server level derives from the
                                // mob's block position, and null for the last two arguments. An
                                // exception only logs a warning and the spawn carries on.
                                try {
                                    // Trigger default equipment generation
                                    ServerLevel serverLevel = (ServerLevel) player.f_19853_;
                                    // This cast relies on the early return for client-side calls
                                    // at the top of the method.
                                    mob.m_6518_(serverLevel, serverLevel.m_6436_(mob.m_142538_()),
                                               MobSpawnType.MOB_SUMMONED, null, null);
                                } catch (Exception e) {
                                    FamiliarsModLogger.logWarning("[FamiliarEventHandler] Failed to apply equipment to forged familiar: " + 
                                        e.getMessage());
                                }
                            }
                        }
                        
                        // Apply custom equipment for non-SimpleFamiliarEntity familiars
                        if (!metadata.getCustomEquipment().isEmpty() && familiar instanceof Mob mob) {
                            // Only apply equipment for non-SimpleFamiliarEntity familiars
                            if (!metadata.isUsingPositionSync()) {
                                try {
                                    // Slot keys must match exactly, so a key such as "OFFHAND" or
                                    // "mainhand" maps to null and is skipped, as are null item
                                    // values. A throw part-way through leaves the slots already
                                    // set in place and only logs a warning.
                                    for (Map.Entry<String, ItemStack> entry : metadata.getCustomEquipment().entrySet()) {
                                        EquipmentSlot slot = switch (entry.getKey()) {
                                            case "MAINHAND" -> EquipmentSlot.MAINHAND;
                                            case "HEAD" -> EquipmentSlot.HEAD;
                                            case "CHEST" -> EquipmentSlot.CHEST;
                                            case "LEGS" -> EquipmentSlot.LEGS;
                                            case "FEET" -> EquipmentSlot.FEET;
                                            default -> null;
                                        };
                                        
                                        if (slot != null && entry.getValue() != null && !entry.getValue().m_41619_()) {
                                            mob.m_8061_(slot, entry.getValue().m_41777_());
                                        }
                                    }
                                } catch (Exception e) {
                                    FamiliarsModLogger.logWarning("[FamiliarEventHandler] Failed to apply custom equipment to forged familiar: " + 
                                        e.getMessage());
                                }
                            }
                        }
                    }
                }

                // The maps are written only once every step above has finished. If the packet send
                // or ability calls below then throw, the catch still returns false but both
                // entries stay set.
                activeFamiliars.put(playerId, familiar);
                equippedFamiliarMap.put(playerId, familiarId);

                // Only a ServerPlayer carries the connection used to send
                // ActiveFamiliarSyncPacket, so other Player types get no client update.
                if (player instanceof ServerPlayer serverPlayer) {
                    ModNetworking.INSTANCE.sendTo(
                            new ActiveFamiliarSyncPacket(familiarId),
                            serverPlayer.f_8906_.m_6198_(),
                            NetworkDirection.PLAY_TO_CLIENT
                    );
                }

                // Abilities for the new id are activated and then applied by processChanges.
                // Removal uses the same pairing with removeAbilities.
                AbilityActionManager.getInstance().activateAbilities(player, familiarId);
                AbilityActionManager.getInstance().processChanges(player);

                return true;
            } catch (Exception e) {
                // Any exception in the sequence is logged under one key and returned as false, so
                // callers only ever see the boolean.
                FamiliarsModLogger.logErrorOnce("familiareventhandler.spawn.failed", "Error spawning familiar for player: " + player.m_7755_().getString(), e);
                return false;
            }
        }
    }

    /**
     * Scans living entities within a radius of 64 around the player's bounding box and discards
     * those that belong to the player. An entity belongs to the player if any one of three tests
     * passes. First, it is an ITunaOwnableFamiliar owned by the player. Second, it resolves to a
     * familiar id and is either tamed by the player or has a matching ForgedFamiliarOwner tag.
     * Third, DynamicForgedFamiliarRegistry records the player as its summoner. For example, a
     * tamed wolf whose type maps to one of this player's familiar ids is removed only if this
     * player is its owner.
     */
    public static void removeAllPlayerFamiliarsInRadius(Player player) {
        if (player.f_19853_.m_5776_()) {
            return;
        }

        try {
            double radius = 64.0;
            UUID playerId = player.m_142081_();

            List<LivingEntity> nearbyEntities = player.f_19853_.m_6443_(LivingEntity.class,
                    player.m_142469_().m_82400_(radius),
                    e -> e != null && e.m_6084_());

            for (LivingEntity candidate : nearbyEntities) {
                boolean isPlayerFamiliar = false;

                // First test. A null owner UUID is checked before comparing, so unowned familiars
                // never match.
                if (candidate instanceof ITunaOwnableFamiliar tunaOwnable) {
                    isPlayerFamiliar = tunaOwnable.getFamOwnerUUID() != null && tunaOwnable.getFamOwnerUUID().equals(playerId);
                }

                // Handle different familiar types for ID resolution
                ResourceLocation familiarId = null;
                // A wrapper stores its own id. That matters because every wrapper shares the
                // SIMPLE_FAMILIAR type, so a type-based lookup could not tell them apart.
                if (candidate instanceof SimpleFamiliarEntity simpleFamiliar) {
                    familiarId = simpleFamiliar.getFamiliarId();
                } else {
                    // This lookup is keyed by player and entity type. A match alone does not
                    // make the entity theirs; an owner check follows.
                    familiarId = FamiliarRegistryAPI.getFamiliarId(playerId, candidate.m_6095_());
                }
                
                // An entity with a familiar id counts only when its recorded owner is this player.
                CompoundTag candidateData = candidate.getPersistentData();
                // Owner comes either from the tame owner of a TamableAnimal or from the
                // ForgedFamiliarOwner UUID that spawnFamiliar writes. The tag's presence is
                // checked before it is read.
                boolean ownedByPlayer = (candidate instanceof TamableAnimal tamable && playerId.equals(tamable.m_142504_()))
                        || (candidateData.m_128403_("ForgedFamiliarOwner") && playerId.equals(candidateData.m_128342_("ForgedFamiliarOwner")));
                // The OR keeps a true result from the ITunaOwnable test even when this second test
                // fails.
                isPlayerFamiliar = isPlayerFamiliar || (familiarId != null && ownedByPlayer);

                // Check if this is a dynamic forged familiar
                DynamicForgedFamiliarRegistry.SummonData summonData = DynamicForgedFamiliarRegistry.getSummonData(candidate);
                // Dynamic summons are matched by their registry record alone, with no familiar id
                // or owner tag needed.
                if (summonData != null && summonData.getOwnerUUID().equals(playerId)) {
                    isPlayerFamiliar = true;
                }

                if (isPlayerFamiliar) {
                    // forceLoadAndRemove does nothing for entities that fail its liveness check or
                    // are not on a ServerLevel.
                    forceLoadAndRemove(candidate);
                }
            }
        } catch (Exception e) {
            // An exception for one candidate abandons the rest of the list for this call.
            FamiliarsModLogger.logErrorOnce("familiareventhandler.remove.failed", "Error removing nearby familiar entities for player: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Replaces the player's familiar with newFamiliarId, and ignores a null id. On the server it
     * first re-checks the player's items for ability enchantments. It then clears nearby and
     * tracked familiars and spawns the new one. Finally it syncs quest data for that id to a
     * ServerPlayer, whether spawnFamiliar returned true or false. Only an exception adds a repeat
     * of the whole switch to the player's pending queue.
     */
    public static synchronized void switchFamiliar(Player player, ResourceLocation newFamiliarId) {
        if (newFamiliarId == null) {
            return;
        }

        UUID playerId = player.m_142081_();

        synchronized (SPAWN_LOCK) {
            try {
                if (!player.f_19853_.m_5776_()) {
                    net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler.checkAllPlayerItems(player);
                }
                
                removeAllPlayerFamiliarsInRadius(player);
                removeFamiliar(player);

                // Called while this thread already holds the class monitor and SPAWN_LOCK; both
                // are reentrant.
                spawnFamiliar(player, newFamiliarId);

                if (!player.f_19853_.m_5776_()) {
                    if (player instanceof ServerPlayer serverPlayer) {
                        QuestWorldDataManager.getInstance().syncDataToClient(serverPlayer, newFamiliarId);
                    }
                }
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("familiareventhandler.switch.failed", "Error switching familiar for player: " + player.m_7755_().getString(), e);
                // The lambda captures this player object and id, so whatever runs the queued
                // operation acts on the same instance.
                queueOperation(playerId, () -> switchFamiliar(player, newFamiliarId));
            }
        }
    }

    /**
     * Moves a player's familiar across a dimension change and ignores null arguments. If an entity
     * is tracked it is discarded at once; otherwise removeFamiliar runs. A task handed to the
     * server then sweeps the radius around the player and queues a TickTask. That task respawns
     * the familiar unless its id is found in either shoulder tag. A failure at each stage queues
     * either a repeat of the spawn or a repeat of the whole handler.
     */
    public static synchronized void handleDimensionChange(Player player, ResourceLocation familiarId) {
        if (player == null || familiarId == null) return;
        UUID playerId = player.m_142081_();

        try {

            LivingEntity familiar = activeFamiliars.get(playerId);
            if (familiar != null) {
                // Only the entity and its activeFamiliars entry are removed here.
                // equippedFamiliarMap keeps the id while the entity is absent, so
                // hasActiveFamiliar and getActiveFamiliarId still report it.
                forceLoadAndRemove(familiar);
                activeFamiliars.remove(playerId);
            } else {
                removeFamiliar(player);
            }

            // The sweep and the respawn run through the server's executor. Exceptions inside them
            // reach the inner catch, not the outer one.
            player.m_20194_().execute(() -> {
                try {
                    removeAllPlayerFamiliarsInRadius(player);

                    // The shoulder check and respawn are queued to the server as a TickTask rather
                    // than run inside the sweep task.
                    player.m_20194_().m_6937_(new TickTask(10, () -> {
                        CompoundTag leftShoulderTag = player.m_36331_();
                        CompoundTag rightShoulderTag = player.m_36332_();
                        
                        boolean isOnShoulder = false;
                        
                        // A shoulder tag counts only when it has a ForgedFamiliarId equal to the
                        // id's string form, for example "namespace:path". Both shoulders are
                        // checked, and a match on either suppresses the respawn.
                        if (!leftShoulderTag.m_128456_() && leftShoulderTag.m_128441_("ForgedFamiliarId")) {
                            String storedId = leftShoulderTag.m_128461_("ForgedFamiliarId");
                            if (storedId.equals(familiarId.toString())) {
                                isOnShoulder = true;
                            }
                        }
                        
                        if (!rightShoulderTag.m_128456_() && rightShoulderTag.m_128441_("ForgedFamiliarId")) {
                            String storedId = rightShoulderTag.m_128461_("ForgedFamiliarId");
                            if (storedId.equals(familiarId.toString())) {
                                isOnShoulder = true;
                            }
                        }
                        
                        if (!isOnShoulder) {
                            boolean success = spawnFamiliar(player, familiarId);
                            if (!success) {
                                FamiliarsModLogger.logErrorOnce("familiareventhandler.dimensionchange.failed", "Failed to spawn familiar after dimension change for player: " + player.m_7755_().getString(), new Exception("Spawn failed after dimension change"));
                                // On a false result only the spawn is queued again, not the sweep.
                                queueOperation(playerId, () -> spawnFamiliar(player, familiarId));
                            }
                        }
                    }));
                } catch (Exception ex) {
                    FamiliarsModLogger.logErrorOnce("familiareventhandler.dimensionchange.failed", "Error during dimension change for player: " + player.m_7755_().getString(), ex);
                    // A failure in the sweep or while scheduling queues the whole handler again,
                    // which discards and rescans once more.
                    queueOperation(playerId, () -> handleDimensionChange(player, familiarId));
                }
            });
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.dimensionchange.failed", "Error handling dimension change for player: " + player.m_7755_().getString(), e);
            queueOperation(playerId, () -> handleDimensionChange(player, familiarId));
        }
    }

    /**
     * Applies ownership and per-familiar state before the entity enters the world. A TamableAnimal
     * receives both the player and the player's UUID, and an ITunaOwnableFamiliar receives the
     * UUID. The registry's handler and the unlock manager then apply their own setup, and a
     * skinnable familiar gets the player's stored skin index. Errors are logged and swallowed, so
     * spawnFamiliar carries on with whatever setup finished.
     */
    private static void setupFamiliarEntity(LivingEntity familiar, Player player, UUID playerId, ResourceLocation familiarId) {
        try {
            if (familiar instanceof TamableAnimal tamableFamiliar) {
                tamableFamiliar.m_21828_(player);
                tamableFamiliar.m_21816_(playerId);
            }

            if (familiar instanceof ITunaOwnableFamiliar tunaOwnableFamiliar) {
                tunaOwnableFamiliar.setFamOwnerUUID(playerId);
            }

            FamiliarEntityHandlerRegistry.setupFamiliar(familiar, player, playerId, familiarId);

            FamiliarUnlockManager.getInstance().assignUnlockStateToEntity(familiar, playerId, familiarId);

            if (familiar instanceof ISkinnableFamiliar skinnableFamiliar) {
                int skinIndex = FamiliarRegistryAPI.getSkinIndex(playerId, familiarId);
                skinnableFamiliar.setSkinIndex(skinIndex);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.setup.failed", "Error setting up familiar entity for player: " + playerId + ", familiar: " + familiarId, e);
        }
    }

    /**
     * Discards a familiar on a ServerLevel while a ticket keeps its chunk loaded. A ticket is
     * added for the entity's chunk at level 1 with the chunk as key. The familiar is then passed
     * to the handler registry, unregistered from the dynamic forged registry and discarded. A
     * queued TickTask releases the ticket with the same type, chunk, level and key as the add. If
     * a step throws, the entity is still unregistered and discarded. A null entity, a missing or
     * non-server level, or a failed liveness check returns without doing anything.
     */
    private static void forceLoadAndRemove(LivingEntity familiar) {
        // Add null and level checks here
        if (familiar == null || familiar.f_19853_ == null || !(familiar.f_19853_ instanceof ServerLevel serverLevel)) {
            return;
        }

        if (familiar.m_6084_()) {
            ChunkPos chunkPos = new ChunkPos(familiar.m_142538_());
            try {
                serverLevel.m_7726_().m_8387_(TicketType.f_9445_, chunkPos, 1, chunkPos);
                FamiliarEntityHandlerRegistry.removeFamiliar(familiar, null);
                
                // Unregister if it's a dynamic forged familiar
                DynamicForgedFamiliarRegistry.unregisterSummon(familiar);
                
                familiar.m_146870_();
                serverLevel.m_142572_().m_6937_(new TickTask(10, () -> {
                    serverLevel.m_7726_().m_8438_(TicketType.f_9445_, chunkPos, 1, chunkPos);
                }));
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("familiar.chunk.forceload.failed", "Failed to force load chunk for familiar removal: " + familiar.m_142049_(), e);
                // Still unregister and discard even if chunk loading fails
                DynamicForgedFamiliarRegistry.unregisterSummon(familiar);
                familiar.m_146870_();
            }
        }
    }

    /**
     * Clears the player's familiar state. On the server it always re-checks item enchantments and
     * clears both shoulders, even when nothing is active, so every spawnFamiliar call empties the
     * shoulders first. If either map has an entry for the player, the tracked entity is discarded,
     * the equipped id dropped and abilities removed and applied. An exception queues another
     * removeFamiliar.
     */
    public static synchronized void removeFamiliar(Player player) {
        synchronized (REMOVE_LOCK) {
            UUID playerId = player.m_142081_();
            
            try {
                // Check for ability enchantment changes before removing familiars
                if (!player.f_19853_.m_5776_()) {
                    net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler.checkAllPlayerItems(player);
                }
                
                // Clear shoulder slots when familiar is removed for any reason
                if (!player.f_19853_.m_5776_()) {
                    ForgedFamiliarShoulderHandler.clearShouldersIntentionally(player);
                }
                
                // Also true when only an equipped id is recorded, so abilities are removed even
                // for a player whose entity is already gone.
                if (hasActiveFamiliar(player)) {
                    LivingEntity familiar = activeFamiliars.remove(playerId);
                    if (familiar != null) {
                        forceLoadAndRemove(familiar);
                    }
                    equippedFamiliarMap.remove(playerId);

                    AbilityActionManager.getInstance().removeAbilities(player);
                    AbilityActionManager.getInstance().processChanges(player);

                }
            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("familiareventhandler.remove.failed", "Error removing familiar for player: " + player.m_7755_().getString(), e);
                queueOperation(playerId, () -> removeFamiliar(player));
            }
        }
    }

    /**
     * A narrower removal. It discards the tracked entity and removes abilities, but leaves
     * equippedFamiliarMap and the shoulders untouched, so getActiveFamiliarId still returns the
     * equipped id afterwards. It does nothing when no entity is tracked, even if an id is
     * equipped.
     */
    public static synchronized void removeActiveFamiliar(Player player) {
        synchronized (REMOVE_LOCK) {
            UUID playerId = player.m_142081_();
            if (activeFamiliars.containsKey(playerId)) {
                LivingEntity familiar = activeFamiliars.remove(playerId);
                if (familiar != null) {
                    forceLoadAndRemove(familiar);
                }

                AbilityActionManager.getInstance().removeAbilities(player);
                AbilityActionManager.getInstance().processChanges(player);

            }
        }
    }

    /**
     * Works from a UUID alone, without a Player. It discards the tracked entity only if it passes
     * the liveness check, but drops the activeFamiliars entry either way. The equipped entry is
     * removed unconditionally, and abilities, shoulders and the pending queue are left alone.
     */
    public static synchronized void removeFamiliarsByOwner(UUID ownerUUID) {
        synchronized (REMOVE_LOCK) {
            try {
                LivingEntity ownedFamiliar = activeFamiliars.get(ownerUUID);
                if (ownedFamiliar != null) {
                    if (ownedFamiliar.m_6084_()) {
                        forceLoadAndRemove(ownedFamiliar);
                    }
                    activeFamiliars.remove(ownerUUID);
                }

                equippedFamiliarMap.remove(ownerUUID);

            } catch (Exception e) {
                FamiliarsModLogger.logErrorOnce("familiareventhandler.removebyowner.failed", "Error removing familiars for owner: " + ownerUUID, e);
            }
        }
    }

    /**
     * ConcurrentHashMap.computeIfAbsent creates each player's queue atomically, so two concurrent
     * failures for one player share a single queue.
     */
    private static void queueOperation(UUID playerId, Runnable operation) {
        try {
            pendingOperations.computeIfAbsent(playerId, k -> new ConcurrentLinkedQueue<>()).offer(operation);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.queueoperation.failed", "Error queuing operation for player: " + playerId, e);
        }
    }

    /**
     * True if either map has the player. A player whose entity was discarded by
     * removeActiveFamiliar therefore still counts as active while an id stays equipped.
     */
    public static boolean hasActiveFamiliar(Player player) {
        try {
            return activeFamiliars.containsKey(player.m_142081_()) || equippedFamiliarMap.containsKey(player.m_142081_());
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.hasactive.failed", "Error checking active familiar for player: " + player.m_7755_().getString(), e);
            return false;
        }
    }

    /**
     * Returns the tracked reference, or null, without checking whether the entity is still in the
     * world.
     */
    public static LivingEntity getActiveFamiliar(Player player) {
        return activeFamiliars.get(player.m_142081_());
    }

    /**
     * Resolves the id in this order: the wrapper's stored id, the dynamic summon record, the
     * per-player entity-type lookup, and finally the equipped id. The equipped id is also the
     * answer when no entity is tracked. For example, a plain summoned mob with no wrapper or
     * summon record resolves through its type.
     */
    public static ResourceLocation getActiveFamiliarId(Player player) {
        try {
            UUID playerId = player.m_142081_();
            LivingEntity activeFamiliar = activeFamiliars.get(playerId);

            if (activeFamiliar != null) {
                if (activeFamiliar instanceof SimpleFamiliarEntity simpleFamiliar) {
                    ResourceLocation id = simpleFamiliar.getFamiliarId();
                    if (id != null) {
                        return id;
                    }
                }

                DynamicForgedFamiliarRegistry.SummonData summonData = DynamicForgedFamiliarRegistry.getSummonData(activeFamiliar);
                if (summonData != null && summonData.getFamiliarId() != null) {
                    return summonData.getFamiliarId();
                }

                ResourceLocation mapped = FamiliarRegistryAPI.getFamiliarId(playerId, activeFamiliar.m_6095_());
                if (mapped != null) {
                    return mapped;
                }
            }

            return equippedFamiliarMap.get(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.getactiveid.failed", "Error retrieving active familiar ID for player: " + player.m_7755_().getString(), e);
            return null;
        }
    }

    /**
     * A plain map read that returns null when the player has nothing equipped.
     */
    public static ResourceLocation getEquippedFamiliar(UUID playerId) {
        try {
            return equippedFamiliarMap.get(playerId);
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.getequipped.failed", "Error retrieving equipped familiar for player: " + playerId, e);
            return null;
        }
    }

    /**
     * Records the id, or removes the record when the id is null; a null id does not despawn
     * anything. On the server, a non-null id is spawned unless a shoulder tag already holds the
     * same ForgedFamiliarId. spawnFamiliar calls removeFamiliar, which drops the record written
     * here, so the record survives only if the spawn succeeds.
     */
    public static void setActiveFamiliar(Player player, ResourceLocation familiarId) {
        try {
            UUID playerId = player.m_142081_();
            if (familiarId == null) {
                equippedFamiliarMap.remove(playerId);
            } else {
                equippedFamiliarMap.put(playerId, familiarId);
            }
            
            // On the server, spawn the familiar unless it already sits on a shoulder slot
            if (!player.f_19853_.m_5776_() && familiarId != null) {
                // Check if already on a shoulder slot
                CompoundTag leftShoulderTag = player.m_36331_();
                CompoundTag rightShoulderTag = player.m_36332_();
                
                boolean alreadyOnShoulder = false;
                if (!leftShoulderTag.m_128456_() && leftShoulderTag.m_128441_("ForgedFamiliarId")) {
                    String storedId = leftShoulderTag.m_128461_("ForgedFamiliarId");
                    if (storedId.equals(familiarId.toString())) {
                        alreadyOnShoulder = true;
                    }
                }
                
                if (!rightShoulderTag.m_128456_() && rightShoulderTag.m_128441_("ForgedFamiliarId")) {
                    String storedId = rightShoulderTag.m_128461_("ForgedFamiliarId");
                    if (storedId.equals(familiarId.toString())) {
                        alreadyOnShoulder = true;
                    }
                }
                
                // If not already on a shoulder, spawn it
                if (!alreadyOnShoulder) {
                    spawnFamiliar(player, familiarId);
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.setactive.failed", "Error setting active familiar for player: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Sets the skin on the entity currently tracked for the player, provided it is skinnable.
     * Nothing is stored here, so a later respawn takes its index from FamiliarRegistryAPI in
     * setupFamiliarEntity.
     */
    public static void updateFamiliarSkinIndex(ServerPlayer player, ResourceLocation familiarId, int skinIndex) {
        try {
            LivingEntity familiarEntity = activeFamiliars.get(player.m_142081_());
            if (familiarEntity instanceof ISkinnableFamiliar skinnableFamiliar) {
                skinnableFamiliar.setSkinIndex(skinIndex);
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.updateskin.failed", "Error updating skin index for player: " + player.m_7755_().getString(), e);
        }
    }

    /**
     * Forgets every tracked entity, equipped id and pending operation for all players, without
     * discarding any entity from the world. The locks are taken in the same order spawnFamiliar
     * uses.
     */
    public static void clearAllActiveFamiliarData() {
        try {
            synchronized (SPAWN_LOCK) {
                synchronized (REMOVE_LOCK) {
                    activeFamiliars.clear();
                    equippedFamiliarMap.clear();
                    pendingOperations.clear();
                }
            }
        } catch (Exception e) {
            FamiliarsModLogger.logErrorOnce("familiareventhandler.clearall.failed", "Error clearing all active familiar data", e);
        }
    }
    
    /**
     * Get the display color for a rarity
     */
    private static int getRarityColor(FamiliarRarity rarity) {
        // The switch has no default, so the compiler requires a case for every FamiliarRarity
        // constant. The result is the colour value applied to the name tag's style.
        return switch (rarity) {
            case COMMON -> 0xFFFFFF;
            case UNCOMMON -> 0x55FF55;
            case RARE -> 0x5555FF;
            case EPIC -> 0xAA00AA;
            case LEGENDARY -> 0xFFAA00;
            case UNIQUE -> 0x55FFFF;
            case MYTHIC -> 0xFF0000;
        };
    }
    
    private static Vec3 findSafeSpawnPosition(Player player, LivingEntity familiar) {
        // Tries 24 blocks of a 5 by 5 grid at the player's block height, skipping the player's own
        // block. dx runs from -2 to 2 in the outer loop and dz in the inner loop, and the first
        // safe block wins with the familiar centred in it. For a player in block (10, 64, 10), the
        // first candidate is (8, 64, 8), which gives (8.5, 64, 8.5) if safe. If none is safe, it
        // falls back to one block along +x from the player's exact position, without any check.
        BlockPos playerPos = player.m_142538_();
        Level world = player.f_19853_;
        
        // Try positions in a 5x5 grid around the player
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                if (dx == 0 && dz == 0) continue; // Skip player's position
                
                BlockPos testPos = playerPos.m_142082_(dx, 0, dz);
                
                if (isSafeSpawnPosition(world, testPos, familiar)) {
                    return new Vec3(testPos.m_123341_() + 0.5, testPos.m_123342_(), testPos.m_123343_() + 0.5);
                }
            }
        }
        
        // Fallback to just offset from player
        return new Vec3(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
    }
    
    /**
     * A position qualifies when its block and the one above fail the solidity test, one of the two
     * blocks beneath passes it, and no living entity overlaps the familiar's box. The box starts
     * at the block's minimum corner, spans the familiar's width on x and z and its height on y,
     * and is grown by 0.1. For a 0.6 wide, 0.85 tall familiar at (8, 64, 8), that is (7.9, 63.9,
     * 7.9) to (8.7, 64.95, 8.7).
     */
    private static boolean isSafeSpawnPosition(Level world, BlockPos pos, LivingEntity familiar) {
        // Check that the position and the block above are not solid
        if (!world.m_8055_(pos).m_60767_().m_76333_() && 
            !world.m_8055_(pos.m_7494_()).m_60767_().m_76333_()) {
            
            // Check for solid ground within 2 blocks below
            boolean hasGround = false;
            // Ground one or two blocks down both count, so a spot above a one-block drop is still
            // accepted.
            for (int yOffset = -1; yOffset >= -2; yOffset--) {
                if (world.m_8055_(pos.m_142082_(0, yOffset, 0)).m_60767_().m_76333_()) {
                    hasGround = true;
                    break;
                }
            }
            
            if (hasGround) {
                // Check if the familiar would fit (has enough space)
                AABB familiarBounds = new AABB(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(),
                                              pos.m_123341_() + familiar.m_20205_(), 
                                              pos.m_123342_() + familiar.m_20206_(),
                                              pos.m_123343_() + familiar.m_20205_());
                
                // Make sure no other entities are in the way
                List<Entity> entities = world.m_6249_(familiar, familiarBounds.m_82400_(0.1), 
                    e -> e instanceof LivingEntity);
                
                // The familiar is not yet in the world at this point, so any living entity found,
                // the player included, makes the spot unsafe.
                return entities.isEmpty();
            }
        }
        
        return false;
    }

    /**
     * Runs for every living entity on each update. Only entities whose persistent data holds
     * ForgedFireImmune set to true are affected: they are extinguished whenever either fire check
     * shows them burning.
     */
    @SubscribeEvent
    public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
        // The pattern match also rejects a null entity.
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        // Handle fire immunity for forged familiars
        CompoundTag persistentData = entity.getPersistentData();
        // A tag that is present but false, as written for metadata values below 0.5, leaves the
        // entity unaffected.
        if (persistentData.m_128441_("ForgedFireImmune") && persistentData.m_128471_("ForgedFireImmune")) {
            // Extinguish fire as soon as it starts burning
            if (entity.m_6060_() || entity.m_20094_() > 0) {
                entity.m_20095_();
            }
        }
    }
    
    /**
     * Cancels hurt events for forged immunity tags, and cancels fall damage for a player riding
     * any entity that carries ForgedFamiliarId.
     */
    @SubscribeEvent
    public static void onLivingHurt(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof LivingEntity entity)) {
            return;
        }

        // Handle fire/lava immunity for forged familiars
        CompoundTag persistentData = entity.getPersistentData();
        // Each cancel returns at once, so a source cancelled by one rule never reaches the checks
        // after it.
        if (persistentData.m_128441_("ForgedFireImmune") && persistentData.m_128471_("ForgedFireImmune")) {
            // Cancel all fire and lava damage
            if (event.getSource().m_19384_() ||
                event.getSource() == DamageSource.f_19305_ || // ON_FIRE
                event.getSource() == DamageSource.f_19307_ || // IN_FIRE
                event.getSource() == DamageSource.f_19308_) { // LAVA
                event.setCanceled(true);
                return;
            }
        }

        // Handle fall damage immunity for forged familiars
        if (persistentData.m_128441_("ForgedFallDamageImmune") && persistentData.m_128471_("ForgedFallDamageImmune")) {
            // Cancel all fall damage
            if (event.getSource() == DamageSource.f_19315_) { // FALL
                // Only the FALL source is compared. Other damage to a fall-immune familiar goes
                // through unchanged.
                event.setCanceled(true);
                return;
            }
        }

        // Handle fall damage immunity when player is mounted on a forged familiar
        if (entity instanceof Player && entity.m_20159_()) {
            // Both forged spawn branches write ForgedFamiliarId, so riding either kind of forged
            // familiar protects the player. The tag's presence is enough, whatever the familiar's
            // own immunity flags say.
            Entity vehicle = entity.m_20202_();
            if (vehicle != null && vehicle.getPersistentData().m_128441_("ForgedFamiliarId")) {
                // Cancel fall damage when riding a forged familiar
                if (event.getSource() == DamageSource.f_19315_) { // FALL
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }
}
