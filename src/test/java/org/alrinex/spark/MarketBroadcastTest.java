package org.alrinex.spark;

import static org.alrinex.spark.MarketHarness.HOLDINGS;
import static org.alrinex.spark.MarketHarness.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * UI job 11: the gateway's broadcasts reach a user logged in at ABC.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
class MarketBroadcastTest
{
    private MarketHarness m_Market;

    @BeforeEach
    @Timeout(value = 1, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
    void start() throws Exception
    {
        m_Market = new MarketHarness();
    }

    @AfterEach
    @Timeout(value = 1, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
    void stop() throws Exception
    {
        m_Market.close();
    }

    /** Job 11 */
    @Test
    void broadcastsArePoppedUpTossesRefreshTheStatsAndShutdownLogsOut() throws Exception
    {
        m_Market.enter("Create", "1234");
        m_Market.fund("1.0");
        m_Market.startBetting();
        m_Market.click("Play");
        m_Market.click("Stop Betting");
        m_Market.screen(HOLDINGS);
        m_Market.click("Stats");
        m_Market.expect("Number of bettors: ", "1");
        m_Market.settle(m_Market.sent());
        m_Market.broadcast("info", "Maintenance at noon");
        assertEquals("Information: Maintenance at noon", m_Market.popup("noon"));
        m_Market.broadcast("warning", "Tosses may run late");
        assertEquals("Warning: Tosses may run late", m_Market.popup("late"));
        m_Market.broadcast("critical", "Ledger out of balance");
        assertEquals("Error encountered: Error: Ledger out of balance", m_Market.popup("Ledger"));
        // the first toss settles the tranches' purchases, the second their
        // sales: each completion brings the stats, the last with no bettor
        for (int toss = 0; toss < 2; toss++)
        {
            int sent = m_Market.sent();
            m_Market.toss();
            m_Market.settle(sent + 1);
        }
        m_Market.expect("Number of bettors: ", "0");
        m_Market.broadcast("critical", "ABC shutting down NOW");
        assertEquals("Error encountered: Error: ABC shutting down NOW", m_Market.popup("NOW"));
        m_Market.expect(PIN, "");
        assertFalse(m_Market.shows("Holdings"), "the ABC screens are gone");
    }
}
