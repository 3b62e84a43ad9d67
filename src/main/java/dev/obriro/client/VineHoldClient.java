package dev.obriro.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.obriro.colony.Stun;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.VineHold;
import dev.obriro.network.ColonyNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Client side of a vine hold. {@link ClientTickEvent.Pre} finds the vine holding the
 * local player and pulls the player toward the hold target ({@link VineHold}).
 * {@link RenderFrameEvent.Pre} guides the camera toward the hold direction
 * ({@link VineHold#guideLook}). Attack presses send a struggle packet.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class VineHoldClient {

    /** The vine holding the local player, looked up each tick. */
    @Nullable
    private static CoreVineEntity holding;
    /** Last view angle to the hold direction; NaN outside a hold. */
    private static double lastAngle = Double.NaN;

    private VineHoldClient() {}

    @Nullable
    private static CoreVineEntity holdingMe(LocalPlayer player) {
        // The search covers 8 blocks around the player and takes the first match. If several vines
        // claim the player, the list order decides.
        for (CoreVineEntity vine : player.level().getEntitiesOfClass(CoreVineEntity.class,
                player.getBoundingBox().inflate(8.0D),
                v -> v.isAlive() && v.heldEntityId() == player.getId())) {
            return vine;
        }
        return null;
    }

    @SubscribeEvent
    public static void tether(ClientTickEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        // Spectators and flying players are never held, so neither the pull nor the camera guide
        // applies to them.
        holding = player == null || mc.level == null
                || player.isSpectator() || player.getAbilities().flying
                ? null : holdingMe(player);
        if (holding == null) {
            // Clearing the angle means the next hold starts without a stale previous angle.
            lastAngle = Double.NaN;
            return;
        }
        // While paused the hold is still tracked, but no pull is applied.
        if (mc.isPaused()) return;
        Vec3 spot = holding.syncedHoldSpot();
        if (spot == null) return; // no synced hold spot yet
        Vec3 toYarn = spot.subtract(holding.position());
        Vec3 away = VineHold.away(toYarn);
        Vec3 target = VineHold.target(player.level(), spot, away,
                player.getBbWidth(), player.level().getGameTime());
        player.setDeltaMovement(VineHold.pull(player.position(), player.getDeltaMovement(), target));
        // Fall distance is reset every pulled tick, so the tether motion never adds up to fall
        // damage.
        player.fallDistance = 0.0F;
    }

    @SubscribeEvent
    public static void guide(RenderFrameEvent.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        CoreVineEntity vine = holding;
        if (player == null || vine == null || vine.isRemoved() || mc.isPaused() || Stun.stunned(player)) return;
        Vec3 spot = vine.syncedHoldSpot();
        if (spot == null) return;
        Vec3 away = VineHold.away(spot.subtract(vine.position()));
        double reach = CoreVineEntity.holdLookDegrees();
        // The step is capped at 5 ticks so a long frame stall can't turn the camera in one large
        // jump.
        double dt = Math.min(5.0D, event.getPartialTick().getRealtimeDeltaTicks());
        float yaw = player.getYRot(), pitch = player.getXRot();
        float[] look = VineHold.guideLook(yaw, pitch, away, reach, dt, lastAngle);
        // Shift the previous rotation by the same turn so render interpolation
        // doesn't jump.
        float turnY = look[0] - yaw, turnX = look[1] - pitch;
        player.setYRot(look[0]);
        player.setXRot(look[1]);
        player.yRotO += turnY;
        player.xRotO += turnX;
        // This angle is saved for the next frame's guideLook call.
        lastAngle = VineHold.angle(look[0], look[1], away);
    }

    /**
     * Attack presses, by mouse button or by key, ask for a struggle while a vine
     * holds the player.
     */
    @SubscribeEvent
    public static void attackButton(InputEvent.MouseButton.Pre event) {
        Minecraft mc = Minecraft.getInstance();
        // Presses count only when no screen is open, so clicks in menus don't send a struggle.
        if (event.getAction() == InputConstants.PRESS && mc.screen == null
                && mc.options.keyAttack.matchesMouse(event.getButton())) {
            struggle();
        }
    }

    @SubscribeEvent
    public static void attackKey(InputEvent.Key event) {
        Minecraft mc = Minecraft.getInstance();
        if (event.getAction() == InputConstants.PRESS && mc.screen == null
                && mc.options.keyAttack.matches(event.getKey(), event.getScanCode())) {
            struggle();
        }
    }

    private static void struggle() {
        CoreVineEntity vine = holding;
        // A struggle is sent only while the held vine is alive and a server connection exists. The
        // input event itself is not cancelled, so the normal attack still goes through.
        if (vine == null || !vine.isAlive() || Minecraft.getInstance().getConnection() == null) return;
        PacketDistributor.sendToServer(ColonyNetwork.VineStruggle.INSTANCE);
    }

}
