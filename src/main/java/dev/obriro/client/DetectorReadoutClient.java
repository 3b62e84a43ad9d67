package dev.obriro.client;

import java.util.Optional;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FastColor;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/** Shows two-line overlay messages as a centred two-line readout above the hotbar bars, fading
 *  out at the end; a message without a line break clears the readout and is left to vanilla. */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class DetectorReadoutClient {

    private DetectorReadoutClient() {}

    private static Component top;
    private static Component under;
    private static int ticks;

    /** How long a readout stays, in ticks. */
    static final int SHOW_TICKS = 60;

    @SubscribeEvent
    public static void onMessage(ClientChatReceivedEvent.System event) {
        // Only action-bar messages are handled; chat lines pass through.
        if (!event.isOverlay()) return;
        Component message = event.getMessage();
        // getString flattens every part, so a break anywhere in the message counts.
        if (!message.getString().contains("\n")) {
            // A single-line message clears any readout and goes to vanilla.
            under = null;
            top = null;
            return;
        }
        // Split at the first line break only; later breaks stay in the second half.
        final MutableComponent[] halves = {Component.empty(), Component.empty()};
        // These are one-element arrays because the visitor lambda can only capture effectively
        // final locals.
        final boolean[] pastMarker = {false};
        message.visit((style, text) -> {
            int cut = text.indexOf("\n");
            if (!pastMarker[0] && cut >= 0) {
                // Empty pieces are skipped, and each piece keeps its own style.
                if (cut > 0) halves[0].append(Component.literal(text.substring(0, cut)).withStyle(style));
                String rest = text.substring(cut + "\n".length());
                if (!rest.isEmpty()) halves[1].append(Component.literal(rest).withStyle(style));
                pastMarker[0] = true;
            } else {
                halves[pastMarker[0] ? 1 : 0].append(Component.literal(text).withStyle(style));
            }
            // Returning empty keeps the visit going through every part.
            return Optional.empty();
        }, Style.EMPTY);
        top = halves[0];
        under = halves[1];
        // Every new readout restarts the full 60 ticks.
        ticks = SHOW_TICKS;
        // Cancelling stops vanilla from showing the raw text with its line break.
        event.setCanceled(true);
        // Drop whatever sits on the action-bar band so it cannot stack over the readout's lines.
        Minecraft.getInstance().gui.setOverlayMessage(Component.empty(), false);
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Leaving the world clears the readout, so it cannot reappear in the next one.
            top = under = null;
            ticks = 0;
            return;
        }
        if (!mc.isPaused() && ticks > 0) ticks--;
    }

    static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (top == null || ticks <= 0 || mc.options.hideGui) return;
        // Fully opaque until the last 20 ticks, then fades out.
        float alpha = ticks - delta.getGameTimeDeltaPartialTick(false);
        int a = Math.min(255, (int) (alpha * 255 / 20.0f));
        // The font draws near-zero alpha as fully opaque, so the last faint frames are skipped
        // instead of flashing.
        if (a <= 8) return;
        int colour = FastColor.ARGB32.color(a, 0xFFFFFF);
        int above = Math.max(mc.gui.leftHeight, mc.gui.rightHeight) + 9;
        // The bottom line sits at least 72 above the screen's bottom edge. With bars 49 high,
        // above is 58, so the floor of 68 wins.
        int y = graphics.guiHeight() - Math.max(above, 68) - 4;
        Font font = mc.font;
        int center = graphics.guiWidth() / 2;
        int w0 = font.width(top);
        graphics.drawStringWithBackdrop(font, top, center - w0 / 2, y - LINE, w0, colour);
        // The second line is empty when the only break came at the end, and only the top line is
        // drawn.
        if (under != null && !under.getString().isEmpty()) {
            int w1 = font.width(under);
            graphics.drawStringWithBackdrop(font, under, center - w1 / 2, y, w1, colour);
        }
    }

    private static final int LINE = 10;
    private static final int ABOVE_BARS = 68;
}
