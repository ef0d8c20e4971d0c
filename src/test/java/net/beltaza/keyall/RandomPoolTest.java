/*
 * Exercises RandomPool.fromConfig with inline YAML and a set of known crate ids. It checks which
 * entries survive, how bad values are clamped, swapped or skipped, and the exact problem texts. It
 * also checks that draw, chance and inOrder agree with the entries read.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static net.beltaza.keyall.Harness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** Reading the random pool, its problems, and drawing from it. */
class RandomPoolTest {

    /**
     * The known crates are vote, rare, gold and epic, so ghost is reported as unknown.
     */
    private static RandomPool pool(String... lines) {
        return RandomPool.fromConfig(yaml(lines).getConfigurationSection("p"), Set.of("vote", "rare", "gold", "epic"));
    }

    @Test
    void everyMistakeIsNamedAndTheRestIsClampedOrSkipped() {
        // Ids are lower-cased, so Vote and vote collide and the second is reported. A min above
        // max is swapped, a min below 1 becomes 1, and a weight of 0 drops the entry. A non-whole
        // min is reported and read as 1, and a quoted weight '2' is accepted.
        RandomPool pool = pool("p:",
                "  Vote: {weight: 3, min: 6, max: 2, chance: 5}",
                "  vote: {weight: 1}",
                "  rare: {weight: 0}",
                "  gold: {weight: '2', min: -2, max: 0}",
                "  epic: {weight: 1, min: 1.5}",
                "  ghost: {weight: 1}",
                "  empty: {}",
                "  loose: 5");
        assertEquals(List.of(new RandomPool.Entry("vote", 3, 2, 6), new RandomPool.Entry("gold", 2, 1, 1),
                new RandomPool.Entry("epic", 1, 1, 1)), pool.entries());
        List<String> problems = pool.problems();
        assertTrue(has(problems, "Vote: min 6 is larger than max 2 - read as 2-6."));
        assertTrue(has(problems, "Vote.chance is not a setting here"));
        assertTrue(has(problems, "crates.vote: crate 'vote' is listed twice"));
        assertTrue(has(problems, "rare.weight is '0'"));
        assertTrue(has(problems, "gold: min -2 is below 1 - using 1."));
        assertTrue(has(problems, "epic.min '1.5' is not a whole number"));
        assertTrue(has(problems, "no crate 'ghost' is known"));
        assertTrue(has(problems, "empty is empty") && has(problems, "loose has to be a block"));
        // Nine problems from eight keys, because Vote alone yields two.
        assertEquals(9, problems.size());
        // A null section gives an empty pool.
        assertTrue(RandomPool.fromConfig(null, Set.of()).isEmpty());
    }

    @Test
    void drawsStayInRangeAndChancesFollowTheWeights() {
        // The weights total 999.5, so vote's chance is 999 / 999.5 ≈ 99.95%, shown as "99.9%", and
        // rare's is ≈ 0.05%, shown as "<0.1%".
        RandomPool pool = pool("p:", "  vote: {weight: 999, min: 2, max: 4}", "  rare: {weight: 0.5}");
        for (int i = 0; i < 200; i++) {
            Map<String, Integer> draw = pool.draw();
            // Each draw holds exactly one crate; rare has no min or max, so it always comes as 1.
            assertEquals(1, draw.size());
            draw.forEach((crate, amount) -> assertTrue(crate.equals("rare") ? amount == 1 : amount >= 2 && amount <= 4));
        }
        assertEquals("99.9%", pool.chance(pool.entries().get(0)));
        assertEquals("<0.1%", pool.chance(pool.entries().get(1)));
        Map<String, Integer> given = new LinkedHashMap<>();
        given.put("other", 1);
        given.put("rare", 2);
        given.put("vote", 3);
        // inOrder puts the pool's crates first, in pool order, and any other crate after them.
        assertEquals(List.of("vote", "rare", "other"), List.copyOf(pool.inOrder(given).keySet()));
    }
}
