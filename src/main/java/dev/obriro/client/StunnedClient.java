package dev.obriro.client;

import dev.obriro.colony.Stun;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CalculatePlayerTurnEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/** Takes the camera and the keyboard while the player is stunned. */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class StunnedClient {
    /** The mouse sensitivity at which the mouse no longer turns the camera. */
    private static final double NO_TURN = -1.0 / 3.0;

    private StunnedClient() {
    }

    private static boolean stunned() {
        LocalPlayer player = Minecraft.getInstance().player;
        // No player means not in a world, which counts as not stunned.
        return player != null && Stun.stunned(player);
    }

    /** The mouse does not turn the camera, and cinematic camera is switched off. */
    @SubscribeEvent
    public static void noTurning(CalculatePlayerTurnEvent event) {
        if (!stunned()) {
            return;
        }
        event.setMouseSensitivity(NO_TURN);
        // Cinematic camera is switched off as well while stunned.
        event.setCinematicCameraEnabled(false);
    }

    /** Clears all movement input, including jumping and sneaking. */
    @SubscribeEvent
    public static void noMoving(MovementInputUpdateEvent event) {
        // Checks the entity the input belongs to rather than the client's current player.
        if (!Stun.stunned(event.getEntity())) {
            return;
        }
        Input input = event.getInput();
        // Both the impulses and the key flags are cleared, so no movement survives from either.
        input.forwardImpulse = 0.0F;
        input.leftImpulse = 0.0F;
        input.right = false;
        input.left = false;
        input.down = false;
        input.up = false;
        input.jumping = false;
        input.shiftKeyDown = false;
    }

    /** Cancels interaction key presses without swinging the hand. */
    @SubscribeEvent
    public static void noUsing(InputEvent.InteractionKeyMappingTriggered event) {
        if (!stunned()) {
            return;
        }
        // Without this the cancelled press would still swing the hand.
        event.setSwingHand(false);
        event.setCanceled(true);
    }
}
