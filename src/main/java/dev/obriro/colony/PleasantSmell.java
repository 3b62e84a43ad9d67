package dev.obriro.colony;

import dev.obriro.ObriRoMod;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The pleasant smell: bodies that carry it count as the colony's own. */
public final class PleasantSmell {
    public static final ResourceKey<MobEffect> EFFECT =
            ResourceKey.create(Registries.MOB_EFFECT, ObriRoMod.id("pleasant_smell"));
    public static final int COLOR = 0xC7D98A;
    public static final Smell SMELL = new Smell();

    private PleasantSmell() {}

    /** The registered effect. */
    public static Holder<MobEffect> effect() {
        return BuiltInRegistries.MOB_EFFECT.getHolderOrThrow(EFFECT);
    }

    /**
     * Whether the entity counts as the colony's own: it keeps its drops, and its kills are colony
     * kills. A body carrying the pleasant smell smells like the colony.
     */
    public static boolean colonyOwn(Entity entity) {
        return entity instanceof LivingEntity body && body.hasEffect(effect());
    }

    /** The effect itself. */
    public static final class Smell extends MobEffect {
        Smell() {
            super(MobEffectCategory.NEUTRAL, COLOR);
        }
    }
}
