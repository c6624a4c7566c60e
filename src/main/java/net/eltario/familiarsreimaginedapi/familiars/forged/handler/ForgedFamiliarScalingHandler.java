/*
 * Scales how entities are drawn by pushing and scaling the pose stack in RenderLivingEvent.Pre and
 * popping it in Post. A weak set records which entities were pushed so each push gets exactly one
 * pop. For summons, the nameplate event applies the inverse scale so name tags stay their normal
 * size.
 */
package net.eltario.familiarsreimaginedapi.familiars.forged.handler;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameplateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.eltario.familiarsreimaginedapi.familiars.forged.DynamicForgedFamiliarRegistry;
import net.eltario.familiarsreimaginedapi.familiars.forged.ForgedFamiliarScaleHelper;

@Mod.EventBusSubscriber(modid = "familiarsreimaginedapi", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class ForgedFamiliarScalingHandler {

	// Entities whose pose stack was pushed in the pre-render event and must be popped afterwards
	private static final Set<LivingEntity> pushedEntities = Collections.newSetFromMap(new WeakHashMap<>());

	@SubscribeEvent
	public static void onRenderLivingPre(RenderLivingEvent.Pre<?, ?> event) {
		LivingEntity entity = event.getEntity();
		
		// The same two entity types are skipped in Post, keeping pushes and pops balanced for
		// them.
		if (entity.m_6095_() == EntityType.f_20558_ || entity.m_6095_() == EntityType.f_20521_) {
			return;
		}

		// Unlike the nameplate handler, this path does not check isSummon and relies on the scale
		// alone to decide whether to scale.
		float visualScale = ForgedFamiliarScaleHelper.getForgedScale(entity);
		
		if (visualScale == 1.0f) {
			return;
		}
		
		PoseStack poseStack = event.getPoseStack();
		// The push must come before the uniform scale so that popping in Post removes exactly this
		// scale.
		poseStack.m_85836_();
		poseStack.m_85841_(visualScale, visualScale, visualScale);
		
		pushedEntities.add(entity);
	}

	@SubscribeEvent
	public static void onRenderNameplate(RenderNameplateEvent event) {
		if (!(event.getEntity() instanceof LivingEntity living)) {
			return;
		}
		
		if (!DynamicForgedFamiliarRegistry.isSummon(living)) {
			return;
		}
		
		float scale = ForgedFamiliarScaleHelper.getForgedScale(living);
		
		if (scale == 1.0f) {
			return;
		}
		
		// Undo the entity scale so the name tag keeps its normal size
		com.mojang.blaze3d.vertex.PoseStack poseStack = event.getPoseStack();
		// Inverse scale cancels the entity scale; for example, scale 2 gives 0.5, restoring the
		// tag's normal size.
		float inv = 1.0f / scale;
		poseStack.m_85841_(inv, inv, inv);
	}

	@SubscribeEvent
	public static void onRenderLivingPost(RenderLivingEvent.Post<?, ?> event) {
		LivingEntity entity = event.getEntity();
		
		if (entity.m_6095_() == EntityType.f_20558_ || entity.m_6095_() == EntityType.f_20521_) {
			return;
		}

		// Pops only for entities pushed in Pre; unscaled entities leave the stack untouched, and
		// removing the entry prevents a second pop.
		if (pushedEntities.remove(entity)) {
			event.getPoseStack().m_85849_();
		}
	}
}
