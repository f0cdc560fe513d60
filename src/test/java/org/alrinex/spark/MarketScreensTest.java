/*
 * Drives each ABC screen of a newly created account through MarketHarness. It clicks buttons,
 * types into labelled fields and reads back labels, table cells and popups, with toss() moving the
 * market on between steps. Every test begins from the account made in start() and ends with
 * close() in stop(). Each refusal is checked twice: by its popup text and by sent() staying the
 * same, which shows the bad input was stopped before any request left. The expected balances
 * follow from the amounts funded and staked at the top of each test.
 */
package org.alrinex.spark;

import static org.alrinex.spark.MarketHarness.HOLDINGS;
import static org.alrinex.spark.MarketHarness.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.MarketPane;
import org.jivesoftware.spark.PluginManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * On the ABC screens of a new account: Holdings, Config,
 * Play, Market, Stats and Transfers, each through its own buttons and fields,
 * and the gateway's broadcasts reaching the user.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
class MarketScreensTest
{
    /**
     * Replaced by start() before each test and closed by stop() after it.
     */
    private MarketHarness m_Market;

    @BeforeEach
    @Timeout(value = 1, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
    void start() throws Exception
    {
        m_Market = new MarketHarness();
        // Each test opens on a newly created account, so its balance starts at zero, as the
        // Transfers test's 0.0000 BTC shows.
        m_Market.enter("Create", "1234");
    }

    @AfterEach
    @Timeout(value = 1, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
    void stop() throws Exception
    {
        m_Market.close();
    }

    @Test
    void holdingsShowsRefreshesTopsUpRebalancesAndLiquidatesTranches() throws Exception
    {
        // With 2.0 funded and 1.5 staked at the default tranche size of 0.5, the bankroll splits
        // into 1.5 / 0.5 = 3 tranches, and 2.0 - 1.5 = 0.5 stays as SBC.
        m_Market.fund("2.0");
        m_Market.click("Play");
        m_Market.type("Bankroll to use: ", "1.5");
        m_Market.click("Start Betting");
        m_Market.screen(HOLDINGS);
        m_Market.expect("Tranches: ", "3");
        m_Market.expect("SBC: ", "0.5000");
        m_Market.expect("BTC total: ", "1.5000");
        assertNotEquals(0, m_Market.cell(0, "Ord"), "each tranche first buys its IB");
        // A toss lets the pending IB purchases settle, so after Refresh the three tranches hold
        // 0.75 IB in all and have no open order.
        m_Market.toss();
        m_Market.click("Refresh");
        m_Market.expect("IB total: ", "0.7500");
        assertEquals(0, m_Market.cell(0, "Ord"), "the purchase settled");
        // TopUp: more than the 0.5 available is refused, unsent; 0.2 is moved
        m_Market.selectRow(0);
        m_Market.click("TopUp");
        m_Market.type("BTC to use: ", "0.6");
        // The request count taken before the refused TopUp must be unchanged afterwards, which
        // shows the amount is checked before anything is sent.
        int sent = m_Market.sent();
        m_Market.click("TopUp");
        assertTrue(m_Market.popup("cannot top up").contains("amount is more than you have available"));
        assertEquals(sent, m_Market.sent(), "requests sent");
        m_Market.type("BTC to use: ", "0.2");
        m_Market.click("TopUp");
        // Moving 0.2 leaves 0.5 - 0.2 = 0.3 SBC and raises the first tranche's Start from 0.5 to
        // 0.7.
        m_Market.expect("SBC: ", "0.3000");
        assertEquals(0.7, (Double) m_Market.cell(0, "Start"), 1e-9);
        // Rebalance: the topped-up tranche buys IB up to its share
        m_Market.selectRow(0);
        m_Market.click("Rebalance");
        // The order cell turns non-zero once the rebalancing order is placed, so it is polled with
        // waitFor rather than read once.
        m_Market.waitFor("a rebalancing order", () -> !Integer.valueOf(0).equals(m_Market.cell(0, "Ord")));
        // Liquidate: the second tranche sells its IB, then its BTC returns,
        // selected after the user drags the selection column elsewhere
        m_Market.dragColumn(0, 3);
        m_Market.selectRow(1);
        m_Market.click("Liquidate");
        m_Market.waitFor("a liquidating order", () -> !Integer.valueOf(0).equals(m_Market.cell(1, "Ord")));
        m_Market.toss();
        m_Market.click("Refresh");
        // Once the sale settles, the second tranche is gone, leaving 3 - 1 = 2 tranches, and its
        // 0.5 BTC comes back to give 0.3 + 0.5 = 0.8 SBC.
        m_Market.expect("Tranches: ", "2");
        m_Market.expect("SBC: ", "0.8000");
    }

    @Test
    void configShowsAndStoresTheSettingsAndRefusesAStopAboveTheTarget() throws Exception
    {
        m_Market.click("Config");
        // These are the settings a new account has before any change.
        m_Market.expect("Tranche size: ", "0.5000");
        m_Market.expect("Profit target: ", "+0.00%");
        m_Market.expect("IB Sale Policy: ", "Immediate");
        m_Market.type("New target: ", "20");
        m_Market.type("New stop: ", "-10");
        m_Market.type("New tranche size: ", "0.25");
        m_Market.choose("New Sale Policy: ", "Patient");
        m_Market.click("Update Settings");
        // The popup lists every stored value, and each one is matched as a substring of the whole
        // text, which is also the assertion message.
        String told = m_Market.popup("configuration values have been updated");
        for (String item : new String[] { "Tranche size: 0.2500", "Profit target: 20.0000%",
            "Stop loss: -10.0000%", "Sale discount policy: 1##25:2::50:2::75:2" })
        {
            assertTrue(told.contains(item), told);
        }
        // stored at the market: the screen, fetched anew, shows them
        m_Market.click("Holdings");
        // Leaving Config and coming back shows the settings again, which here must be the values
        // just stored.
        m_Market.click("Config");
        m_Market.expect("Tranche size: ", "0.2500");
        m_Market.expect("Profit target: ", "+20.00%");
        m_Market.expect("Stop loss: ", "-10.00%");
        m_Market.expect("IB Sale Policy: ", "Patient");
        int sent = m_Market.sent();
        // A stop of 30% is above the 20% target now stored, so it is refused before any request is
        // sent.
        m_Market.type("New stop: ", "30");
        m_Market.click("Update Settings");
        assertTrue(m_Market.popup("cannot set new exit targets").contains("profit target cannot be less than stop"));
        assertEquals(sent, m_Market.sent(), "requests sent");
        // with a decimal comma, the values offered for change still read back
        Locale.setDefault(Locale.GERMANY);
        m_Market.click("Holdings");
        m_Market.click("Config");
        m_Market.click("Update Settings");
        m_Market.popup("No config changes recorded");
    }

    @Test
    void playSplitsTheBankrollIntoTranchesAndStopsBetting() throws Exception
    {
        m_Market.fund("1.0");
        m_Market.click("Play");
        m_Market.expect("Betting: ", "No");
        int sent = m_Market.sent();
        // A bankroll written with a decimal comma is refused as invalid, and no request is sent.
        m_Market.type("Bankroll to use: ", "1,5");
        m_Market.click("Start Betting");
        assertTrue(m_Market.popup("cannot start betting").contains("invalid bankroll amount"));
        assertEquals(sent, m_Market.sent(), "requests sent");
        // A bankroll of 0.0 stakes the whole 1.0 funded, as the expected two 0.5 tranches and
        // 0.0000 SBC show.
        m_Market.type("Bankroll to use: ", "0.0");
        m_Market.click("Start Betting");
        m_Market.screen(HOLDINGS);
        m_Market.expect("Tranches: ", "2");
        m_Market.expect("SBC: ", "0.0000");
        assertNotEquals("0", m_Market.text("Bettor ID: "));
        // After a toss the account counts as betting, and Stop Betting then puts a sell order on
        // each tranche.
        m_Market.toss();
        m_Market.click("Play");
        m_Market.expect("Betting: ", "Yes");
        m_Market.click("Stop Betting");
        m_Market.screen(HOLDINGS);
        m_Market.expect("Tranches: ", "2");
        assertNotEquals(0, m_Market.cell(1, "Ord"), "each tranche sells its IB");
        m_Market.toss();
        // Once the sales settle, no tranche is left, the full 1.0 is back as SBC and the bettor ID
        // returns to 0.
        m_Market.click("Refresh");
        m_Market.expect("Tranches: ", "0");
        m_Market.expect("SBC: ", "1.0000");
        m_Market.expect("Bettor ID: ", "0");
    }

    @Test
    void marketListsTheOrderBookWithPolicyNames() throws Exception
    {
        m_Market.click("Config");
        m_Market.choose("New Purchase Policy: ", "Bargain");
        m_Market.click("Update Settings");
        // The popup is matched only by this prefix, which is enough to confirm that the purchase
        // policy was stored.
        m_Market.popup("Purchase discount policy: 1##");
        m_Market.fund("1.0");
        m_Market.startBetting();
        m_Market.click("Market");
        // 1.0 funded at a tranche size of 0.5 gives two tranches, each with one buy order of 0.25
        // under the chosen policy.
        m_Market.expectRows(2);
        for (int row = 0; row < 2; row++)
        {
            assertEquals("buy", m_Market.cell(row, "Type"));
            assertEquals("Bargain", m_Market.cell(row, "Policy"));
            assertEquals(0.25, (Double) m_Market.cell(row, "Amount"), 1e-9);
        }
        // each cell draws its own column after the user drags one elsewhere
        m_Market.dragColumn(5, 6);
        assertEquals("BUY", m_Market.drawn(0, "Type"));
        assertEquals("Bargain", m_Market.drawn(0, "Policy"));
        // an order whose policy the account does not list is drawn too
        ABCPlugin abc = (ABCPlugin) PluginManager.getInstance().getPlugin(ABCPlugin.class);
        MarketPane market = ((ATabManager) abc.getTabManager()).getMarketPane();
        // The order is built with no policy set, and the lambda returns true only after merging it
        // and painting the whole table onto an off-screen image have both completed.
        m_Market.waitFor("the orders drawn", () -> {
            IBOrder order = new IBOrder();
            order.setOrderId(99);
            order.setTrancheId(1);
            order.setQuantity(0.1);
            order.setAge((byte) 1);
            market.getOrderModel().mergeOrders(List.of(order));
            JTable table = market.getOrdersTable();
            table.paint(new BufferedImage(table.getWidth(), table.getHeight(), BufferedImage.TYPE_INT_RGB).getGraphics());
            return true;
        });
    }

    @Test
    void statsShowsTheGameAndCountsDownToTheNextToss() throws Exception
    {
        // The time taken before funding is the lower bound for the next toss.
        long before = System.currentTimeMillis();
        m_Market.fund("1.0");
        m_Market.startBetting();
        m_Market.click("Stats");
        m_Market.expect("Number of bettors: ", "1");
        m_Market.expect("Tosses per hour: ", "60");
        m_Market.expect("IB backing ratio: ", "100.00%");
        String toss = m_Market.text("Next toss: ");
        // The next toss is shown as yyMMddHHmm in UTC, and at 60 tosses an hour it must fall after
        // the test began and no more than one minute after now.
        SimpleDateFormat utc = new SimpleDateFormat("yyMMddHHmm");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long next = utc.parse(toss).getTime(), now = System.currentTimeMillis();
        assertTrue(before < next && next <= now + 60000L, "next toss " + toss + " (UTC) is the coming minute");
        // The status bar shows either a countdown in seconds or that a toss is running, and each
        // form is checked in its own branch.
        String bar = m_Market.waitFor("the countdown", m_Market::countdown);
        Matcher secs = Pattern.compile("Seconds until next toss: (\\d+)").matcher(bar);
        if (secs.matches())
        {
            long left = next - System.currentTimeMillis();
            // The shown seconds times 1000 must match the time left until the parsed toss within
            // 3000 ms; for example, 42 shown against 40500 ms left differs by 1500 ms and passes.
            assertTrue(Math.abs(Integer.parseInt(secs.group(1)) * 1000L - left) <= 3000L, bar + ", toss in " + left + " ms");
            m_Market.waitFor("the countdown to go on", () -> !bar.equals(m_Market.countdown()));
        }
        else
        {
            assertEquals("Toss " + toss + " in progress.", bar);
        }
    }

    @Test
    void transfersMoveBtcInAndOutAndRefuseBadAmounts() throws Exception
    {
        m_Market.click("Transfers");
        m_Market.expect("Available in account: ", "0.0000 BTC");
        int sent = m_Market.sent();
        // An empty field and a negative amount are both refused, and no request is sent for
        // either.
        for (String bad : new String[] { "", "-1" })
        {
            m_Market.type("BTC to transfer: ", bad);
            m_Market.click("Transfer");
            assertTrue(m_Market.popup("cannot transfer").contains("invalid transfer amount"), "amount '" + bad + "'");
        }
        assertEquals(sent, m_Market.sent(), "requests sent");
        m_Market.type("BTC to transfer: ", "1.5");
        m_Market.click("Transfer");
        // Transferring 1.5 in gives 1.5000 available and the same SBC on Holdings, and moving 0.5
        // back to the wallet leaves 1.5 - 0.5 = 1.0000.
        assertTrue(m_Market.popup(" is done.").contains("now has 1.5000 BTC available"));
        m_Market.expect("Available in account: ", "1.5000 BTC");
        m_Market.click("Holdings");
        m_Market.expect("SBC: ", "1.5000");
        m_Market.click("Transfers");
        m_Market.click("Back to wallet");
        m_Market.type("BTC to transfer: ", "0.5");
        m_Market.click("Transfer");
        assertTrue(m_Market.popup(" is done.").contains("now has 1.0000 BTC available"));
        m_Market.expect("Available in account: ", "1.0000 BTC");
        m_Market.click("Holdings");
        m_Market.expect("SBC: ", "1.0000");
    }

    @Test
    void broadcastsArePoppedUpTossesRefreshTheStatsAndShutdownLogsOut() throws Exception
    {
        m_Market.fund("1.0");
        m_Market.startBetting();
        m_Market.click("Play");
        m_Market.click("Stop Betting");
        m_Market.screen(HOLDINGS);
        m_Market.click("Stats");
        // After Stop Betting the bettor is still counted while its tranches' orders are open, and
        // it drops to 0 only after the two tosses below.
        m_Market.expect("Number of bettors: ", "1");
        m_Market.settle(m_Market.sent());
        // Each broadcast level gets its own popup prefix: info shows as Information, warning as
        // Warning, and critical as an error with a doubled Error label.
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
        // the stats a completion brings wait a moment off the event thread
        int asked = m_Market.sent();
        for (int toss = 0; toss < 6; toss++)
        {
            m_Market.broadcast("info", "ABC has completed toss 0000000000");
        }
        Thread.sleep(300L);
        long start = System.nanoTime();
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(System.nanoTime() - start < 1000000000L, "the event thread answers at once");
        m_Market.settle(asked + 6);
        // A critical shutdown notice logs the user out: the PIN field is cleared and the Holdings
        // screen no longer shows.
        m_Market.broadcast("critical", "ABC shutting down NOW");
        assertEquals("Error encountered: Error: ABC shutting down NOW", m_Market.popup("NOW"));
        m_Market.expect(PIN, "");
        assertFalse(m_Market.shows("Holdings"), "the ABC screens are gone");
        // the market ended the session: its next toss asks nothing of the
        // wallet (close() fails on any other popup)
        m_Market.toss();
        m_Market.broadcast("info", "ABC is back");
        m_Market.popup("ABC is back");
        // a login on the pane it left works again: its session serves the
        // next toss's stats, and Logout still offers the market
        m_Market.enter("Login", "1234");
        m_Market.waitFor("the countdown", m_Market::countdown);
        int sent = m_Market.sent();
        m_Market.toss();
        m_Market.settle(sent + 1);
        m_Market.broadcast("info", "Tosses go on");
        m_Market.popup("Tosses go on");
        m_Market.click("Logout");
        m_Market.expect(PIN, "");
        // After Logout exactly one market is still listed.
        assertEquals(List.of("ABC@ofs.example"), m_Market.listed());
    }
}
