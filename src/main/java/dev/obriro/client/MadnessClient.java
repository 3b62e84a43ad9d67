package dev.obriro.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.config.ColonyConfig;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.EffectRenderingInventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.ClientHooks;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.GatherEffectScreenTooltipsEvent;
import net.neoforged.neoforge.client.event.RenderHandEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

/**
 * Client-side effects of madness: the heartbeat and gasp sounds, camera sway, FOV breathing, hand
 * tremble, the screen tint and vignette, and effect description tooltips.
 */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class MadnessClient {

    /** Camera sway amplitudes (degrees) and periods (ticks). */
    static final float SWAY_YAW = 1.5F;
    static final float SWAY_PITCH = 1.0F;
    static final float SWAY_PERIOD = 80.0F;
    static final float SWAY_PITCH_PERIOD = 106.0F;
    /** FOV widening at the peak of a heartbeat, at {@code fovEffectScale} 1. */
    static final float FOV_BREATH = 0.02F;
    static final int PULSE_TICKS = 8;
    /** Extra tint alpha at the peak of a heartbeat. */
    static final int PULSE_ALPHA = 36;
    /** Base hand tremble, doubled right at the core. */
    static final float TREMBLE = 0.005F;
    static final int GASP_FAR_MIN = 160;
    static final int GASP_FAR_MAX = 300;
    /** Gasp intervals (ticks) within {@link #GASP_NEAR} blocks of the core. */
    static final int GASP_NEAR_MIN = 60;
    static final int GASP_NEAR_MAX = 120;
    static final double GASP_NEAR = 24.0;
    /** Madness sense older than this many ticks is ignored. */
    static final int SENSE_FRESH_TICKS = 60;
    /** Wrap width of effect description tooltips. */
    static final int DESCRIPTION_WIDTH = 180;
    /** The vignette drawn while the core is hurting the player. */
    static final ResourceLocation VIGNETTE =
            ObriRoMod.id("textures/gui/madness_vignette.png"); //$NON-NLS-1$

    private static long clock;
    /**
     * Far below any clock value, so the first tick already counts as a beat; Long.MIN_VALUE itself
     * would overflow in clock - lastBeat and no beat would ever come.
     */
    private static long lastBeat = Long.MIN_VALUE / 2;
    /**
     * -1 means no gasp is scheduled; the next mad tick draws a fresh wait.
     */
    private static long nextGasp = -1;
    private static float beatStrength;
    /** The frame last trembled, so the off-hand event doesn't shake the view a second time. */
    private static long trembledClock = -1;
    /**
     * -1 never matches a real partial tick, so the first hand event always trembles.
     */
    private static float trembledPartial = -1F;
    /**
     * A value of 0 or more overrides the sensed pulse and hurting state; -1 turns the override
     * off.
     */
    public static float showcasePulse = -1F;
    public static boolean showcaseHurting;

    private MadnessClient() {
    }

    /** The latest madness sense from the server, or null when there is none or it is stale. */
    private static ColonyNetwork.MadnessSense sense() {
        ColonyNetwork.MadnessSense sense = ColonyNetwork.OnClient.madness;
        // Staleness is counted on clock, which stops while paused, so a pause doesn't expire the
        // sense.
        return sense != null
                && clock - ColonyNetwork.OnClient.madnessAt <= SENSE_FRESH_TICKS ? sense : null;
    }

    /** Distance to the core, or -1 when unknown. */
    static double coreDistance() {
        ColonyNetwork.MadnessSense sense = sense();
        return sense == null ? -1 : sense.coreDistance();
    }

    /** 0 far (or unknown) … 1 at the core, over 64 blocks. */
    static float closeness() {
        double distance = coreDistance();
        // For example, 16 blocks gives 0.75, and 64 or more gives 0.
        return distance < 0 ? 0F : (float) (1 - Math.min(distance, 64) / 64);
    }

    /** Whether the core is rooted; assumed so without a fresh sense. */
    static boolean rooted() {
        ColonyNetwork.MadnessSense sense = sense();
        return sense == null || sense.rooted();
    }

    static boolean mad(LocalPlayer player) {
        return player != null && player.hasEffect(ColonyInsanity.effect());
    }

    static boolean hurting(LocalPlayer player) {
        // Showcase override replaces the sensed state.
        if (showcasePulse >= 0) {
            return showcaseHurting;
        }
        ColonyNetwork.MadnessSense sense = sense();
        return mad(player) && sense != null && sense.hurting();
    }

    /**
     * Where we are between beats: the beat's strength the instant one thuds, easing to 0 over
     * {@link #PULSE_TICKS}.
     */
    static float pulse(float partialTick) {
        // Showcase override: a fixed pulse.
        if (showcasePulse >= 0) {
            return showcasePulse;
        }
        // Example: 4 ticks after a full beat, linear is 0.5 and the pulse is 0.25.
        float age = (clock - lastBeat) + partialTick;
        if (age < 0 || age >= PULSE_TICKS) {
            return 0;
        }
        float linear = 1 - age / PULSE_TICKS;
        return beatStrength * linear * linear;
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.isPaused()) {
            return;
        }
        // The clock is published so other client code shares the same tick count.
        ColonyNetwork.OnClient.clientTicks = ++clock;

        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null || !player.isAlive()) {
            nextGasp = -1;
            return;
        }
        boolean mad = mad(player);
        // Carrying the core's seed without madness still gives a heartbeat.
        boolean seeded = !mad && player.hasEffect(CoreMustGrow.effect());
        if (!mad && !seeded) {
            nextGasp = -1;
            return;
        }

        double distance = coreDistance();
        float close = closeness();

        // The beat interval depends on the distance, which is -1 when unknown.
        if (clock - lastBeat >= ColonyInsanity.heartbeatTicks(distance)) {
            lastBeat = clock;
            // Seeded beats are weaker and quieter.
            beatStrength = mad ? 1F : 0.5F;
            // Mad volume runs from 0.55 far away to 1.0 at the core; seeded volume runs from 0.25
            // to 0.4.
            float volume = mad ? 0.55F + 0.45F * close : 0.25F + 0.15F * close;
            // Played locally: only this player hears it.
            player.level().playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                    ModSounds.HEARTBEAT, SoundSource.PLAYERS, volume, 1F, false);
        }

        // Only madness brings the gasps.
        if (!mad) {
            nextGasp = -1;
            return;
        }

        // Gasps come more often and louder near the core.
        boolean close20 = distance >= 0 && distance < GASP_NEAR;
        // The first gasp after madness begins waits a full interval rather than sounding at once.
        if (nextGasp < 0) {
            nextGasp = clock + gaspWait(player, close20);
        }
        if (clock >= nextGasp) {
            player.level().playLocalSound(player.getX(), player.getEyeY(), player.getZ(),
                    SoundEvents.PLAYER_HURT_DROWN, SoundSource.PLAYERS,
                    close20 ? 0.6F : 0.35F, 0.55F + player.getRandom().nextFloat() * 0.15F, false);
            nextGasp = clock + gaspWait(player, close20);
        }
    }

    /** Ticks until the next gasp; shorter near the core. */
    private static int gaspWait(LocalPlayer player, boolean close) {
        return close
                ? Mth.randomBetweenInclusive(player.getRandom(), GASP_NEAR_MIN, GASP_NEAR_MAX)
                : Mth.randomBetweenInclusive(player.getRandom(), GASP_FAR_MIN, GASP_FAR_MAX);
    }

    @SubscribeEvent
    public static void loggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // The sense and the gasp schedule are cleared so neither carries into the next session.
        ColonyNetwork.OnClient.madness = null;
        nextGasp = -1;
    }

    @SubscribeEvent
    public static void sway(ViewportEvent.ComputeCameraAngles event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (!mad(minecraft.player) || !ColonyConfig.get(ColonyConfig.INSANITY_SWAY)) {
            return;
        }
        // The screen effect accessibility scale.
        float scale = minecraft.options.screenEffectScale().get().floatValue();
        if (scale <= 0) {
            return;
        }
        float time = clock + (float) event.getPartialTick();
        // At scale 1, yaw swings by ±1.5° every 80 ticks; pitch uses a 106-tick period and a phase
        // offset, so the two don't line up.
        event.setYaw(event.getYaw() + SWAY_YAW * scale * Mth.sin(time * Mth.TWO_PI / SWAY_PERIOD));
        event.setPitch(event.getPitch() + SWAY_PITCH * scale * Mth.sin(time * Mth.TWO_PI / SWAY_PITCH_PERIOD + 1.3F));
    }

    @SubscribeEvent
    public static void breathe(ViewportEvent.ComputeFov event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Only the configured FOV breathes.
        if (!event.usedConfiguredFov() || !mad(minecraft.player)) {
            return;
        }
        // The beat follows the FOV effects accessibility scale.
        float scale = minecraft.options.fovEffectScale().get().floatValue();
        float pulse = pulse((float) event.getPartialTick());
        if (scale > 0 && pulse > 0) {
            // Example: a full pulse at scale 1 widens the FOV by 2%.
            event.setFOV(event.getFOV() * (1.0 + FOV_BREATH * pulse * scale));
        }
    }

    /** Shakes the held hands, harder near the core. */
    @SubscribeEvent
    public static void tremble(RenderHandEvent event) {
        if (!mad(Minecraft.getInstance().player)) {
            return;
        }
        float partial = event.getPartialTick();
        // The off hand skips the frame the main hand already trembled.
        if (event.getHand() == InteractionHand.OFF_HAND
                && trembledClock == clock && trembledPartial == partial) {
            return;
        }
        trembledClock = clock;
        trembledPartial = partial;

        float time = clock + partial;
        // The tremble is 0.005 far from the core and 0.01 at it.
        float amount = TREMBLE * (1 + closeness());
        // Two non-commensurate sines per axis, so it doesn't visibly loop.
        float x = amount * (Mth.sin(time * 2.9F) + 0.5F * Mth.sin(time * 7.3F + 0.4F));
        float y = amount * (Mth.sin(time * 3.7F + 1F) + 0.5F * Mth.sin(time * 6.1F + 2F));
        event.getPoseStack().translate(x, y, 0);
    }

    /**
     * A dark tint across the whole screen whose opacity rides the beat, with the vignette on top while
     * the core is hurting the player.
     */
    static void overlay(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (!mad(player)) {
            return;
        }
        float pulse = pulse(delta.getGameTimeDeltaPartialTick(false));
        // Alpha is 48 between beats and 84 at the peak of a full beat.
        int alpha = Mth.clamp(48 + Math.round(PULSE_ALPHA * pulse), 0, 255);
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), FastColor.ARGB32.color(alpha, ColonyThralls.TINT));

        if (!hurting(player)) {
            return;
        }
        // Stronger on the beat and nearer the core.
        float strength = Mth.clamp((0.3F + 0.7F * pulse) * (0.75F + 0.25F * closeness()), 0, 1);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Smooth filtering for the stretched vignette texture.
        minecraft.getTextureManager().getTexture(VIGNETTE).setFilter(true, false);
        graphics.setColor(1, 1, 1, strength);
        // The 256×256 texture is stretched over the whole screen.
        graphics.blit(VIGNETTE, 0, 0, graphics.guiWidth(), graphics.guiHeight(), 0, 0, 256, 256, 256, 256);
        // The colour is reset so later GUI drawing isn't faded.
        graphics.setColor(1, 1, 1, 1);
        RenderSystem.disableBlend();
    }

    // --- Effect descriptions -------------------------------------------------------------------------

    /**
     * The translation key of an effect's description, or null when it has none. The core's seed effect
     * has separate rooted and seeded texts; other effects of this mod only count if the key resolves.
     */
    public static String descriptionKey(MobEffectInstance effect, boolean rooted) {
        if (effect.getEffect().is(CoreMustGrow.EFFECT)) {
            // The seed effect's texts are returned without checking that the key resolves.
            return "effect.core_colony.core_must_grow.description." + (rooted ? "rooted" : "seeded");
        }
        Optional<ResourceKey<MobEffect>> key = effect.getEffect().unwrapKey();
        // Effects without a registry key, or from other namespaces, get no description.
        if (key.isEmpty() || !"core_colony".equals(key.get().location().getNamespace())) {
            return null;
        }
        String lang = effect.getEffect().value().getDescriptionId() + ".description";
        // The key is returned only when it resolves, so a raw key never shows.
        return Language.getInstance().has(lang) ? lang : null;
    }

    /** The description wrapped into grey lines; empty when the effect has none. */
    public static List<Component> descriptionLines(MobEffectInstance effect, boolean rooted) {
        String key = descriptionKey(effect, rooted);
        List<Component> lines = new ArrayList<>();
        if (key == null) {
            return lines;
        }
        Font font = Minecraft.getInstance().font;
        for (FormattedText line : font.getSplitter()
                .splitLines(Component.translatable(key), DESCRIPTION_WIDTH, Style.EMPTY)) {
            // Each wrapped line is flattened to plain text and greyed.
            lines.add(Component.literal(line.getString()).withStyle(ChatFormatting.GRAY));
        }
        return lines;
    }

    /** Appends the description below the effect tooltip's own lines. */
    @SubscribeEvent
    public static void effectTooltip(GatherEffectScreenTooltipsEvent event) {
        event.getTooltip().addAll(descriptionLines(event.getEffectInstance(), rooted()));
    }

    /**
     * Hovering an effect tile beside an inventory screen shows its name, duration and description.
     */
    @SubscribeEvent
    public static void effectBoxTooltip(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof EffectRenderingInventoryScreen<?> screen)) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.level == null) {
            return;
        }
        // The effect tiles sit to the right of the container.
        int left = screen.getGuiLeft() + screen.getXSize() + 2;
        // The tile column needs 120 pixels; narrower space means no column to hover.
        if (screen.width - left < 120) {
            return; // no room for the tile column
        }
        List<MobEffectInstance> effects = player.getActiveEffects().stream()
                .filter(ClientHooks::shouldRenderEffect).sorted().toList();
        if (effects.isEmpty()) {
            return;
        }
        // With more than 5 effects, the tiles squeeze into 132 pixels; 7 effects give a step of
        // 22.
        int step = effects.size() > 5 ? 132 / (effects.size() - 1) : 33;
        int mouseX = event.getMouseX();
        int mouseY = event.getMouseY();
        if (mouseX < left || mouseX > left + 120) {
            return;
        }
        int top = screen.getGuiTop();
        MobEffectInstance hovered = null;
        for (MobEffectInstance effect : effects) {
            // Both bounds are inclusive, so on a shared edge the later effect wins.
            if (mouseY >= top && mouseY <= top + step) {
                hovered = effect;
            }
            top += step;
        }
        if (hovered == null) {
            return;
        }
        List<Component> description = descriptionLines(hovered, rooted());
        // Effects without a description get no tooltip here.
        if (description.isEmpty()) {
            return;
        }
        List<Component> lines = new ArrayList<>();
        MutableComponent name = hovered.getEffect().value().getDisplayName().copy();
        if (hovered.getAmplifier() >= 1 && hovered.getAmplifier() <= 9) {
            name.append(CommonComponents.SPACE)
                    .append(Component.translatable("enchantment.level." + (hovered.getAmplifier() + 1)));
        }
        lines.add(name);
        lines.add(MobEffectUtil.formatDuration(hovered, 1, minecraft.level.tickRateManager().tickrate()));
        lines.addAll(description);
        event.getGuiGraphics().renderTooltip(minecraft.font, lines, Optional.empty(), mouseX, mouseY);
    }
}
