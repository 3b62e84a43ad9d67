package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.obriro.colony.CoreMustGrow;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.Session;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.animal.Sheep;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J38, J40 and J41: the client side draws every creature and a thrall's mark, opens the config screen and shows the overlay lines. */
class ClientSideTest {
    static Session session;

    @BeforeAll
    static void start() {
        session = Launcher.start(true);
    }

    /** Each renderer of the mod's creatures, and the infested chest's, draws quads for what is in view. */
    @Test
    void everyCreatureIsDrawn() {
        String[] kinds = {"worker", "brute", "barge", "growth", "heart", "mite", "worm", "wrapping_vine",
                "guardian", "infected_carcass"};
        for (int i = 0; i < kinds.length; i++) {
            session.run("summon core_colony:" + kinds[i] + " " + (2 + i * 3) + " 64 6");
        }
        session.run("place 2 64 10 core_colony:infested_chest");
        String frame = session.run("tick 2", "frame");
        assertTrue(Pattern.compile("InfestedChestRenderer drew core_colony:infested_chest at 2, 64, 10: [1-9]").matcher(frame).find(), frame);
        for (String kind : kinds) {
            Matcher drawn = Pattern.compile("drew core_colony:" + kind + " #\\d+: (\\d+) quads").matcher(frame);
            assertTrue(drawn.find() && Integer.parseInt(drawn.group(1)) > 0, kind + " was not drawn:\n" + frame);
        }
        Matcher texture = Pattern.compile("core_colony:(textures/[\\w/]+\\.png)").matcher(frame);
        while (texture.find()) {
            assertNotNull(getClass().getResource("/assets/core_colony/" + texture.group(1)), texture.group() + " is not in the mod");
        }
    }

    /** A sheep dying with The Core Must Grow is a thrall: the thrall layer draws over it, and nothing over a sheep that is none. */
    @Test
    void aThrallIsDrawnWithItsMark() {
        session.run("summon minecraft:sheep 40 64 -10", "summon minecraft:sheep 44 64 -10");
        List<Sheep> sheep = session.level().getEntitiesOfClass(Sheep.class, new AABB(38, 60, -12, 46, 70, -8));
        sheep.get(0).addEffect(new MobEffectInstance(CoreMustGrow.effect(), 6000));
        sheep.get(0).hurt(session.level().damageSources().generic(), 1000.0F);
        String frame = session.run("frame");
        assertTrue(Pattern.compile("drew minecraft:sheep #" + sheep.get(0).getId() + ": [1-9]\\d* quads entity_translucent").matcher(frame).find(), frame);
        assertTrue(frame.contains("drew minecraft:sheep #" + sheep.get(1).getId() + ": nothing"), frame);
    }

    /** The overlay plugin gives a Growth its brewing lines. */
    @Test
    void overlayShowsTheGrowthBrewing() {
        String out = session.run("tp 0.5 64 0.5", "summon core_colony:growth 0.5 64 -3", "look 180 10", "overlay");
        assertTrue(out.contains("[overlay] Brewing:"), out);
    }

    /** The config screen lists the server config with the value the command just set. */
    @Test
    void configScreenShowsTheSetValue() {
        String out = session.run("/obriro miasma_fog off", "config");
        assertTrue(out.contains("[screen]   miasma_shift = false (default true)"), out);
        session.run("/obriro miasma_fog on");
    }
}
