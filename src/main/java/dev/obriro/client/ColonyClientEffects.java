package dev.obriro.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.obriro.colony.ColonyMiasmaWarnings;
import dev.obriro.colony.ColonyPing;
import dev.obriro.item.ColonyLensItem;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.network.ColonyNetwork.OnClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BeaconRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/** Client-side colony effects: the screen shake, the miasma fog and the locator marker. */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class ColonyClientEffects {

    /** Maximum camera rotation, in degrees, from a full-strength shake. */
    private static final float MAX_DEGREES = 2.5f;

    private ColonyClientEffects() {}

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        // While paused nothing counts down: the shake, the marker time and the miasma easing all
        // hold where they are.
        if (Minecraft.getInstance().isPaused()) return;
        // shakeAge only advances while a shake runs. Reaching shakeTicks zeroes shakeTicks, and
        // that is what ends the shake, because shakeCamera returns early on zero.
        if (OnClient.shakeTicks > 0 && ++OnClient.shakeAge >= OnClient.shakeTicks) {
            OnClient.shakeTicks = 0;
        }
        if (OnClient.markerTicksLeft > 0) OnClient.markerTicksLeft--;

        // The shift eases toward the target by at most 1/60 per tick instead of switching.
        float step = 1.0f / 60.0f;
        // A full change from 0 to 1 takes 60 ticks. The last step lands exactly on the target,
        // because the clamp passes through any difference smaller than the step.
        OnClient.miasmaShift += Mth.clamp(OnClient.miasmaTarget - OnClient.miasmaShift, -step, step);
    }

    // Tints the fog colour by the miasma shift, outside of fluids; purely client-side.
    @SubscribeEvent
    public static void miasmaFog(ViewportEvent.ComputeFogColor event) {
        float shift = OnClient.miasmaShift;
        // Water, lava and powder-snow fog keep their vanilla colour. A shift of zero or below
        // leaves every fog untouched.
        if (shift <= 0.0f || event.getCamera().getFluidInCamera() != FogType.NONE) return;
        float[] tinted = tint(event.getRed(), event.getGreen(), event.getBlue(), shift);
        event.setRed(tinted[0]);
        event.setGreen(tinted[1]);
        event.setBlue(tinted[2]);
    }

    /** The fog's own colour, laid toward the sick tint by the shift, keeping its brightness. */
    static float[] tint(float red, float green, float blue, float shift) {
        // These are luma weights. The sick tint is rescaled to the fog's brightness, so only the
        // hue moves.
        float brightness = 0.299f * red + 0.587f * green + 0.114f * blue;
        float sick = 0.299f * SICK_RED + 0.587f * SICK_GREEN + 0.114f * SICK_BLUE;
        // sick is a fixed luma of about 0.548, so the division never hits zero. For fog with
        // brightness 0.274 the scale is 0.5, giving a target of (0.25, 0.31, 0.15). Black fog
        // gives a scale of 0 and stays black.
        float scale = brightness / sick;
        // The shift is capped to 0..1, so mix never exceeds 0.6 and at least 40% of the fog's own
        // colour always remains.
        float mix = Mth.clamp(shift, 0.0f, 1.0f) * SICK_MIX;
        // Each channel is clamped because bright fog can push a target past 1. At brightness 1 the
        // scale is about 1.83, putting green near 1.13.
        return new float[]{
                Mth.clamp(Mth.lerp(mix, red, SICK_RED * scale), 0.0f, 1.0f),
                Mth.clamp(Mth.lerp(mix, green, SICK_GREEN * scale), 0.0f, 1.0f),
                Mth.clamp(Mth.lerp(mix, blue, SICK_BLUE * scale), 0.0f, 1.0f)
        };
    }

    /** The sickly tint the fog is pulled toward. */
    static final float SICK_RED = 0.50f, SICK_GREEN = 0.62f, SICK_BLUE = 0.30f;

    /** How strongly the sickness can carry the fog's own colour: mostly sick, never all. */
    static final float SICK_MIX = 0.60f;

    /** Sets the fog distances from the shift, outside of fluids. */
    @SubscribeEvent
    public static void miasmaFogDistance(ViewportEvent.RenderFog event) {
        float shift = OnClient.miasmaShift;
        // Fluid fog keeps its vanilla distances.
        if (shift <= 0.0f || event.getType() != FogType.NONE) return;
        float far = ColonyMiasmaWarnings.fogFar(shift, event.getFarPlaneDistance());
        float near = ColonyMiasmaWarnings.fogNear(shift, event.getNearPlaneDistance());
        event.setFarPlaneDistance(far);
        // Near is held at or below far, even when fogNear comes out larger.
        event.setNearPlaneDistance(Math.min(near, far));
        // NeoForge applies changed fog distances only when this event is cancelled.
        event.setCanceled(true);
    }

    /** Drop the shift the moment the world goes — it belongs to the level, not the character. */
    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The target is zeroed too; otherwise the next world would ease back up toward the old
        // level's value.
        OnClient.miasmaTarget = 0.0f;
        OnClient.miasmaShift = 0.0f;
        InfectedCarcassRenderer.forgetBodies();
    }

    // A flickering rotation of the camera — never displacement.
    // Amplitude decays over the event, weighted by the screen-effect scale option.
    @SubscribeEvent
    public static void shakeCamera(ViewportEvent.ComputeCameraAngles event) {
        if (OnClient.shakeTicks <= 0) return;
        // The partial tick keeps the motion smooth between ticks.
        float age = OnClient.shakeAge + (float) event.getPartialTick();
        // Decay is squared. Halfway through a full-strength shake at effect scale 1, the amplitude
        // is 2.5 × 0.25 = 0.625 degrees.
        float decay = Mth.clamp(1.0f - age / OnClient.shakeTicks, 0.0f, 1.0f);
        float scale = ((Double) Minecraft.getInstance().options.screenEffectScale().get()).floatValue();
        float amplitude = MAX_DEGREES * OnClient.shakeStrength * decay * decay * scale;
        // A screen-effect scale of 0, or a strength of zero or below, turns the shake off
        // entirely.
        if (amplitude <= 0.0f) return;
        // Incommensurate frequencies: it never settles into a rhythm, never loops.
        event.setYaw(event.getYaw() + amplitude * Mth.sin(age * 2.7f));
        event.setPitch(event.getPitch() + amplitude * Mth.sin(age * 3.3f + 1.0f));
        event.setRoll(event.getRoll() + amplitude * 0.5f * Mth.sin(age * 2.1f + 2.0f));
    }

    /** Colour of the beacon beam aimed at the core. */
    private static final int BEAM_COLOUR = 0xFFE040FF;

    @SubscribeEvent
    public static void drawMarker(RenderLevelStageEvent event) {
        // This event fires for every render stage; the beam is drawn once, after block entities.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (OnClient.markerCore == null) return;
        Minecraft minecraft = Minecraft.getInstance();
        // No level or player exists while joining or leaving a world.
        if (minecraft.level == null || minecraft.player == null) return;
        Vec3 camera = event.getCamera().getPosition();
        Vec3 core = Vec3.atBottomCenterOf(OnClient.markerCore);

        // Whether the marker shows depends on its remaining time, the dimension, a held locator
        // (Lens or Detector) and the distance to the core.
        double ground = core.distanceTo(minecraft.player.position());
        boolean holding = ColonyPing.holdsLocator(ColonyLensItem.holding(minecraft.player),
                CoreDetectorItem.holding(minecraft.player));
        // Distance is measured from the player rather than the camera, so third-person view does
        // not change whether the marker shows.
        if (!ColonyPing.markerShows(OnClient.markerTicksLeft,
                minecraft.level.dimension().location().equals(OnClient.markerDimension),
                holding, ground)) return;

        // The pose stack here is camera-relative, so the core is placed as an offset from the
        // camera.
        Vec3 relative = core.subtract(camera);
        // Past the horizon the beam is pulled in along the line of sight so it stays visible.
        double horizon = Math.max(32.0, minecraft.gameRenderer.getRenderDistance() * 0.75);
        // With a render distance of 128 the horizon is 96, so a core 300 blocks away is drawn 96
        // blocks out in the same direction.
        if (relative.length() > horizon) relative = relative.scale(horizon / relative.length());

        PoseStack pose = event.getPoseStack();
        pose.pushPose();
        // The beam is drawn centred on (0.5, 0.5) of a block, and atBottomCenterOf already centres
        // the core, so half a block is taken back.
        pose.translate(relative.x - 0.5, relative.y, relative.z - 0.5);
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        float day = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Drawn with the vanilla beacon beam.
        BeaconRenderer.renderBeaconBeam(pose, buffers, BeaconRenderer.BEAM_LOCATION, day,
                1.0f, minecraft.level.getGameTime(), 0, 1024, BEAM_COLOUR, 0.2f, 0.25f);
        // Both passes are flushed before the pose pops — the beam's corners are relative to it.
        buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, false));
        buffers.endBatch(RenderType.beaconBeam(BeaconRenderer.BEAM_LOCATION, true));
        pose.popPose();
    }
}
