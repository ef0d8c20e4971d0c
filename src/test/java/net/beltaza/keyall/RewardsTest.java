/*
 * Builds Rewards from inline YAML that has a display name for vote, an entry format, a separator
 * and a bonus block supplied by each test. Payouts are computed for a Permissible record whose
 * nodes are given directly. The tests cover the order of multiplier, rounding, flat bonus and
 * clamps, and picking the best bonus without stacking. They also cover strict mode, the receive
 * gate, the Perms helpers and the describe texts.
 */
package net.beltaza.keyall;

import static net.beltaza.keyall.Harness.has;
import static net.beltaza.keyall.Harness.recorder;
import static net.beltaza.keyall.Harness.yaml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.permissions.Permissible;
import org.junit.jupiter.api.Test;

/** Bonus scaling, permission rules and how payouts are described. */
class RewardsTest {

    /** Has the nodes set on it, those it holds by default only, and with a wildcard every node. */
    private record Who(Set<String> set, Set<String> byDefault, boolean wildcard) implements Permissible {
        /**
         * Only nodes placed in set count as explicitly set, so strict checks can tell them apart
         * from defaults and the wildcard, which show up only through hasPermission.
         */
        @Override
        public boolean isPermissionSet(String name) {
            return set.contains(name);
        }

        @Override
        public boolean hasPermission(String name) {
            return wildcard || set.contains(name) || byDefault.contains(name);
        }
    }

    private final List<String> warnings = new ArrayList<>();

    /**
     * strict is passed straight to Rewards; each bonus line is indented under bonus:.
     */
    private Rewards rewards(boolean strict, String... bonusLines) {
        List<String> lines = new ArrayList<>(List.of("r:", "  display-names: {vote: '&aVote'}",
                "  entry-format: '%amount% %crate%'", "  entry-separator: ' + '", "  bonus:"));
        for (String line : bonusLines) {
            lines.add("    " + line);
        }
        return new Rewards(yaml(lines.toArray(String[]::new)).getConfigurationSection("r"), strict, recorder(warnings));
    }

    /**
     * A holder with only explicitly set nodes, no defaults and no wildcard.
     */
    private static Who holding(String... nodes) {
        return new Who(Set.of(nodes), Set.of(), false);
    }

    @Test
    void roundingIsAppliedBeforeTheFlatBonusAndTheClamps() {
        Map<String, Integer> three = Map.of("vote", 3);
        String[] vip = {"permissions: {vip: 1.5}", "flat-permissions: {famous: 2}"};
        // 3 × 1.5 = 4.5: the default rounding gives 4, and both round and UP give 5.
        assertEquals(4, rewards(true, vip).payoutFor(holding("vip"), three).total());
        assertEquals(5, rewards(true, vip[0], vip[1], "rounding: round").payoutFor(holding("vip"), three).total());
        assertEquals(5, rewards(true, vip[0], vip[1], "rounding: UP").payoutFor(holding("vip"), three).total());
        // ceil turns 4.5 into 5, and famous adds its flat 2 for 7; maximum: 5 then caps it.
        assertEquals(7, rewards(true, vip[0], vip[1], "rounding: ceil").payoutFor(holding("vip", "famous"), three).total());
        assertEquals(5, rewards(true, vip[0], vip[1], "rounding: ceil", "maximum: 5").payoutFor(holding("vip", "famous"), three).total());
        // half is not held, so the multiplier stays 1. minimum: 4 lifts vote from 1 to 4, while
        // rare's 0 is left out of the amounts. The unknown rounding is warned about.
        Rewards floorOfFour = rewards(true, "permissions: {half: 1.01}", "minimum: 4", "rounding: sideways");
        Rewards.Payout small = floorOfFour.payoutFor(holding(), Map.of("vote", 1, "rare", 0));
        assertEquals(Map.of("vote", 4), small.amounts());   // the minimum lifts won crates only
        assertFalse(small.boosted());
        assertTrue(has(warnings, "rounding 'sideways' is unknown"));
        // A multiplier of 1 is rejected with a warning.
        rewards(true, "permissions: {dud: 1}");
        assertTrue(has(warnings, "dud is 1.0 - a multiplier of 1 or less"));
    }

