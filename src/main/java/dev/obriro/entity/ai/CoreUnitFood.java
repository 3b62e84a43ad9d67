/*
 * Sends hurt, calm mobs to core storage to eat cooked beef or bread. On each tick, tick decides
 * whether the mob qualifies and picks the food. It then either eats when the storage block is
 * within reach and in sight, or walks there while tracking progress. Per-mob state lives in static
 * maps keyed by the mob: the current trip, a retry time after a failed trip, the next allowed
 * bite, and the last seen health used to detect fresh damage. onTrip lets other code see that a
 * walk to food is under way.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.UnitMind;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class CoreUnitFood {
   public static final float HEAL = 8.0F;
   public static final float BREAD_HEAL = 5.0F;
   private static final long CALM_TICKS = 100L;
   private static final double REACH = 4.5D;
   private static final int NO_PROGRESS_TRIES = 200;
   private static final int TRIP_TRIES = 1200;
   private static final long RETRY_TICKS = 1200L;
   private static final long BITE_TICKS = 32L;
   private static final long NEVER = Long.MIN_VALUE;
   /**
    * These are WeakHashMaps, so entries for mobs that are no longer referenced can be collected
    * without explicit removal.
    */
   private static final Map<Mob, CoreUnitFood.Trip> TRIPS = new WeakHashMap<>();
   private static final Map<Mob, Long> RETRY_AFTER = new WeakHashMap<>();
   private static final Map<Mob, Long> NEXT_BITE = new WeakHashMap<>();
   private static final Map<Mob, CoreUnitFood.Seen> SEEN = new WeakHashMap<>();

   private CoreUnitFood() {
   }

   /**
    * True only while a trip entry exists, the mob has no target, and it is still hurt enough; tick
    * is the only place trips are cleared.
    */
   public static boolean onTrip(Mob unit) {
      return unit != null && TRIPS.containsKey(unit) && unit.getTarget() == null && hurtEnough(unit);
   }

   public static boolean tick(Mob unit, CoreBlockEntity core) {
      if (unit != null && core != null && unit.isAlive() && unit.level() instanceof ServerLevel level) {
         long now = level.getGameTime();
         boolean calm = calm(unit, now);
         // Any tick where the mob doesn't qualify drops the trip so a later trip starts fresh;
         // retry and bite times are kept.
         if (!hurtEnough(unit) || !calm) {
            TRIPS.remove(unit);
            return false;
         }
         Long retry = RETRY_AFTER.get(unit);
         // After a failed trip the mob waits until the stored game time; for example, failing at
         // tick 5000 blocks new trips until 6200.
         if (retry != null && now < retry) return false;
         // Bread is chosen only when no cooked beef is stored and some bread is; otherwise beef is
         // chosen, and a missing storage source for it ends the attempt below.
         Item food = core.countStored(Items.COOKED_BEEF) <= 0 && core.countStored(Items.BREAD) != 0
               ? Items.BREAD
               : Items.COOKED_BEEF;
         BlockPos storage = core.storageSource(food).orElse(null);
         if (storage == null) {
            TRIPS.remove(unit);
            return false;
         }
         // Once in reach, the mob eats one item every 32 ticks, standing still and restating its
         // intent between bites.
         if (inReach(unit, core, storage)) {
            TRIPS.remove(unit);
            Long next = NEXT_BITE.get(unit);
            if (next != null && now < next) {
               unit.getNavigation().stop();
               UnitMind.think(unit, food == Items.BREAD ? "Eating bread to heal" : "Eating cooked beef to heal", storage);
               return true;
            }
            ItemStack beef = core.takeStoredNear(unit, food, 1);
            // If no item can be taken, tick returns false without setting a bite time.
            if (beef.isEmpty()) return false;
            eat(unit, level, beef);
            NEXT_BITE.put(unit, now + 32L);
            return true;
         }
         CoreUnitFood.Trip trip = TRIPS.computeIfAbsent(unit, ignored -> new CoreUnitFood.Trip());
         // A new storage target resets best distance and progress, but tries keeps counting across
         // targets within one trip.
         if (!storage.equals(trip.storage)) {
            trip.storage = storage;
            trip.best = Double.MAX_VALUE;
            trip.sinceProgress = 0;
         }
         double distance = unit.distanceToSqr(Vec3.atCenterOf(storage));
         // Progress means ending up more than one block closer than the best so far. For example,
         // from best 100 (10 blocks), 81 (9 blocks) is not strictly less than 9, so it counts as
         // no progress, while 80 does count.
         if (Math.sqrt(distance) < Math.sqrt(trip.best) - 1.0) {
            trip.best = distance;
            trip.sinceProgress = 0;
         } else {
            trip.sinceProgress++;
         }
         // Walking continues for at most 1200 ticks in total and 200 ticks in a row without
         // progress. After that the trip ends and a retry waits 1200 ticks.
         if (++trip.tries <= 1200 && trip.sinceProgress <= 200) {
            UnitMind.think(unit, food == Items.BREAD ? "Eating bread to heal" : "Eating cooked beef to heal", storage);
            if (unit instanceof CoreWorkerEntity worker) worker.moveToWorkPosition(storage);
            else CoreMovement.moveToWorkPosition(unit, storage);
            return true;
         }
         TRIPS.remove(unit);
         RETRY_AFTER.put(unit, now + 1200L);
         UnitMind.failed(
            unit,
            "Could not get to the " + (food == Items.BREAD ? "bread" : "cooked beef") + " in storage at "
               + storage.toShortString()
               + "; tries again in a minute"
         );
         return false;
      } else {
         return false;
      }
   }

   private static boolean hurtEnough(Mob unit) {
      float health = unit.getHealth();
      float max = unit.getMaxHealth();
      // Hurt enough means below max health and either at or under 60% of it or missing at least 8
      // points. For example, with max 40 and health 33, the mob is missing 7 and is above 24, so
      // it doesn't qualify.
      return health < max && (health <= max * 0.6F || max - health >= 8.0F);
   }

   /**
    * Also records health on every call: a drop since the last call stamps the hurt time as now.
    * The mob is calm only with no target, no hurt animation, no last attacker, and at least 100
    * ticks since the last recorded drop.
    */
   private static boolean calm(Mob unit, long now) {
      CoreUnitFood.Seen seen = SEEN.get(unit);
      // Long.MIN_VALUE means no drop has been seen. The equality test short-circuits before the
      // subtraction, so now - hurtAt never overflows.
      long hurtAt = seen == null ? Long.MIN_VALUE : seen.hurtAt();
      if (seen != null && unit.getHealth() < seen.health()) {
         hurtAt = now;
      }

      SEEN.put(unit, new CoreUnitFood.Seen(unit.getHealth(), hurtAt));
      return unit.getTarget() == null
         && unit.hurtTime <= 0
         && unit.getLastHurtByMob() == null
         && (hurtAt == Long.MIN_VALUE || now - hurtAt >= 100L);
   }

   /**
    * Besides the core's own reach check, this needs a clear line from the eyes to the storage
    * block's centre or to one of six points 0.45 off its faces. Each point must be within 4.5
    * blocks, which is 20.25 squared. A ray that hits nothing, or hits the storage block itself,
    * counts.
    */
   private static boolean inReach(Mob unit, CoreBlockEntity core, BlockPos storage) {
      if (!core.storageInReach(unit, storage)) {
         return false;
      } else {
         Vec3 eyes = unit.getEyePosition();
         Vec3 center = Vec3.atCenterOf(storage);

         for (int point = 0; point < 7; point++) {
            // Points 1 to 6 map to direction data values 0 to 5.
            Vec3 aim = point == 0 ? center : center.relative(Direction.from3DDataValue(point - 1), 0.45);
            if (!(eyes.distanceToSqr(aim) > 20.25)) {
               BlockHitResult hit = unit.level()
                  .clip(new ClipContext(eyes, aim, ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, unit));
               if (hit.getType() == HitResult.Type.MISS || hit.getBlockPos().equals(storage)) {
                  return true;
               }
            }
         }

         return false;
      }
   }

   /**
    * Plays the eating sound at volume 0.5 or 1.0 and sends eight item particles just in front of
    * the face. It then heals 5 for bread or 8 for anything else.
    */
   private static void eat(Mob unit, ServerLevel level, ItemStack beef) {
      unit.swing(InteractionHand.MAIN_HAND);
      level.playSound(
         null,
         unit.getX(),
         unit.getY(),
         unit.getZ(),
         SoundEvents.GENERIC_EAT,
         unit.getSoundSource(),
         0.5F + 0.5F * unit.getRandom().nextInt(2),
         (unit.getRandom().nextFloat() - unit.getRandom().nextFloat()) * 0.2F + 1.0F
      );
      Vec3 look = unit.getLookAngle();
      level.sendParticles(
         new ItemParticleOption(ParticleTypes.ITEM, beef),
         unit.getX() + look.x * 0.4,
         unit.getEyeY() - 0.1,
         unit.getZ() + look.z * 0.4,
         8,
         0.1,
         0.1,
         0.1,
         0.05
      );
      unit.heal(beef.is(Items.BREAD) ? 5.0F : 8.0F);
   }

   /**
    * Progress for the current walk: the target storage, the best squared distance, ticks since the
    * last gain, and total ticks.
    */
   private static final class Trip {
      BlockPos storage;
      double best = Double.MAX_VALUE;
      int sinceProgress;
      int tries;
   }

   /**
    * Health at the last calm check, and the game time of the last detected drop.
    */
   private record Seen(float health, long hurtAt) {
   }
}
