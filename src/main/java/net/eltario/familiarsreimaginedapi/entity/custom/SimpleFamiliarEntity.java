/*
 * Wraps another entity type as a tamable familiar. It keeps the wrapped type's registry key, a
 * render scale and a familiar id in synced data, so the client can resolve the type and build a
 * local instance of it for drawing. On the server, setting the type copies up to seven attributes
 * from a temporary instance of that type. Captured NBT of the original entity is loaded into the
 * render instance when it is not empty. That NBT is saved and loaded with the type key, scale,
 * familiar id and summon owner UUID. The client builds the render instance on demand from tick,
 * the sync callback, getRenderReference or loading, and discards it on removal.
 */
package net.eltario.familiarsreimaginedapi.entity.custom;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.registries.ForgeRegistries;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarMetadata;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.util.interfaces.IFamiliarSummon;

import org.jetbrains.annotations.Nullable;

public class SimpleFamiliarEntity extends BaseFamiliarEntity implements IFamiliarSummon {

    /**
     * Registry key of the wrapped type as a string. The empty default means no type yet, and every
     * client lookup checks for that before building a ResourceLocation.
     */
    private static final EntityDataAccessor<String> WRAPPED_ENTITY_TYPE_ID =
            SynchedEntityData.m_135353_(SimpleFamiliarEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Read by getRenderScale and saved as "renderScale". The default is 1.0.
     */
    private static final EntityDataAccessor<Float> RENDER_SCALE =
            SynchedEntityData.m_135353_(SimpleFamiliarEntity.class, EntityDataSerializers.f_135029_);

    /**
     * An empty string means no familiar id, in which case getFamiliarId returns null and the
     * ambient sound falls back to super.
     */
    private static final EntityDataAccessor<String> FAMILIAR_ID =
            SynchedEntityData.m_135353_(SimpleFamiliarEntity.class, EntityDataSerializers.f_135030_);

    /**
     * Stays null until it is set or resolved from the synced key, so every user of it null-checks
     * first.
     */
    private EntityType<?> wrappedEntityType;
    /**
     * Instance of the wrapped type used only for drawing. It is null until built and set back to
     * null in m_142687_.
     */
    private LivingEntity renderReference;
    /**
     * Never null after construction. An empty tag means nothing was captured, and then the tag is
     * neither loaded into the render instance nor saved.
     */
    private CompoundTag capturedEntityData;
    /**
     * Kept apart from the owner held by the superclass so it can be written under its own
     * "summonOwnerUUID" key.
     */
    private UUID summonOwnerUUID;

    /**
     * The wrapped type starts null here and is resolved later from save data or from the synced
     * key.
     */
    public SimpleFamiliarEntity(EntityType<? extends TamableAnimal> wrapperType, Level level) {
        super(wrapperType, level);
        this.wrappedEntityType = null;
        this.capturedEntityData = new CompoundTag();
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Each key gets a default here, so later reads return "" or 1.0 rather than nothing.
        this.f_19804_.m_135372_(WRAPPED_ENTITY_TYPE_ID, "");
        this.f_19804_.m_135372_(RENDER_SCALE, 1.0f);
        this.f_19804_.m_135372_(FAMILIAR_ID, "");
    }

    public SimpleFamiliarEntity(EntityType<? extends TamableAnimal> type, Level level, EntityType<?> wrappedType) {
        super(type, level);
        // Must run before setWrappedEntityType, because createRenderReference reads
        // capturedEntityData.
        this.capturedEntityData = new CompoundTag();
        setWrappedEntityType(wrappedType);
    }

    public void setWrappedEntityType(EntityType<?> wrappedType) {
        this.wrappedEntityType = wrappedType;
        // With a null type the synced key keeps its old value, and both branches below do nothing,
        // because each checks for a null type.
        if (wrappedType != null) {
            String wrappedTypeId = ForgeRegistries.ENTITIES.getKey(wrappedType).toString();
            this.f_19804_.m_135381_(WRAPPED_ENTITY_TYPE_ID, wrappedTypeId);
        }

        // The key is synced on both sides, but only the client builds a render instance and only
        // the server copies attributes.
        if (this.f_19853_.f_46443_) {
            createRenderReference();
        } else {
            copyAttributesFromWrappedEntity();
        }
    }

    public void setRenderScale(float scale) {
        this.f_19804_.m_135381_(RENDER_SCALE, scale);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);

        // On the client, a change to WRAPPED_ENTITY_TYPE_ID re-resolves the type, and a render
        // instance is rebuilt only when the lookup gives a type.
        if (this.f_19853_.f_46443_ && WRAPPED_ENTITY_TYPE_ID.equals(key)) {
            String wrappedTypeId = this.f_19804_.m_135370_(WRAPPED_ENTITY_TYPE_ID);
            if (!wrappedTypeId.isEmpty()) {
                ResourceLocation entityTypeId = new ResourceLocation(wrappedTypeId);
                this.wrappedEntityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);

                if (this.wrappedEntityType != null) {
                    createRenderReference();
                }
            }
        }
    }

    // Builds a client-side instance of the wrapped entity type used for rendering
    @OnlyIn(Dist.CLIENT)
    private void createRenderReference() {
        if (this.wrappedEntityType != null) {
            try {
                // The cast fails for a type whose instance is not a LivingEntity. The catch below
                // swallows that, leaving renderReference as it was.
                LivingEntity entity = (LivingEntity) this.wrappedEntityType.m_20615_(Minecraft.m_91087_().f_91073_);
                if (entity != null) {
                    // With nothing captured, the render instance keeps the defaults of a fresh
                    // entity of that type.
                    if (!capturedEntityData.m_128456_()) {
                        entity.m_20258_(capturedEntityData);
                    }

                    // Copied only once here. Afterwards only f_19797_ is kept in step, by m_8119_.
                    entity.f_19797_ = this.f_19797_;
                    entity.f_19854_ = this.f_19854_;
                    entity.f_19855_ = this.f_19855_;
                    entity.f_19856_ = this.f_19856_;

                    this.renderReference = entity;
                }
            } catch (Exception e) {
            }
        }
    }

    public EntityType<?> getWrappedType() {
        return this.wrappedEntityType;
    }

    @OnlyIn(Dist.CLIENT)
    @Nullable
    public LivingEntity getRenderReference() {
        // Builds the instance for callers that ask before the client tick has done so.
        if (renderReference == null && this.f_19853_.f_46443_) {
            createRenderReference();
        }
        return renderReference;
    }

    public void setCapturedEntityData(CompoundTag data) {
        this.capturedEntityData = data.m_6426_();

        // Reloads into an existing render instance so new data shows without a rebuild. Load
        // failures are ignored.
        if (renderReference != null && this.f_19853_.f_46443_) {
            try {
                renderReference.m_20258_(capturedEntityData);
            } catch (Exception e) {
            }
        }
    }

    public CompoundTag getCapturedEntityData() {
        return this.capturedEntityData.m_6426_();
    }

    @Override
    public String getIdleAnimationName() {
        return "none";
    }

    @Override
    protected String getMovingAnimationName() {
        return "none";
    }

    @Override
    protected boolean shouldSyncPosition() {
        return true;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();

        if (this.f_19853_.f_46443_) {
            // Fallback to m_7350_: the type is resolved from the synced key once that key is
            // non-empty, and then a missing render instance is built.
            if (this.wrappedEntityType == null) {
                String typeId = this.f_19804_.m_135370_(WRAPPED_ENTITY_TYPE_ID);
                if (!typeId.isEmpty()) {
                    ResourceLocation id = new ResourceLocation(typeId);
                    this.wrappedEntityType = ForgeRegistries.ENTITIES.getValue(id);
                }
            }

            if (renderReference == null && wrappedEntityType != null) {
                createRenderReference();
            }

            if (renderReference != null) {
                // Runs every client tick so the render instance's f_19797_ always equals this
                // entity's.
                renderReference.f_19797_ = this.f_19797_;
            }
        }
    }

    public float getRenderScale() {
        return this.f_19804_.m_135370_(RENDER_SCALE);
    }

    public void setFamiliarId(ResourceLocation familiarId) {
        if (familiarId != null) {
            this.f_19804_.m_135381_(FAMILIAR_ID, familiarId.toString());
        }
    }

    public ResourceLocation getFamiliarId() {
        String idStr = this.f_19804_.m_135370_(FAMILIAR_ID);
        // Returns null both for an empty string and for a string that ResourceLocation rejects.
        if (idStr == null || idStr.isEmpty()) return null;
        try {
            return new ResourceLocation(idStr);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public UUID m_142504_() {
        return super.m_142504_();
    }

    @Override
    public void m_21816_(UUID ownerUUID) {
        super.m_21816_(ownerUUID);
        // Also recorded locally so m_7380_ can save it.
        this.summonOwnerUUID = ownerUUID;
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);

        // The wrapped type is saved by registry key, the captured data only if non-empty, the
        // scale always, the familiar id only if non-empty and the summon owner only if set.
        if (this.wrappedEntityType != null) {
            compound.m_128359_("wrappedEntityType",
                    ForgeRegistries.ENTITIES.getKey(this.wrappedEntityType).toString());
        }

        if (!this.capturedEntityData.m_128456_()) {
            compound.m_128365_("capturedEntityData", this.capturedEntityData.m_6426_());
        }

        compound.m_128350_("renderScale", this.f_19804_.m_135370_(RENDER_SCALE));

        String familiarIdStr = this.f_19804_.m_135370_(FAMILIAR_ID);
        if (familiarIdStr != null && !familiarIdStr.isEmpty()) {
            compound.m_128359_("familiarId", familiarIdStr);
        }

        if (this.summonOwnerUUID != null) {
            compound.m_128362_("summonOwnerUUID", this.summonOwnerUUID);
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);

        // Each key is read only if present, so a save lacking one keeps the current value. An
        // unparsable type key throws, and the catch leaves the rest of this block skipped.
        if (compound.m_128441_("wrappedEntityType")) {
            try {
                ResourceLocation entityTypeId = new ResourceLocation(compound.m_128461_("wrappedEntityType"));
                // Assigned even when the lookup gives null, which clears any earlier type.
                this.wrappedEntityType = ForgeRegistries.ENTITIES.getValue(entityTypeId);

                if (this.wrappedEntityType != null) {
                    // Writes the key back into synced data so clients resolve the same type.
                    this.f_19804_.m_135381_(WRAPPED_ENTITY_TYPE_ID,
                            ForgeRegistries.ENTITIES.getKey(this.wrappedEntityType).toString());
                }

                // The render instance is built before captured data is read below. It therefore
                // starts from the previous tag and is then reloaded at the next step.
                if (this.f_19853_.f_46443_ && this.wrappedEntityType != null) {
                    createRenderReference();
                }
            } catch (Exception e) {
            }
        }

        if (compound.m_128441_("capturedEntityData")) {
            this.capturedEntityData = compound.m_128469_("capturedEntityData").m_6426_();

            if (this.f_19853_.f_46443_ && renderReference != null) {
                try {
                    renderReference.m_20258_(capturedEntityData);
                } catch (Exception e) {
                }
            }
        }

        if (compound.m_128441_("renderScale")) {
            this.f_19804_.m_135381_(RENDER_SCALE, compound.m_128457_("renderScale"));
        }

        if (compound.m_128441_("familiarId")) {
            this.f_19804_.m_135381_(FAMILIAR_ID, compound.m_128461_("familiarId"));
        }

        // Only the local summon owner is restored here. The superclass handles its own owner in
        // m_7378_.
        if (compound.m_128403_("summonOwnerUUID")) {
            this.summonOwnerUUID = compound.m_128342_("summonOwnerUUID");
        }
    }

    /**
     * Creates a temporary instance in this entity's level, copies attributes from it and then
     * discards it. Any failure, such as a non-living type, is swallowed, and later steps are
     * skipped.
     */
    private void copyAttributesFromWrappedEntity() {
        if (this.wrappedEntityType != null && this.f_19853_ != null) {
            try {
                LivingEntity tempEntity = (LivingEntity) this.wrappedEntityType.m_20615_(this.f_19853_);
                if (tempEntity != null) {
                    copyAttributeIfExists(tempEntity, Attributes.f_22276_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22279_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22281_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22284_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22285_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22278_);
                    copyAttributeIfExists(tempEntity, Attributes.f_22277_);

                    this.m_21153_(this.m_21233_());
                    tempEntity.m_146870_();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Skips attributes that either entity lacks, so nothing is added that this entity does not
     * already have.
     */
    private void copyAttributeIfExists(LivingEntity source, Attribute attribute) {
        if (source.m_21051_(attribute) != null && this.m_21051_(attribute) != null) {
            this.m_21051_(attribute).m_22100_(source.m_21133_(attribute));
        }
    }

    @Override
    protected SoundEvent getCustomAmbientSound() {
        // Lookup chain: familiar id, then forged metadata, then ambient sound id, then the
        // registered sound. A null at any step returns super's sound.
        ResourceLocation id = getFamiliarId();
        if (id == null) return super.getCustomAmbientSound();
        ForgedFamiliarMetadata meta = ForgedFamiliarRegistry.getMetadata(id);
        if (meta != null) {
            ResourceLocation snd = meta.getAmbientSoundId();
            if (snd != null) {
                SoundEvent evt = ForgeRegistries.SOUND_EVENTS.getValue(snd);
                if (evt != null) return evt;
            }
        }
        return super.getCustomAmbientSound();
    }

    @Override
    protected void m_8099_() {
        super.m_8099_();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Discards the render instance and drops the reference so it is not kept after this entity
        // is removed.
        if (this.renderReference != null) {
            this.renderReference.m_146870_();
            this.renderReference = null;
        }
    }
}
