package org.alrinex.spark;

import static org.alrinex.spark.MarketHarness.PIN;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

/**
 * On the market login tab: the plug-ins start and offer the
 * markets, the PIN is checked as it is typed, an account is created or
 * logged in to (two phases each) and the market's refusals reach the user,
 * and logout returns to the login tab.
 */
@Timeout(value = 2, unit = TimeUnit.MINUTES, threadMode = ThreadMode.SEPARATE_THREAD)
class MarketLoginTest
{
    /**
     * Each test gets a fresh harness from start() and must leave it for stop() to close.
     */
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

    @Test
    void loginTabListsTheMarketsAndTakesOnlyAPinOfOneToFiveDigits() throws Exception
    {
        assertEquals(List.of("ABC@ofs.example"), m_Market.listed());
        assertFalse(m_Market.enabled("Login") || m_Market.enabled("Create"), "no PIN yet");
        // Two digits are enough to enable both Login and Create.
        m_Market.type(PIN, "12");
        assertTrue(m_Market.enabled("Login") && m_Market.enabled("Create"), "PIN 12");
        // A letter is not taken: the field keeps "12".
        m_Market.keys(PIN, "a");
        m_Market.expect(PIN, "12");
        // "12" plus "3456" would be six digits; only the first five are kept, giving "12345".
        m_Market.keys(PIN, "3456");
        m_Market.expect(PIN, "12345");
        m_Market.expectEnabled("Login");
        // Emptying the field disables both buttons again.
        m_Market.type(PIN, "");
        assertFalse(m_Market.enabled("Login") || m_Market.enabled("Create"), "PIN cleared");
    }

    /** The gateway refuses the wallet's login: the market tab says so */
    @Test
    void aRefusedWalletLoginIsShownOnTheMarketTab() throws Exception
    {
        // The harness from start() is closed before it is replaced by one started with
        // "wrong-pass", and stop() closes the new one.
        m_Market.close();
        m_Market = new MarketHarness("wrong-pass");
        String told = m_Market.popup("refused the wallet login of 1001-2002");
        assertTrue(told.contains("check ofs.user and ofs.password"), told);
        m_Market.expectNotice("refused the wallet login of 1001-2002");
        // With the wallet login refused, the market login is never offered.
        assertFalse(m_Market.shows("Login"), "no market login");
    }

    @Test
    void createLandsOnHoldingsAndCreatingAgainIsRefused() throws Exception
    {
        m_Market.enter("Create", "2468");
        m_Market.expect("SBC: ", "0.0000");
        m_Market.expect("Tranches: ", "0");
        m_Market.click("Logout");
        // The PIN just created is typed again, so Create must be refused as a duplicate.
        m_Market.type(PIN, "2468");
        m_Market.click("Create");
        String told = m_Market.popup("cannot create account");
        assertTrue(told.contains("account already exists") && told.contains("use Login with your PIN"), told);
        assertTrue(m_Market.shows("Create"), "still on the login tab");
    }

    @Test
    void loginLandsOnHoldingsAndAWrongPinIsRefused() throws Exception
    {
        m_Market.enter("Create", "1357");
        m_Market.click("Logout");
        m_Market.type(PIN, "7531");
        m_Market.click("Login");
        String told = m_Market.popup("cannot log in");
        assertTrue(told.contains("no such account") && told.contains("check your PIN"), told);
        // a space typed after the PIN is no part of it
        m_Market.enter("Login", "1357 ");
        m_Market.expect("Bettor ID: ", "0");
        // Neither the refused login nor the accepted one may leave a reply collector behind.
        assertEquals(0, m_Market.collectors(), "reply collectors left on the connection");
    }

    @Test
    void logoutReturnsToTheLoginTab() throws Exception
    {
        m_Market.enter("Create", "8642");
        m_Market.click("Logout");
        // Logout empties the PIN but still lists the same market.
        m_Market.expect(PIN, "");
        assertEquals(List.of("ABC@ofs.example"), m_Market.listed());
        assertFalse(m_Market.enabled("Login"), "the PIN is forgotten");
        assertFalse(m_Market.shows("Holdings") || m_Market.shows("Logout"), "the ABC screens are gone");
        // a toss completion is for logged-in wallets only: the notice after it
        // is the one popup (close() fails on any other)
        m_Market.toss();
        m_Market.broadcast("info", "Tosses go on");
        m_Market.popup("Tosses go on");
    }
}
