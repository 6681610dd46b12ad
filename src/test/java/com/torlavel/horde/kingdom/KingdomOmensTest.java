/*
 * Checks that an augur picks one omen per kingdom start through a clickable chat link, and that a
 * later pick is refused with the first choice named. It starts a three-wave kingdom through
 * KingdomCycleTest.startKingdom and stops the shared HordeManager at the end, so later tests begin
 * without a horde.
 */
package com.torlavel.horde.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torlavel.TestHost;
import com.torlavel.horde.HordeManager;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

class KingdomOmensTest {

    @Test
    void theAugurChoosesAnOmenByItsLinkOnlyOnce() {
        // Without augur XP the omen command is refused outright.
        assertEquals(List.of("[action bar] kingdom.omen.not_augur"), TestHost.run("/torlavel omen 0"));
        TestHost.run("/ws vocation xp augur 100"); // the most advanced vocation is the role taken
        String offer = KingdomCycleTest.startKingdom(3).stream()
                .filter(l -> l.startsWith("[chat] kingdom.omen.offer 1. ")).findFirst().orElseThrow();
        // The regex pulls the command out of the link in the first listed offer. Running it picks
        // index 1, the second option.
        Matcher link = Pattern.compile("\\[run_command (/torlavel omen 1)]").matcher(offer);
        assertTrue(link.find(), offer);
        String second = "kingdom.omen." + KingdomOmens.options().get(1).id;
        assertEquals(List.of("[chat] kingdom.omen.chosen " + second), TestHost.run(link.group(1)));
        // A later choice, even of another index, is answered with the omen already chosen.
        assertEquals(List.of("[action bar] kingdom.omen.already " + second), TestHost.run("/torlavel omen 0"));
        assertEquals(KingdomOmens.options().get(1), KingdomOmens.chosen());
        HordeManager.get().stop();
    }
}
