// Stand-in for Minecraft 1.18.2 (client, screens, text and input, area D): written from how this mod calls it.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.math.Vector3f;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import java.util.function.Supplier;

/** The render state: the stand-in draws nothing, so every call is a no-op, except that the shader colour and texture set are kept. */
public class RenderSystem {
    private static final float[] SHADER_COLOR = {1.0F, 1.0F, 1.0F, 1.0F};
    private static ResourceLocation shaderTexture;

    protected RenderSystem() {
    }

    /** The shader colour: red, green, blue, alpha. */
    public static float[] m_157197_() {
        return SHADER_COLOR;
    }

    public static void m_157427_(Supplier<ShaderInstance> p0) {
    }

    public static void m_157429_(float p0, float p1, float p2, float p3) {
        SHADER_COLOR[0] = p0;
        SHADER_COLOR[1] = p1;
        SHADER_COLOR[2] = p2;
        SHADER_COLOR[3] = p3;
    }

    public static void m_157450_(Vector3f p0, Vector3f p1) {
    }

    /**
     * Ignores the unit number p0 and keeps one texture; Minecraft keeps one per unit.
     */
    public static void m_157456_(int p0, ResourceLocation p1) {
        shaderTexture = p1;
    }

    /** Host-side: the texture set last. */
    public static ResourceLocation shaderTexture() {
        return shaderTexture;
    }

    public static void m_69453_() {
    }

    public static void m_69461_() {
    }

    public static void m_69462_() {
    }

    public static void m_69471_() {
    }

    public static void m_69472_() {
    }

    public static void m_69478_() {
    }

    public static void m_69479_() {
    }

    public static void m_69488_(int p0, int p1, int p2, int p3) {
    }

    public static void m_69493_() {
    }

    public static void m_69835_(GlStateManager.LogicOp p0) {
    }
}