    @Test
    void theBestMultiplierAndTheBestFlatBonusWinWithoutStacking() {
        // Numeric nodes are checked up to m.5. Holding m.2 and m.3 gives 3, which beats vip's 2.5.
        // The flat bonuses a and b do not add up; the larger, 3, wins, so 2 × 3 + 3 = 9.
        Rewards rewards = rewards(true, "numeric-permission-prefix: 'm.'", "numeric-highest-checked: 5",
                "permissions: {vip: 2.5}", "flat-permissions: {a: 1, b: 3}");
        Rewards.Payout payout = rewards.payoutFor(holding("m.2", "m.3", "vip", "a", "b"), Map.of("vote", 2));
        assertEquals(3.0, payout.multiplier());
        assertEquals(3, payout.flat());
        assertEquals(9, payout.total());
        assertEquals(2.5, rewards.payoutFor(holding("m.2", "vip"), Map.of("vote", 2)).multiplier());
        // A whole multiplier prints without a decimal.
        assertEquals("3", Rewards.formatMultiplier(3.0));
        assertEquals("2.5", Rewards.formatMultiplier(2.5));
    }

    @Test
    void strictModeIgnoresWildcardsAndNodesThatAreOnlyDefaults() {
        String[] bonus = {"numeric-permission-prefix: 'm.'", "numeric-highest-checked: 4"};
        // In strict mode a wildcard holder gets no bonus at all, even from m.2, which is set
        // explicitly. Without strict, the wildcard grants every numeric node up to the highest
        // checked, giving 4.
        Who everything = new Who(Set.of("m.2"), Set.of(), true);
        assertEquals(1.0, rewards(true, bonus).payoutFor(everything, Map.of("vote", 1)).multiplier());
        assertEquals(4.0, rewards(false, bonus).payoutFor(everything, Map.of("vote", 1)).multiplier());
        // A node held only by default counts only when not strict: 3.0 against 1.0.
        Who byDefault = new Who(Set.of(), Set.of("m.3"), false);
        assertEquals(1.0, rewards(true, bonus).payoutFor(byDefault, Map.of("vote", 1)).multiplier());
        assertEquals(3.0, rewards(false, bonus).payoutFor(byDefault, Map.of("vote", 1)).multiplier());
    }

    @Test
    void receivePermissionAndPermissionHelpers() {
        // No section means no receive permission, so anyone, even null, may receive.
        Rewards open = new Rewards(null, true, recorder(warnings));
        assertTrue(open.mayReceive(null));
        // The permission name is trimmed before it is checked.
        Rewards gated = new Rewards(yaml("r:", "  receive-permission: ' keys.get '").getConfigurationSection("r"), true,
                recorder(warnings));
        assertFalse(gated.mayReceive(holding()));
        assertTrue(gated.mayReceive(holding("keys.get")));
        // An empty node is never held. For a wildcard holder, strict mode refuses a node that
        // non-strict mode grants.
        assertFalse(Perms.has(holding(""), "", false));
        assertFalse(Perms.has(new Who(Set.of(), Set.of(), true), "x", true));
        assertTrue(Perms.has(new Who(Set.of(), Set.of(), true), "x", false));
        assertTrue(Perms.holdsWildcard(new Who(Set.of(), Set.of(), true)));
    }

    @Test
    void describeUsesDisplayNamesAndTheEntryFormat() {
        Rewards rewards = rewards(true);
        // The amount of 0 is left out. vote uses its display name with the colour code kept, and
        // rare falls back to its id. The LinkedHashMap keeps vote ahead of rare.
        assertEquals("2 &aVote + 1 rare", rewards.describe(rewards.basePayout(
                new java.util.LinkedHashMap<>(Map.of("vote", 2)) {{ put("rare", 1); put("none", 0); }})));
        RandomPool pool = RandomPool.fromConfig(yaml("p:", "  vote: {weight: 2, min: 1, max: 3}", "  rare: {weight: 1}")
                .getConfigurationSection("p"), Set.of("vote", "rare"));
        // Weights 2 and 1 give 66.7% and 33.3%; a range prints as 1-3x and a single amount as 1x.
        assertEquals("1-3x vote (66.7%), 1x rare (33.3%)", new Rewards(null, true, recorder(warnings)).describe(pool));
    }
}
