/*
 * Drives the natural meteor arrival through a fresh launcher session in each test and reads it
 * back from the status command's text. Ticks start the schedule once a player can be chosen. The
 * first test checks the due time's range and then forces the arrival. The second pulls the due
 * time close on the saved schedule and lets ticks bring the meteor. The third shows that a
 * spectator is never chosen.
 */
package dev.obriro.colony;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import launcher.Launcher;
import launcher.Session;

import org.junit.jupiter.api.Test;

/** J3: the natural arrival's schedule, forced by the operator command and reported by its status. */
class NaturalArrivalTest {

    @Test
    void scheduledOnceAPlayerCanBeChosenThenForced() {
        Session s = Launcher.start(false);
        String before = s.run("/obriro arrival status");
        assertTrue(before.contains("Natural arrival: not scheduled yet"), before);

        // The schedule starts on the first check with a player who can be chosen: one to three days ahead.
        s.run("tick 20");
        String due = s.run("/obriro arrival status");
        Matcher at = Pattern.compile("due at game time (\\d+)").matcher(due);
        assertTrue(at.find(), due);
        // The due time was set somewhere in the 20 ticks just run, so up to 20 of its ticks have
        // already passed. That is why the lower bound below is EARLIEST_TICKS less 20.
        long ahead = Long.parseLong(at.group(1)) - s.level().getGameTime();
        assertTrue(ahead > NaturalArrival.EARLIEST_TICKS - 20 && ahead <= NaturalArrival.LATEST_TICKS, due);
        assertTrue(due.contains("Players who can be chosen: 1 of 1"), due);

        s.run("/obriro arrival");
        String after = s.run("/obriro arrival status");
        assertTrue(after.contains("came (forced)") && after.contains("near Dev") && after.contains("will not come again"),
                after);
    }

    @Test
    void whenDueTheMeteorComesOnItsOwnOnce() {
        Session s = Launcher.start(false);
        s.run("tick 20");
        NaturalArrival.Schedule schedule = NaturalArrival.Schedule.get(s.level());
        // Writing the due time straight onto the schedule sets it 10 ticks ahead, so the next 20
        // ticks run past it.
        schedule.dueAt = s.level().getGameTime() + 10;
        s.run("tick 20");
        String came = s.run("/obriro arrival status");
        assertTrue(came.contains("came (naturally)") && came.contains("near Dev"), came);
        // The arrival time is held here so later ticks can show that it is not written again.
        long cameAt = schedule.cameAt;
        s.run("tick 40");
        assertTrue(schedule.cameAt == cameAt, "it comes only once");
    }

    @Test
    void aSpectatorIsNeverChosen() {
        Session s = Launcher.start(false);
        // The session's only player becomes a spectator, so the forced arrival finds no one to
        // pick.
        s.player.setSpectator(true);
        String out = s.run("/obriro arrival");
        assertTrue(out.contains("No player in the Overworld for the meteor to come down near"), out);
    }
}
