/*
 * A thrown bottle that, when it hits anything on the server, bursts an herbicide cloud at the hit
 * point through ColonyTools.herbicide, naming its owner as thrower and itself as the canister,
 * then removes itself.
 */
package dev.obriro.entity;

import dev.obriro.colony.ColonyTools;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableItemProjectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/**
 * The thrown Herbicide Sprayer bottle. On impact it bursts through
 * {@link ColonyTools#herbicide} and is discarded.
 */
public final class HerbicideEntity extends ThrowableItemProjectile {

    public HerbicideEntity(EntityType<? extends HerbicideEntity> type, Level level) {
        super(type, level);
    }

    public HerbicideEntity(Level level, LivingEntity thrower) {
        super(ModEntities.HERBICIDE, thrower, level);
    }

    @Override
    protected Item getDefaultItem() {
        return ModBlocks.HERBICIDE;
    }

    @Override
    protected double getDefaultGravity() {
        // Lost from the downward speed each tick.
        return 0.05;
    }

    @Override
    protected void onHit(HitResult hit) {
        super.onHit(hit);
        // Clients do nothing here. The isRemoved check stops an already discarded bottle from
        // bursting a second time.
        if (!(level() instanceof ServerLevel level) || isRemoved()) return;

        ColonyTools.herbicide(level, hit.getLocation(), getOwner(), this);
        // The bottle is discarded only after the burst has used it as the damage source.
        discard();
    }
}
