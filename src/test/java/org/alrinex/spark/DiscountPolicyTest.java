/*
 * Checks the static DiscountPolicy helpers: the price for the stage an order's age falls in, for
 * both sale and purchase; the total tosses a spec spans; how empty, null, malformed or negative
 * input is handled; and the field checks in genPolicy.
 */
package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/**
 * Discount policy specs, "<PCT>:<tosses>::<PCT2>:<tosses>::...": the
 * stage an order's age falls in scales what is left above the reserve.
 */
class DiscountPolicyTest
{
    /**
     * Two stages: ages 0 and 1 use 90, ages 2 to 4 use 50, and age 5 onward is past the end.
     */
    private static final String SPEC = "90:2::50:3";
    private static final double EPS = 1e-9;

    @Test
    void salePolicyPricesByStageAndFallsToReserve()
    {
        // 1 - (1 - reserve) * PCT/100 within a stage
        assertEquals(0.28, DiscountPolicy.parseSellPolicy(SPEC, (byte)0, 0.2), EPS);
        assertEquals(0.28, DiscountPolicy.parseSellPolicy(SPEC, (byte)1, 0.2), EPS);
        // Age 2 opens the second stage: 1 - 0.8 * 0.5 = 0.6, against 1 - 0.8 * 0.9 = 0.28 for ages
        // 0 and 1.
        assertEquals(0.6, DiscountPolicy.parseSellPolicy(SPEC, (byte)2, 0.2), EPS);
        // past the last stage a sale goes at the reserve
        assertEquals(0.2, DiscountPolicy.parseSellPolicy(SPEC, (byte)5, 0.2), EPS);
    }

    @Test
    void purchasePolicyPricesByStageAndStopsBuyingPastTheEnd()
    {
        assertEquals(0.28, DiscountPolicy.parseBuyPolicy(SPEC, (byte)0, 0.2), EPS);
        assertEquals(0.6, DiscountPolicy.parseBuyPolicy(SPEC, (byte)4, 0.2), EPS);
        // Past the last stage a purchase prices at 1.0 instead of the reserve.
        assertEquals(1.0, DiscountPolicy.parseBuyPolicy(SPEC, (byte)5, 0.2), EPS);
    }

    @Test
    void emptySpecSettlesOnNextTossAtReserve()
    {
        // With no stages the total is zero, and both prices fall to the reserve even at age 0.
        assertEquals(0, DiscountPolicy.policyMaxTosses(""));
        assertEquals(0.3, DiscountPolicy.parseSellPolicy("", (byte)0, 0.3), EPS);
        assertEquals(0.3, DiscountPolicy.parseBuyPolicy("", (byte)0, 0.3), EPS);
    }

    @Test
    void maxTossesAddsStagesAndStopsAtABadOne()
    {
        assertEquals(5, DiscountPolicy.policyMaxTosses(SPEC));
        // Counting stops at the first unreadable stage, whether the whole stage or only its toss
        // count is bad, so only the 2 before it counts.
        assertEquals(2, DiscountPolicy.policyMaxTosses("90:2::junk::50:3"));
        assertEquals(2, DiscountPolicy.policyMaxTosses("90:2::50:x"));
        assertEquals(0, DiscountPolicy.policyMaxTosses(null));
    }

    @Test
    void malformedStagesAreSkippedAndBadInputGivesZero()
    {
        // the unreadable middle stage is skipped: age 3 lands in "50:3"
        assertEquals(0.6, DiscountPolicy.parseSellPolicy("90:2::x:1::50:3", (byte)3, 0.2), EPS);
        // Pricing skips the bad stage instead, so age 3 still prices at 0.6 even though
        // policyMaxTosses gives this spec only 2.
        assertEquals(0.6, DiscountPolicy.parseBuyPolicy("90:2::junk::50:3", (byte)3, 0.2), EPS);
        // A null spec, a negative age or a negative reserve each give 0.0.
        assertEquals(0.0, DiscountPolicy.parseSellPolicy(null, (byte)0, 0.2), EPS);
        assertEquals(0.0, DiscountPolicy.parseBuyPolicy(SPEC, (byte)-1, 0.2), EPS);
        assertEquals(0.0, DiscountPolicy.parseBuyPolicy(SPEC, (byte)0, -0.1), EPS);
    }

    @Test
    void genPolicyChecksItsFields()
    {
        DiscountPolicy pol = DiscountPolicy.genPolicy((short)3, "sale", "Quick", SPEC);
        assertNotNull(pol);
        assertEquals(3, pol.getPolicyId());
        assertEquals("sale", pol.getType());
        assertEquals("Quick", pol.getName());
        assertEquals(SPEC, pol.getSpecification());
        // An Id of 0 and an empty spec are accepted; a negative Id, the type rent, an empty name
        // or a null spec each give null.
        assertEquals("", DiscountPolicy.genPolicy((short)0, "purchase", "Now", "").getSpecification());

        assertNull(DiscountPolicy.genPolicy((short)-1, "sale", "Quick", SPEC));
        assertNull(DiscountPolicy.genPolicy((short)1, "rent", "Quick", SPEC));
        assertNull(DiscountPolicy.genPolicy((short)1, "sale", "", SPEC));
        assertNull(DiscountPolicy.genPolicy((short)1, "sale", "Quick", null));
    }
}
