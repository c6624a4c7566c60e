package net.eltario.factory;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.DiggerItem;
import net.minecraft.world.item.FishingRodItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.TridentItem;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.effect.BaseEmptyEffect;
import net.eltario.familiarsreimaginedapi.familiars.handler.effect.AbilityEnchantHandler;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi")
public abstract class MobEffectFactory extends BaseEmptyEffect {
    private static final Map<UUID, Long> LAST_LIFE_STEAL_TRIGGER;
    /**
     * Life steal is checked either as a global flag of this effect or as a per-state entry named
     * "lifeStealOnHit". Either one is enough.
     */
    private static void processLifeStealEffects(Player player, LivingEntity target, ServerLevel level, MobEffectFactory effect, AmplifierCache cache, float actualDamage) {
        int currentState = effect.getCurrentState(player);
        boolean hasLifeSteal = effect.hasLifeStealOnHit() || effect.hasEffectInState(currentState, "lifeStealOnHit");
        if (!hasLifeSteal)
            return;
        UUID playerId = player.m_142081_();
        long currentTime = level.m_46467_();
        // Life steal triggers at most once every 5 ticks per player
        Long lastTrigger = LAST_LIFE_STEAL_TRIGGER.get(playerId);
        // Life steal runs at most once every 5 ticks per player. The first hit, when no timestamp
        // is stored, always passes. Hits blocked by this check do not refresh the stored time, so
        // the window is measured from the last hit that actually healed.
        if (lastTrigger != null && (currentTime - lastTrigger) < 5)
            return;
        // The time is recorded before healing, so the cooldown holds even if the healing step
        // throws or heals zero.
        LAST_LIFE_STEAL_TRIGGER.put(playerId, currentTime);
        float healPercent = effect.getLifeStealPercent(cache.lifeStealOnHit);
        // Healing scales with the damage that actually landed, not the raw attack. For example,
        // 8.0 damage with a 0.25 percent heals 2.0.
        float healAmount = actualDamage * healPercent;
        player.m_5634_(healAmount);
        level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 3, 0.3, 0.3, 0.3, 0.05);
        MethodCreationFactory.playSound(player, SoundEvents.f_12275_, 0.1F, 0.4F);
    }
    /**
     * Each on-hit effect is checked on its own, so several can fire from one hit, in the order
     * written. Knockback runs before the explosion, so the explosion centres on the target's
     * position after it has been pushed.
     */
    private static void processNonLifeStealOnHitEffects(Player player, LivingEntity target, ServerLevel level, MobEffectFactory effect, AmplifierCache cache) {
        int currentState = effect.getCurrentState(player);
        if (effect.hasFireOnHit() || effect.hasEffectInState(currentState, "fireOnHit")) {
            int duration = effect.getFireOnHitDuration(cache.fireOnHit);
            // The duration getter is treated as ticks and divided by 20 before being passed in.
            // For example, 60 becomes 3, and any value below 20 becomes 0 through integer
            // division.
            target.m_20254_(duration / 20);
            level.m_8767_(ParticleTypes.f_123744_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11874_, 0.1F, 1.0F);
        }
        if (effect.hasWitherOnHit() || effect.hasEffectInState(currentState, "witherOnHit")) {
            int duration = effect.getWitherOnHitDuration(cache.witherOnHit);
            // The amplifier comes straight from the cached level, while the duration is derived
            // from it through the effect's getter. The same pattern holds for slowness, poison,
            // weakness and blindness.
            int amplifier = cache.witherOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123762_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12558_, 0.1F, 1.5F);
        }
        if (effect.hasSlownessOnHit() || effect.hasEffectInState(currentState, "slownessOnHit")) {
            int duration = effect.getSlownessOnHitDuration(cache.slownessOnHit);
            int amplifier = cache.slownessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123753_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 3, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12392_, 0.1F, 0.8F);
        }
        if (effect.hasPoisonOnHit() || effect.hasEffectInState(currentState, "poisonOnHit")) {
            int duration = effect.getPoisonOnHitDuration(cache.poisonOnHit);
            int amplifier = cache.poisonOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123749_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 4, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12434_, 0.1F, 1.2F);
        }
        if (effect.hasWeaknessOnHit() || effect.hasEffectInState(currentState, "weaknessOnHit")) {
            int duration = effect.getWeaknessOnHitDuration(cache.weaknessOnHit);
            int amplifier = cache.weaknessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123783_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 6, 0.2, 0.2, 0.2, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12551_, 0.1F, 0.8F);
        }
        if (effect.hasBlindnessOnHit() || effect.hasEffectInState(currentState, "blindnessOnHit")) {
            int duration = effect.getBlindnessOnHitDuration(cache.blindnessOnHit);
            int amplifier = cache.blindnessOnHit;
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, duration, amplifier));
            level.m_8767_(ParticleTypes.f_123765_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_12441_, 0.1F, 1.0F);
        }
        if (effect.hasFreezeOnHit() || effect.hasEffectInState(currentState, "freezeOnHit")) {
            int duration = effect.getFreezeOnHitDuration(cache.freezeOnHit);
            // Freeze time is added on top of what the target already has, so repeated hits stack
            // instead of resetting.
            target.m_146917_(target.m_146888_() + duration);
            level.m_8767_(ParticleTypes.f_175821_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 6, 0.3, 0.3, 0.3, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11983_, 0.15F, 1.5F);
        }
        if (effect.hasKnockbackOnHit() || effect.hasEffectInState(currentState, "knockbackOnHit")) {
            float knockbackStrength = effect.getKnockbackStrength(cache.knockbackOnHit);
            MethodCreationFactory.knockbackEntity(target, player, knockbackStrength);
            level.m_8767_(ParticleTypes.f_123766_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 1, 0.1, 0.1, 0.1, 0.02);
            MethodCreationFactory.playSound(player, SoundEvents.f_11913_, 0.1F, 1.5F);
        }
        if (effect.hasExplosiveOnHit() || effect.hasEffectInState(currentState, "explosiveOnHit")) {
            float radius = effect.getExplosiveRadius(cache.explosiveOnHit);
            // The explosion is attributed to the player and uses BlockInteraction.NONE, so terrain
            // is left intact whatever the radius.
            level.m_46518_(player, target.m_20185_(), target.m_20186_(), target.m_20189_(), radius, false, net.minecraft.world.level.Explosion.BlockInteraction.NONE);
            level.m_8767_(ParticleTypes.f_123813_, target.m_20185_(), target.m_20186_() + 0.5, target.m_20189_(), 5, 0.5, 0.5, 0.5, 0.1);
            MethodCreationFactory.playSound(player, SoundEvents.f_11913_, 0.15F, 1.0F);
        }
    }

    /**
     * True for any AgeableMob, or for any entity whose type string contains "villager".
     */
    private boolean isTickableEntity(LivingEntity entity) {
        if (entity instanceof AgeableMob) {
            return true;
        }
        String entityType = entity.m_6095_().toString();
        return entityType.contains("villager");
    }
    private void accelerateEntityTick(LivingEntity entity, ServerLevel level, int amplifier) {
        if (entity instanceof AgeableMob ageableMob && entity.m_6162_()) {
            int currentAge = ageableMob.m_146764_();
            if (currentAge < 0) {
                // A negative age marks a young mob. Each call moves it toward 0 by (amplifier + 1)
                // * 20 and is clamped at 0, so this only shortens growing up and never pushes the
                // age past adulthood. For example, age -1000 with amplifier 1 becomes -960.
                ageableMob.m_146762_(Math.min(0, currentAge + (amplifier + 1) * 20));
            }
        }
    }
    protected boolean shouldEnchantMainHand() { return true; }
    protected boolean shouldEnchantOffHand() { return true; }
    protected boolean shouldEnchantHelmet() { return true; }
    protected boolean shouldEnchantChestplate() { return true; }
    protected boolean shouldEnchantLeggings() { return true; }
    protected boolean shouldEnchantBoots() { return true; }
    protected Map<Enchantment, Integer> getHelmetEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getChestplateEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getLeggingsEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getBootsEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getSwordEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getAxeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getPickaxeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getShovelEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getHoeEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getBowEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getCrossbowEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getTridentEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getFishingRodEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getShearsEnchantments() { return new HashMap<>(); }
    protected Map<Enchantment, Integer> getEnchantmentsToApply() { return new HashMap<>(); }
    protected java.util.function.Predicate<Item> getEnchantmentItemFilter() { return item -> false; }
    /**
     * Only items for which the first check passes, and which hold fewer than 12 enchantments, are
     * enhanced.
     */
    protected boolean shouldEnhanceItem(ItemStack item) { return item.m_41763_() && net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(item).size() < 12; }
    protected boolean shouldApplyToMainHandOnly() { return false; }
    private void processEnchantmentEffect(Player player) {
        // Nothing is applied or removed while the player has a container open.
        if (AbilityEnchantHandler.hasOpenContainer(player)) {
            return;
        }
        int currentState = getCurrentState(player);
        boolean shouldHaveEnchantments = hasEnchantments() || hasEffectInState(currentState, "enchantments");
        if (!shouldHaveEnchantments) {
            // Removal follows the same mode as application. Granular mode only clears the slots
            // its shouldEnchant flags cover, while the other mode sweeps the whole inventory, the
            // offhand and every armor slot.
            if (hasGranularEnchantments()) {
                removeAllGranularEnchantments(player);
            } else {
                removeAllFamiliarEnchantments(player);
            }
            return;
        }
        // If any granular map is non-empty, granular mode takes priority. In that case
        // getEnchantmentsToApply and shouldApplyToMainHandOnly are not consulted here.
        if (hasGranularEnchantments()) {
            processStateAwareGranularEnchantments(player, currentState);
        } else if (shouldApplyToMainHandOnly()) {
            handleMainHandOnlyEnchantment(player);
        } else {
            handleAllValidItemsEnchantment(player);
        }
    }
    private void processStateAwareGranularEnchantments(Player player, int currentState) {
        boolean globalEnchants = hasEnchantments();
        boolean stateEnchants = hasEffectInState(currentState, "enchantments");
        boolean shouldEnchant = globalEnchants || stateEnchants;
        // This check repeats the test made in processEnchantmentEffect, so the method still
        // behaves correctly if it is called from somewhere else.
        if (!shouldEnchant) {
            removeAllGranularEnchantments(player);
            return;
        }
        if (shouldEnchantMainHand()) {
            processItemEnchantment(player, player.m_21205_());
        }
        if (shouldEnchantOffHand()) {
            processItemEnchantment(player, player.m_21206_());
        }
        if (shouldEnchantHelmet()) {
            processArmorEnchantment(player, EquipmentSlot.HEAD, getHelmetEnchantments());
        }
        if (shouldEnchantChestplate()) {
            processArmorEnchantment(player, EquipmentSlot.CHEST, getChestplateEnchantments());
        }
        if (shouldEnchantLeggings()) {
            processArmorEnchantment(player, EquipmentSlot.LEGS, getLeggingsEnchantments());
        }
        if (shouldEnchantBoots()) {
            processArmorEnchantment(player, EquipmentSlot.FEET, getBootsEnchantments());
        }
    }
    private void removeAllGranularEnchantments(Player player) {
        if (shouldEnchantMainHand()) {
            ItemStack mainHand = player.m_21205_();
            if (!mainHand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(mainHand)) {
                MethodCreationFactory.restoreEnchantments(player, mainHand);
            }
        }
        if (shouldEnchantOffHand()) {
            ItemStack offHand = player.m_21206_();
            if (!offHand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(offHand)) {
                MethodCreationFactory.restoreEnchantments(player, offHand);
            }
        }
        if (shouldEnchantHelmet()) {
            ItemStack helmet = player.m_6844_(EquipmentSlot.HEAD);
            if (!helmet.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(helmet)) {
                MethodCreationFactory.restoreEnchantments(player, helmet);
            }
        }
        if (shouldEnchantChestplate()) {
            ItemStack chestplate = player.m_6844_(EquipmentSlot.CHEST);
            if (!chestplate.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(chestplate)) {
                MethodCreationFactory.restoreEnchantments(player, chestplate);
            }
        }
        if (shouldEnchantLeggings()) {
            ItemStack leggings = player.m_6844_(EquipmentSlot.LEGS);
            if (!leggings.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(leggings)) {
                MethodCreationFactory.restoreEnchantments(player, leggings);
            }
        }
        if (shouldEnchantBoots()) {
            ItemStack boots = player.m_6844_(EquipmentSlot.FEET);
            if (!boots.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(boots)) {
                MethodCreationFactory.restoreEnchantments(player, boots);
            }
        }
    }
    private void removeAllFamiliarEnchantments(Player player) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            ItemStack item = player.m_150109_().m_8020_(i);
            if (!item.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(item)) {
                MethodCreationFactory.restoreEnchantments(player, item);
            }
        }
        ItemStack offhand = player.m_21206_();
        if (!offhand.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(offhand)) {
            MethodCreationFactory.restoreEnchantments(player, offhand);
        }
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (slot.m_20743_() == EquipmentSlot.Type.ARMOR) {
                ItemStack armor = player.m_6844_(slot);
                if (!armor.m_41619_() && MethodCreationFactory.isFamiliarEnchanted(armor)) {
                    MethodCreationFactory.restoreEnchantments(player, armor);
                }
            }
        }
    }
    /**
     * Every per-item getter is called on each check. Subclasses returning new maps pay that cost
     * every time this runs.
     */
    private boolean hasGranularEnchantments() {
        return !getHelmetEnchantments().isEmpty() ||
               !getChestplateEnchantments().isEmpty() ||
               !getLeggingsEnchantments().isEmpty() ||
               !getBootsEnchantments().isEmpty() ||
               !getSwordEnchantments().isEmpty() ||
               !getAxeEnchantments().isEmpty() ||
               !getPickaxeEnchantments().isEmpty() ||
               !getShovelEnchantments().isEmpty() ||
               !getHoeEnchantments().isEmpty() ||
               !getBowEnchantments().isEmpty() ||
               !getCrossbowEnchantments().isEmpty() ||
               !getTridentEnchantments().isEmpty() ||
               !getFishingRodEnchantments().isEmpty() ||
               !getShearsEnchantments().isEmpty();
    }
    private void processItemEnchantment(Player player, ItemStack item) {
        if (!item.m_41619_() && shouldEnhanceItem(item)) {
            int currentState = getCurrentState(player);
            if (hasEnchantments() || hasEffectInState(currentState, "enchantments")) {
                Map<Enchantment, Integer> enchants = getEnchantmentsForItem(item);
                applySpecificEnchantments(player, item, enchants);
            }
        }
    }
    private void processArmorEnchantment(Player player, EquipmentSlot slot, Map<Enchantment, Integer> enchantments) {
        ItemStack item = player.m_6844_(slot);
        // Non-armor items worn in an armor slot are skipped even if their slot flag is on.
        if (!item.m_41619_() && item.m_41720_() instanceof ArmorItem && shouldEnhanceItem(item)) {
            int currentState = getCurrentState(player);
            if (hasEnchantments() || hasEffectInState(currentState, "enchantments")) {
                applySpecificEnchantments(player, item, enchantments);
            }
        }
    }
    /**
     * Order matters. More specific tool types are tested before DiggerItem, which acts as a
     * catch-all and falls back to the pickaxe map. An item matching none of them gets an empty
     * map, so nothing is applied.
     */
    private Map<Enchantment, Integer> getEnchantmentsForItem(ItemStack item) {
        Item itemType = item.m_41720_();
        if (itemType instanceof SwordItem) return getSwordEnchantments();
        if (itemType instanceof AxeItem) return getAxeEnchantments();
        if (itemType instanceof TridentItem) return getTridentEnchantments();
        if (itemType instanceof BowItem) return getBowEnchantments();
        if (itemType instanceof CrossbowItem) return getCrossbowEnchantments();
        if (itemType instanceof PickaxeItem) return getPickaxeEnchantments();
        if (itemType instanceof ShovelItem) return getShovelEnchantments();
        if (itemType instanceof HoeItem) return getHoeEnchantments();
        if (itemType instanceof ShearsItem) return getShearsEnchantments();
        if (itemType instanceof FishingRodItem) return getFishingRodEnchantments();
        if (itemType instanceof DiggerItem) return getPickaxeEnchantments();
        return new HashMap<>();
    }
    /**
     * An empty map returns before the item is marked, so the item stays unmarked and can be
     * enchanted later.
     */
    private void applySpecificEnchantments(Player player, ItemStack item, Map<Enchantment, Integer> enchantsToApply) {
        if (enchantsToApply.isEmpty()) return;
        // An already-marked item is left alone, so its stored snapshot of the original
        // enchantments is never overwritten by already-boosted ones.
        if (MethodCreationFactory.isFamiliarEnchanted(item)) return;
        // The original enchantments are stored before the marker is set and before any change is
        // made, so that restoreEnchantments can bring the item back.
        MethodCreationFactory.storeEnchantments(item);
        // The marker is set even if no level ends up being raised below. The item therefore counts
        // as familiar-enchanted, and will be restored, whether or not it was changed.
        item.m_41784_().m_128379_("familiar_enchanted", true);
        Map<Enchantment, Integer> currentEnchants = new HashMap<>(net.minecraft.world.item.enchantment.EnchantmentHelper.m_44831_(item));
        boolean wasModified = false;
        for (Map.Entry<Enchantment, Integer> entry : enchantsToApply.entrySet()) {
            Enchantment enchant = entry.getKey();
            int desiredLevel = entry.getValue();
            int currentLevel = currentEnchants.getOrDefault(enchant, 0);
            // Levels are only ever raised, never lowered. An existing higher level is kept, and an
            // unlisted enchantment stays as it was.
            if (currentLevel < desiredLevel) {
                currentEnchants.put(enchant, desiredLevel);
                wasModified = true;
            }
        }
        // The item is written back and the sound played only when at least one level actually
        // changed.
        if (wasModified) {
            net.minecraft.world.item.enchantment.EnchantmentHelper.m_44865_(currentEnchants, item);
            ServerLevel level = MethodCreationFactory.getServerLevel(player);
            // The sound plays only when a server level is available.
            if (level != null) {
                MethodCreationFactory.playSound(player, SoundEvents.f_11887_, 0.3f, 1.2f);
            }
        }
    }

}
