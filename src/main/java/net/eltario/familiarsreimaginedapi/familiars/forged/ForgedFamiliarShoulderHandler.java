/*
 * Keeps forged familiars riding on a player's shoulders as shoulder tags and controls the ways
 * they get on and off. A sneaking main-hand interaction turns a small, pickable familiar into a
 * tag on the first empty shoulder and discards the entity. A sneaking jump clears the forged
 * shoulders and respawns those familiars beside the player. Each player tick compares the
 * shoulders with the copies held in the two last-shoulder maps and puts back a forged tag that
 * vanished, unless the intentional-removal flag was set first. Logout moves forged shoulder tags
 * into the player's persistent data, and login rebuilds them later from registry metadata.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.handler.FamiliarEventHandler;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public class ForgedFamiliarShoulderHandler {

    /**
     * Per-player copy of the left shoulder tag as it stood after the last tick or the login
     * restore. onPlayerTick reads it to put back a forged familiar and rewrites it every tick, and
     * logout drops the entry. An empty tag here means there is nothing to restore.
     */
    private static final Map<UUID, CompoundTag> lastLeftShoulderEntity = new HashMap<>();
    /**
     * Same record for the right shoulder, kept in step with lastLeftShoulderEntity.
     */
    private static final Map<UUID, CompoundTag> lastRightShoulderEntity = new HashMap<>();

    // Intentional Sending Out Mechanic Tracking
    private static final Map<UUID, Boolean> intentionalRemoval = new HashMap<>();

    /**
     * Both shoulders are cleared together whenever at least one carries ForgedFamiliarId. The flag
     * is set so the next onPlayerTick accepts the empty shoulders instead of restoring them.
     * Nothing is spawned, so the removed familiars do not come back into the world here.
     */
    public static void clearShouldersIntentionally(Player player) {
        // Shoulder changes and the flag are only made when f_46443_ is false, which matches the
        // check at the top of onPlayerTick that consumes the flag.
        if (player.f_19853_.f_46443_) return;

        CompoundTag leftShoulder = player.m_36331_();
        CompoundTag rightShoulder = player.m_36332_();

        // A shoulder counts as forged only when its tag is non-empty and carries ForgedFamiliarId;
        // the logout and jump handlers repeat the same test.
        boolean hasForgedLeft  = !leftShoulder.m_128456_()  && leftShoulder.m_128441_("ForgedFamiliarId");
        boolean hasForgedRight = !rightShoulder.m_128456_() && rightShoulder.m_128441_("ForgedFamiliarId");

        if (hasForgedLeft || hasForgedRight) {
            player.m_36362_(new CompoundTag());
            player.m_36364_(new CompoundTag());
            // Mark as intentional removal
            intentionalRemoval.put(player.m_142081_(), true);
        }
    }

    @SubscribeEvent
    public static void onPlayerLogin(PlayerEvent.PlayerLoggedInEvent event) {
            if (event.getPlayer() instanceof ServerPlayer player) {
                UUID playerId = player.m_142081_();

                // The restore is queued on the server as a TickTask rather than run inside the
                // login event, so everything below happens at a later point than the login itself.
                player.m_20194_().m_6937_(new TickTask(5, () -> {
                            CompoundTag playerPersistentData = player.getPersistentData();

                            // Clear forged familiars from the shoulders before restoring the saved ones
                            if (player.m_36331_().m_128441_("ForgedFamiliarId")) {
                                player.m_36362_(new CompoundTag());
                            }
                            if (player.m_36332_().m_128441_("ForgedFamiliarId")) {
                                player.m_36364_(new CompoundTag());
                            }

                            // A saved left tag is rebuilt into a fresh entity snapshot. On success
                            // it goes on the shoulder and its copy seeds lastLeftShoulderEntity so
                            // the next tick treats it as present; otherwise an empty record is
                            // stored. The saved key is removed either way, so one logout is
                            // restored at most once.
                            if (playerPersistentData.m_128441_("ForgedShoulderLeft")) {
                                CompoundTag savedData = playerPersistentData.m_128469_("ForgedShoulderLeft");
                                CompoundTag reconstructedTag = reconstructShoulderEntity(savedData, player);
                                if (reconstructedTag != null && !reconstructedTag.m_128456_()) {
                                    player.m_36362_(reconstructedTag);
                                    lastLeftShoulderEntity.put(playerId, reconstructedTag.m_6426_());
                                } else {
                                    lastLeftShoulderEntity.put(playerId, new CompoundTag());
                                }
                                playerPersistentData.m_128473_("ForgedShoulderLeft");
                            } else {
                                // The record is reset to empty even without a saved tag, because
                                // ticks run before this task may have recorded a forged shoulder
                                // that was just cleared above, and onPlayerTick would otherwise
                                // put it back.
                                lastLeftShoulderEntity.put(playerId, new CompoundTag());
                            }

                            // Right shoulder follows the same steps with its own key and record.
                            if (playerPersistentData.m_128441_("ForgedShoulderRight")) {
                                CompoundTag savedData = playerPersistentData.m_128469_("ForgedShoulderRight");
                                CompoundTag reconstructedTag = reconstructShoulderEntity(savedData, player);
                                if (reconstructedTag != null && !reconstructedTag.m_128456_()) {
                                    player.m_36364_(reconstructedTag);
                                    lastRightShoulderEntity.put(playerId, reconstructedTag.m_6426_());
                                } else {
                                    lastRightShoulderEntity.put(playerId, new CompoundTag());
                                }
                                playerPersistentData.m_128473_("ForgedShoulderRight");
                            } else {
                                lastRightShoulderEntity.put(playerId, new CompoundTag());
                            }
                        }
                ));
                }
            }

        /**
         * Builds a shoulder tag by creating a new entity of the type named in the familiar's
         * metadata, loading the captured NBT and then the saved tag over it, and writing the
         * entity back out. Returns null when the saved tag lacks ForgedFamiliarId, the id has no
         * metadata, the type is not registered, or creation yields null. The entity is never added
         * to the world, but it is registered as a summon for the player.
         */
        private static CompoundTag reconstructShoulderEntity(CompoundTag savedData, ServerPlayer player) {
            if (savedData == null || savedData.m_128456_() || !savedData.m_128441_("ForgedFamiliarId")) {
                return null;
            }

            String familiarIdString = savedData.m_128461_("ForgedFamiliarId");
            ResourceLocation familiarId = new ResourceLocation(familiarIdString);

            ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);
            if (metadata == null) {
                return null;
            }

            EntityType<?> entityType = ForgeRegistries.ENTITIES.getValue(metadata.getEntityTypeId());
            if (entityType == null) {
                return null;
            }

            LivingEntity entity = (LivingEntity) entityType.m_20615_(player.f_19853_);
            if (entity == null) {
                return null;
            }

            // Captured NBT is loaded first as a base. Health, attributes, hurt and death timers
            // and absorption are stripped from the copy, so those values stay as the fresh entity
            // has them.
            if (!metadata.getCapturedEntityNBT().m_128456_()) {
                CompoundTag nbtToLoad = metadata.getCapturedEntityNBT().m_6426_();
                nbtToLoad.m_128473_("Health");
                nbtToLoad.m_128473_("Attributes");
                nbtToLoad.m_128473_("HurtTime");
                nbtToLoad.m_128473_("HurtByTimestamp");
                nbtToLoad.m_128473_("DeathTime");
                nbtToLoad.m_128473_("AbsorptionAmount");

                entity.m_20258_(nbtToLoad);
            }

            // The saved tag is loaded second so its values win over the captured base. The same
            // keys are stripped, plus id, which the new shoulder tag writes again from the entity.
            CompoundTag savedEntityData = savedData.m_6426_();
            savedEntityData.m_128473_("Health");
            savedEntityData.m_128473_("Attributes");
            savedEntityData.m_128473_("HurtTime");
            savedEntityData.m_128473_("HurtByTimestamp");
            savedEntityData.m_128473_("DeathTime");
            savedEntityData.m_128473_("AbsorptionAmount");
            savedEntityData.m_128473_("id");
            entity.m_20258_(savedEntityData);

            // Visibility is recorded and switched off before the entity is written into
            // shoulderTag; OriginalNameVisible keeps the old value so spawnShoulderEntity can
            // restore it.
            boolean wasNameVisible = entity.m_20151_();
            entity.m_20340_(false);

            // Familiar id, metadata scale and owner go into the entity's persistent data and are
            // copied onto the shoulder tag below, where onEntityJoinWorld, onPlayerTick and
            // spawnShoulderEntity look for them.
            CompoundTag entityPersistentData = entity.getPersistentData();
            entityPersistentData.m_128359_("ForgedFamiliarId", familiarIdString);
            entityPersistentData.m_128350_("ForgedFamiliarScale", metadata.getScale());
            entityPersistentData.m_128362_("ForgedFamiliarOwner", player.m_142081_());

            DynamicForgedFamiliarRegistry.registerSummon(entity, player.m_142081_(), familiarId);

            CompoundTag shoulderTag = new CompoundTag();
            // id is written before the entity's own data so spawnShoulderEntity can resolve the
            // entity type from it.
            shoulderTag.m_128359_("id", entity.m_20078_());
            entity.m_20240_(shoulderTag);
            shoulderTag.m_128379_("OriginalNameVisible", wasNameVisible);
            shoulderTag.m_128359_("ForgedFamiliarId", familiarIdString);
            shoulderTag.m_128350_("ForgedFamiliarScale", metadata.getScale());
            shoulderTag.m_128362_("ForgedFamiliarOwner", player.m_142081_());

            return shoulderTag;
        }

        /**
         * Forged shoulder tags are moved into the player's persistent data under
         * ForgedShoulderLeft and ForgedShoulderRight, and those shoulders are cleared so
         * onPlayerLogin can rebuild them. The three per-player map entries are removed whatever
         * the shoulders held.
         */
        @SubscribeEvent
        public static void onPlayerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
                if (event.getPlayer() instanceof ServerPlayer player) {
                    UUID playerId = player.m_142081_();
                    CompoundTag leftShoulder = player.m_36331_();
                    CompoundTag rightShoulder = player.m_36332_();

                    boolean hasForgedLeft  = !leftShoulder.m_128456_()  && leftShoulder.m_128441_("ForgedFamiliarId");
                    boolean hasForgedRight = !rightShoulder.m_128456_() && rightShoulder.m_128441_("ForgedFamiliarId");

                    if (hasForgedLeft || hasForgedRight) {
                        CompoundTag playerPersistentData = player.getPersistentData();

                        if (hasForgedLeft) {
                            playerPersistentData.m_128365_("ForgedShoulderLeft", leftShoulder.m_6426_());
                        }
                        if (hasForgedRight) {
                           playerPersistentData.m_128365_("ForgedShoulderRight", rightShoulder.m_6426_());
                        }

                        // Only forged shoulders are cleared; a non-forged shoulder tag stays with
                        // the player.
                        if (hasForgedLeft) {
                            player.m_36362_(new CompoundTag());
                        }
                        if (hasForgedRight) {
                            player.m_36364_(new CompoundTag());
                        }
                    }

                    lastLeftShoulderEntity.remove(playerId);
                    lastRightShoulderEntity.remove(playerId);
                    intentionalRemoval.remove(playerId);
                }
            }


    // Event Handlers for Shoulder Mount Mechanics

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Runs at highest priority so it can cancel the interaction first. Only a sneaking
        // main-hand use on a living entity whose persistent data names a pickable familiar with
        // known metadata goes further.
        Player player = event.getPlayer();
        if (!player.m_6144_() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        if (!(event.getTarget() instanceof LivingEntity targetEntity)) {
            return;
        }

        if (!targetEntity.getPersistentData().m_128441_("ForgedFamiliarId")) {
            return;
        }

        String familiarIdString = targetEntity.getPersistentData().m_128461_("ForgedFamiliarId");
        ResourceLocation familiarId = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(familiarId);

        if (metadata == null) {
            return;
        }

        if (!metadata.isPickable()) {
            return;
        }

        // The limit is the entity height times the metadata scale. A height of 0.9 at scale 0.5
        // gives 0.45 and is picked up; at scale 0.6 it gives 0.54 and is refused.
        float entityHeight = targetEntity.m_6972_(targetEntity.m_20089_()).f_20378_;
        float scale = metadata.getScale();
        if (entityHeight * scale > 0.5f) {
            return;
        }

        // id goes in first so the saved tag names the entity type for spawnShoulderEntity.
        CompoundTag shoulderTag = new CompoundTag();
        shoulderTag.m_128359_("id", targetEntity.m_20078_());

        boolean wasNameVisible = targetEntity.m_20151_();
        targetEntity.m_20340_(false);

        targetEntity.m_20240_(shoulderTag);
        shoulderTag.m_128379_("OriginalNameVisible", wasNameVisible);

        // Scale and owner are copied only when the entity's persistent data has them; without an
        // owner, spawnShoulderEntity falls back to the player who drops it.
        CompoundTag persistentData = targetEntity.getPersistentData();
        shoulderTag.m_128359_("ForgedFamiliarId", familiarIdString);
        if (persistentData.m_128441_("ForgedFamiliarScale")) {
            shoulderTag.m_128350_("ForgedFamiliarScale", persistentData.m_128457_("ForgedFamiliarScale"));
        }
        if (persistentData.m_128441_("ForgedFamiliarOwner")) {
            shoulderTag.m_128362_("ForgedFamiliarOwner", persistentData.m_128342_("ForgedFamiliarOwner"));
        }

        CompoundTag leftShoulder = player.m_36331_();
        CompoundTag rightShoulder = player.m_36332_();

        // The left shoulder is filled first; the right is used only when the left is taken.
        if (leftShoulder.m_128456_()) {
            player.m_36362_(shoulderTag);
        } else if (rightShoulder.m_128456_()) {
            player.m_36364_(shoulderTag);
        } else {
            // Both shoulders occupied: the familiar stays, so give its name visibility back
            targetEntity.m_20340_(wasNameVisible);
            return;
        }

        // The entity is discarded only after a shoulder has taken its tag, so full shoulders never
        // lose the familiar.
        targetEntity.m_146870_();

        if (!player.f_19853_.f_46443_) {
            FamiliarEventHandler.equippedFamiliarMap.remove(player.m_142081_());
        }

        // Canceling keeps the interaction from reaching the target and lower-priority handlers.
        event.setCanceled(true);
    }

    /**
     * Sneak-jumping drops forged familiars. The flag is set so the next player tick keeps the
     * shoulders empty, and the local tags fetched before clearing are used for spawning. Shoulders
     * are cleared before spawning, so that onEntityJoinWorld, if it sees the new entity, finds no
     * matching shoulder tag and keeps it.
     */
    @SubscribeEvent
    public static void onLivingJump(LivingEvent.LivingJumpEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        if (player.f_19853_.f_46443_) return;

        if (!player.m_6144_()) return;

        CompoundTag leftShoulder = player.m_36331_();
        CompoundTag rightShoulder = player.m_36332_();

        boolean hasForgedLeft = !leftShoulder.m_128456_() && leftShoulder.m_128441_("ForgedFamiliarId");
        boolean hasForgedRight = !rightShoulder.m_128456_() && rightShoulder.m_128441_("ForgedFamiliarId");

        if (!hasForgedLeft && !hasForgedRight) return;

        intentionalRemoval.put(player.m_142081_(), true);

        if (hasForgedLeft) {
            player.m_36362_(new CompoundTag());
        }
        if (hasForgedRight) {
            player.m_36364_(new CompoundTag());
        }

        ServerPlayer serverPlayer = (ServerPlayer) player;
        // The boolean picks the side of the player on which each familiar is placed.
        if (hasForgedLeft) {
            spawnShoulderEntity(serverPlayer, leftShoulder, true);
        }
        if (hasForgedRight) {
            spawnShoulderEntity(serverPlayer, rightShoulder, false);
        }
    }

    /**
     * Cancels and discards a familiar joining the world when a nearby player owns it and still
     * carries a shoulder tag with the same familiar id, so the carried copy stays the only one.
     */
    @SubscribeEvent
    public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
        if (event.getWorld().m_5776_()) return;

        if (!(event.getEntity() instanceof LivingEntity entity)) return;
        if (!entity.getPersistentData().m_128441_("ForgedFamiliarId")) return;

        // Matching uses the familiar id, not the entity, so any entity with that id owned by the
        // carrier is dropped while a matching tag sits on either shoulder.
        String familiarId = entity.getPersistentData().m_128461_("ForgedFamiliarId");

        // Drop duplicates of a familiar that a nearby player still carries on a shoulder
        for (Player player : event.getWorld().m_6907_()) {
            if (player.m_20280_(entity) > 4.0) continue;
            // Only the carrier's own familiar is a duplicate; another owner's of the same kind stays.
            if (!entity.getPersistentData().m_128403_("ForgedFamiliarOwner")
                    || !player.m_142081_().equals(entity.getPersistentData().m_128342_("ForgedFamiliarOwner"))) continue;

            CompoundTag leftShoulder = player.m_36331_();
            CompoundTag rightShoulder = player.m_36332_();

            boolean matchesLeft = !leftShoulder.m_128456_() &&
                                 leftShoulder.m_128441_("ForgedFamiliarId") &&
                                 leftShoulder.m_128461_("ForgedFamiliarId").equals(familiarId);

            boolean matchesRight = !rightShoulder.m_128456_() &&
                                  rightShoulder.m_128441_("ForgedFamiliarId") &&
                                  rightShoulder.m_128461_("ForgedFamiliarId").equals(familiarId);

            if (matchesLeft || matchesRight) {
                event.setCanceled(true);
                entity.m_146870_();
                return;
            }
        }
    }

    /**
     * At the end of each tick, a shoulder that has become empty gets back the forged tag recorded
     * on the previous tick, and copies of the resulting shoulders are stored. Example: a forged
     * tag on the left at one tick and an empty left at the next, with no flag, puts the old tag
     * back on the left.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.player.f_19853_.f_46443_) return;

        Player player = event.player;
        UUID playerId = player.m_142081_();

        CompoundTag currentLeft = player.m_36331_();
        CompoundTag currentRight = player.m_36332_();

        // The flag covers one tick only: it is removed as soon as it is read, and the current
        // shoulders are recorded as they are with no restore.
        boolean wasIntentionalRemoval = intentionalRemoval.getOrDefault(playerId, false);
        if (wasIntentionalRemoval) {
            intentionalRemoval.remove(playerId);
            lastLeftShoulderEntity.put(playerId, currentLeft.m_6426_());
            lastRightShoulderEntity.put(playerId, currentRight.m_6426_());
            return;
        }

        CompoundTag lastLeft = lastLeftShoulderEntity.get(playerId);
        CompoundTag lastRight = lastRightShoulderEntity.get(playerId);

        // Put back forged familiars that left a shoulder without an intentional removal
        if (lastLeft != null && !lastLeft.m_128456_() && lastLeft.m_128441_("ForgedFamiliarId")) {
            // Only an empty shoulder is refilled; a shoulder now holding some other tag is left
            // alone and becomes the new record.
            if (currentLeft.m_128456_()) {
                // Separate copies go to the shoulder and to currentLeft so the stored record and
                // the player's tag are not one instance.
                player.m_36362_(lastLeft.m_6426_());
                currentLeft = lastLeft.m_6426_();
            }
        }

        if (lastRight != null && !lastRight.m_128456_() && lastRight.m_128441_("ForgedFamiliarId")) {
            if (currentRight.m_128456_()) {
                player.m_36364_(lastRight.m_6426_());
                currentRight = lastRight.m_6426_();
            }
        }

        // Update Stores
        lastLeftShoulderEntity.put(playerId, currentLeft.m_6426_());
        lastRightShoulderEntity.put(playerId, currentRight.m_6426_());
    }

    /**
     * Turns a shoulder tag back into a living entity: resolves the type from id, loads the tag,
     * restores name visibility, rewrites the forged persistent data and registers the summon, then
     * places it beside the player. An empty tag, an unknown id or a null entity ends the call with
     * nothing spawned.
     */
    private static void spawnShoulderEntity(ServerPlayer player, CompoundTag shoulderTag, boolean isLeftShoulder) {
        if (shoulderTag.m_128456_()) return;

        String entityId = shoulderTag.m_128461_("id");
        EntityType<?> entityType = EntityType.m_20632_(entityId).orElse(null);
        if (entityType == null) return;

        LivingEntity entity = (LivingEntity) entityType.m_20615_(player.f_19853_);
        if (entity == null) return;

        entity.m_20258_(shoulderTag);

        if (shoulderTag.m_128441_("OriginalNameVisible")) {
            entity.m_20340_(shoulderTag.m_128471_("OriginalNameVisible"));
        }

        String familiarIdString = shoulderTag.m_128461_("ForgedFamiliarId");
        if (!familiarIdString.isEmpty()) {
            CompoundTag entityPersistentData = entity.getPersistentData();
            entityPersistentData.m_128359_("ForgedFamiliarId", familiarIdString);

            if (shoulderTag.m_128441_("ForgedFamiliarScale")) {
                entityPersistentData.m_128350_("ForgedFamiliarScale", shoulderTag.m_128457_("ForgedFamiliarScale"));
            }
            if (shoulderTag.m_128441_("ForgedFamiliarOwner")) {
                entityPersistentData.m_128362_("ForgedFamiliarOwner", shoulderTag.m_128342_("ForgedFamiliarOwner"));
            }

            ResourceLocation familiarId = new ResourceLocation(familiarIdString);
            // The owner falls back to the player dropping the familiar when the tag has none.
            UUID ownerUUID = shoulderTag.m_128441_("ForgedFamiliarOwner") ?
                shoulderTag.m_128342_("ForgedFamiliarOwner") : player.m_142081_();
            DynamicForgedFamiliarRegistry.registerSummon(entity, ownerUUID, familiarId);
        }

        ResourceLocation resourceLocation = new ResourceLocation(familiarIdString);
        ForgedFamiliarMetadata metadata = ForgedFamiliarRegistry.getMetadata(resourceLocation);

        // Offsets start at 0.4 sideways (positive for left, negative for right) and 1.3 up. The
        // metadata X offset is subtracted on the left and added on the right so it mirrors between
        // shoulders, while Y and Z are added on both.
        double baseX = isLeftShoulder ? 0.4 : -0.4;
        double shoulderHeight = 1.3;

        double xOffset = baseX;
        double yOffset = shoulderHeight;
        double zOffset = 0.0;

        if (metadata != null) {
            xOffset += isLeftShoulder ? -metadata.getPickableOffsetX() : metadata.getPickableOffsetX();
            yOffset += metadata.getPickableOffsetY();
            zOffset += metadata.getPickableOffsetZ();
        }

        // The horizontal offset is rotated by the player's yaw, converted from degrees. At yaw 0
        // an X offset of 0.4 with Z 0 stays at X 0.4; at yaw 90 it becomes X 0 and Z 0.4.
        double yaw = Math.toRadians(player.m_146908_());
        double rotatedX = xOffset * Math.cos(yaw) - zOffset * Math.sin(yaw);
        double rotatedZ = xOffset * Math.sin(yaw) + zOffset * Math.cos(yaw);

        Vec3 playerPos = player.m_20182_();
        // The entity gets the rotated point, with the player's yaw and 0.0 as its angles.
        entity.m_7678_(playerPos.f_82479_ + rotatedX, playerPos.f_82480_ + yOffset, playerPos.f_82481_ + rotatedZ,
                     player.m_146908_(), 0.0f);

        player.f_19853_.m_7967_(entity);
    }
}
