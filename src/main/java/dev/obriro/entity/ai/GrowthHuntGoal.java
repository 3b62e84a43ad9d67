/*
 * Makes hostile monsters target CoreGrowthEntity mobs. addTo attaches one such target goal at
 * priority 3 to any Monster that is neither a NeutralMob nor CoreLinked and already has target
 * goals. The target filter skips growths that are withering or held, and lets a Drowned reject
 * targets through its own okTarget check. Spiders don't start the hunt in bright light.
 */
package dev.obriro.entity.ai;

import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreGrowthEntity;

import java.util.Set;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Spider;

public final class GrowthHuntGoal extends NearestAttackableTargetGoal<CoreGrowthEntity> {
   public static final int PRIORITY = 3;

   private GrowthHuntGoal(Mob mob) {
      // The true flag makes the parent goal require line of sight to the target.
      super(mob, CoreGrowthEntity.class, true, target -> huntable(mob, target));
   }

   private static boolean huntable(Mob mob, LivingEntity target) {
      if (!(target instanceof CoreGrowthEntity growth)) return false;
      return !ColonyWithering.withering(growth)
            && !growth.held()
            && (!(mob instanceof Drowned drowned) || drowned.okTarget(growth));
   }

   @Override
   public boolean canUse() {
      // A spider starts this hunt only when the light value is under 0.5.
      if (this.mob instanceof Spider && this.mob.getLightLevelDependentMagicValue() >= 0.5F) return false;
      return super.canUse();
   }

   public static void addTo(Entity entity) {
      if (!(entity instanceof Monster mob)
         || entity instanceof NeutralMob
         || entity instanceof CoreLinked) return;
      Set<WrappedGoal> targets = mob.targetSelector.getAvailableGoals();
      if (targets.isEmpty()) return;
      // Checking for an existing GrowthHuntGoal keeps repeated calls on the same entity from
      // stacking duplicate goals.
      if (targets.stream().anyMatch(goal -> goal.getGoal() instanceof GrowthHuntGoal)) return;
      mob.targetSelector.addGoal(PRIORITY, new GrowthHuntGoal(mob));
   }
}
