package dev.obriro.guardian;
import org.junit.jupiter.api.Test;
import dev.obriro.entity.*;
class ScratchTest {
    @Test void lair() {
        GuardianTest.up();
        var core = GuardianTest.core();
        CoreGuardianEntity g = GuardianTest.guardian(2, core.getX() + 3, core.getZ() + 3);
        for (int i = 0; i < 40; i++) {
            GuardianTest.s.run("tick 25");
            if (i % 10 == 9) System.out.println("DBG " + dev.obriro.debug.ColonyLens.plain(dev.obriro.debug.ColonyLens.describeGuardian(GuardianTest.s.level(), g)));
            if (false) System.out.println("DBG " + g.state() + " " + g.position() + " home=" + g.home() + " lair=" + g.lairChamber() + " | " + Phase8Readout.lines(g) + " core=" + core);
        }
    }
}
