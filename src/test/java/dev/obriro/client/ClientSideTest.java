package dev.obriro.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.Session;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J38, J40 and J41: the client side draws every creature, opens the config screen and shows the overlay lines. */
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
