/*
 * Stand-in for the ABC market server (the game's server behind the OFS
 * gateway): it cannot be had. Accounts, sessions, tranches, orders and the
 * Martingale game live in memory only.
 */
package org.alrinex.ofs;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.alrinex.spark.ABCBlock;
import org.alrinex.spark.DiscountPolicy;
import org.alrinex.spark.EncodingUtils;
import org.dom4j.Element;

/**
 * One ABC market: decrypts each request with its private key, checks the
 * session and the wallet's signature, computes the reply from its state and
 * returns it signed (SHA1withRSA over exactly what ABCBlock.getXML() gives)
 * and encrypted for the wallet; refusals are plain error blocks.
 */
final class ABCMarket {

    private static final String[][] M_SalePolicies = {
        { "Immediate", "" }, { "Patient", "25:2::50:2::75:2" }, { "Very patient", "10:4::30:4::60:4" } };
    private static final String[][] M_PurchPolicies = {
        { "Immediate", "" }, { "Bargain", "100:2::90:2::80:2" }, { "Deep bargain", "100:4::80:4::60:4" } };
    private static final List<String> M_Signed = Arrays.asList("REQ_config_details", "REQ_init_betting",
        "REQ_end_betting", "REQ_modify_tranche", "REQ_wallet_xfer", "REQ_confirm_xfer");
    private static final Map<String, String> M_Replies = new HashMap<String, String>();
    static {
        String[] pairs = { "REQ_create_acct1", "REP_create_acct1", "REQ_create_acct2", "REP_acct_created",
            "REQ_login_phase1", "REP_login_phase1", "REQ_login_phase2", "REP_logged_in", "REQ_logout",
            "REP_logged_out", "REQ_wallet_xfer", "REP_wallet_xfer", "REQ_confirm_xfer", "REP_xfer_confirmed",
            "REQ_balances", "REP_balances", "REQ_tranches", "REP_tranches", "REQ_account_details",
            "REP_account_details", "REQ_config_details", "REP_details_config", "REQ_init_betting",
            "REP_betting_init", "REQ_end_betting", "REP_betting_ended", "REQ_stats", "REP_stats",
            "REQ_modify_tranche", "REP_tranche_modified", "REQ_order_book", "REP_order_book" };
        for (int i = 0; i < pairs.length; i += 2)
            M_Replies.put(pairs[i], pairs[i + 1]);
    }
    private static final String M_PluginClass = "org.alrinex.client.ABCPlugin";
    private static final String M_Series = "BTC";
    private static final float M_DefTrancheSize = 0.5F;
    private static final double M_IBShare = 0.5;     // share of a tranche's value held in IB
    private static final double M_BetShare = 0.01;   // Martingale base bet, share of the tranche's start
    private static final double M_BonusShare = 0.1;  // IB given to a bonus tranche on a loss, share of the bet
    private static final double M_Dust = 1e-8;

    /** An account: the SHA-512 hash of VS number and PIN is its key */
    private static final class Account {
        String m_WalletId;
        PublicKey m_Key;
        double m_BTC;                 // unallocated
        List<Tranche> m_Tranches = new ArrayList<Tranche>();
        int m_BettorId;
        boolean m_Active;
        double m_Bankroll, m_ChipStart, m_High, m_Low;
        long m_FirstToss, m_LastToss, m_HighToss, m_LowToss;
        float m_TrancheSize = M_DefTrancheSize, m_ProfitTarget, m_StopLoss;
        int m_SalePolicy, m_PurchPolicy;
    }

    private static final class Tranche {
        int m_Id;
        double m_BTC, m_IB, m_Start, m_Bet;
        boolean m_Active, m_Closing, m_Bonus = true;
        int m_Iteration, m_Losses;
        Order m_Order;
    }

    private static final class Order {
        int m_Id;
        boolean m_Buy;
        double m_Qty;                 // BTC to spend on a buy, IB to sell
        long m_FirstToss;
        int m_Age;
        String m_Policy, m_Spec;      // "id##spec" and spec
    }

    /** A login or account creation waiting for its phase 2 */
    private static final class Challenge {
        String m_WalletId, m_Text;
        boolean m_Create;
    }

    private static final class Xfer {
        Account m_Account;
        boolean m_In;
        double m_Qty;
    }

    /** A refused request, with its error code */
    private static final class Refusal extends Exception {
        final int m_Code;

        Refusal(int code, String msg) {
            super(msg);
            m_Code = code;
        }
    }

    private final String m_Id;
    private final KeyPair m_Keys;
    private final Map<String, X509Certificate> m_Certs;
    private final Map<String, Double> m_WalletBalances = new HashMap<String, Double>();
    private final Map<String, Account> m_Accounts = new LinkedHashMap<String, Account>();
    private final Map<String, Account> m_Sessions = new HashMap<String, Account>();
    private final Map<String, Object> m_SessionConns = new HashMap<String, Object>();   // who opened each
    private final Map<String, Challenge> m_Challenges = new HashMap<String, Challenge>();
    private final Map<Integer, Xfer> m_Xfers = new HashMap<Integer, Xfer>();
    private final SecureRandom m_Rng = new SecureRandom();
    private final SimpleDateFormat m_TossFormat = new SimpleDateFormat("yyMMddHHmm");
    private final int m_TossRate;
    private int m_LastBettorId, m_LastTrancheId, m_LastOrderId, m_LastXferId;
    private double m_Reserve, m_IBOut;   // BTC backing the IB outstanding

    /**
     * Makes the market and its RSA 2048 key pair.
     *
     * @param id the market Id, e.g. ABC@ofs.example
     * @param certs the wallets' certificates by VS number
     * @param walletBalance the BTC balance held for each wallet at start
     * @param tossRate tosses per hour, at most 60
     */
    ABCMarket(String id, Map<String, X509Certificate> certs, double walletBalance, int tossRate) {
        m_Id = id;
        m_Certs = certs;
        for (String vsNum : certs.keySet())
            m_WalletBalances.put(vsNum, walletBalance);
        m_TossRate = Math.max(1, Math.min(60, tossRate));
        m_TossFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
            gen.initialize(2048);
            m_Keys = gen.generateKeyPair();
        } catch (GeneralSecurityException gse) {
            throw new IllegalStateException("no RSA key pair for " + id, gse);
        }
    }

    String getName() {
        return m_Id.substring(0, m_Id.indexOf('@') < 0 ? m_Id.length() : m_Id.indexOf('@'));
    }

    PublicKey getPublicKey() {
        return m_Keys.getPublic();
    }

    /** The next toss time after now: whole minutes, every 60 / rate of them */
    long nextTossTime(long now) {
        long every = 60 / m_TossRate;
        return ((now / 60000L) / every + 1) * every * 60000L;
    }

    /**
     * Answers one request blob.
     *
     * @param conn the wallet connection it came on, kept with the sessions it opens
     * @return the encrypted, signed reply (base64), or a plain error block
     *         (which starts with '&lt;')
     */
    String handle(String msgBlob, Object conn) {
        String clear = EncodingUtils.getStrFromBase64PubkeyEnc(msgBlob, m_Keys.getPrivate());
        Element req = clear == null ? null : EncodingUtils.buildElement(clear);
        String op = req == null ? null : req.elementTextTrim("opcode");
        String repOp = op == null ? null : M_Replies.get(op);
        if (repOp == null)
            return errorBlock(op != null && op.startsWith("REQ_") ? op : "REQ_svm_message", 400,
                "unknown or unreadable request");
        synchronized (this) {
            try {
                return serve(op, "<opcode>" + repOp + "</opcode>", req, clear, conn);
            } catch (Refusal r) {
                return errorBlock(repOp, r.m_Code, r.getMessage());
            } catch (RuntimeException re) {
                return errorBlock(repOp, 400, "bad request: " + re);
            }
        }
    }

    private static String errorBlock(String opcode, int code, String msg) {
        return "<opcode>" + opcode + "</opcode><errcode>" + code + "</errcode><errmsg>" + OFSSession.escape(msg)
            + "</errmsg>";
    }

    /**
     * @return whether this wallet connection has a live session here
     */
    synchronized boolean hasSession(Object conn) {
        return m_SessionConns.containsValue(conn);
    }

    /**
     * Ends every live session, as the market going down does; accounts stay.
     */
    synchronized void endSessions() {
        m_Sessions.clear();
        m_SessionConns.clear();
    }

    private String serve(String op, String head, Element req, String clear, Object conn) throws Refusal {
        if (op.equals("REQ_create_acct1") || op.equals("REQ_login_phase1"))
            return challenge(op.equals("REQ_create_acct1"), head, req);
        if (op.equals("REQ_create_acct2") || op.equals("REQ_login_phase2"))
            return answer(op.equals("REQ_create_acct2"), head, req, conn);
        String sessId = req.elementTextTrim("sessionId");
        Account acct = sessId == null ? null : m_Sessions.get(sessId);
        if (acct == null)
            throw new Refusal(401, "no such session");
        if (M_Signed.contains(op) && !verify(acct, clear))
            throw new Refusal(403, "request signature does not verify");
        StringBuilder xml = new StringBuilder(head);
        if (op.equals("REQ_logout")) {
            m_Sessions.remove(sessId);
            m_SessionConns.remove(sessId);
        } else if (op.equals("REQ_balances")) {
            double btc = acct.m_BTC, ib = 0.0;
            for (Tranche t : acct.m_Tranches) {
                btc += t.m_BTC;
                ib += t.m_IB;
            }
            xml.append(tag("bettorId", acct.m_BettorId)).append(tag("btcTotal", btc)).append(tag("ibTotal", ib));
        } else if (op.equals("REQ_tranches")) {
            xml.append(tag("btcBalance", acct.m_BTC));
            for (Tranche t : acct.m_Tranches) {
                xml.append("<tranche id=\"" + t.m_Id + "\">").append(tag("btc", t.m_BTC)).append(tag("ib", t.m_IB))
                    .append(tag("startBtc", t.m_Start)).append(tag("active", t.m_Active))
                    .append(tag("iteration", Math.min(127, t.m_Iteration))).append(tag("betIncrement", t.m_Bet))
                    .append(tag("losses", Math.min(127, t.m_Losses)))
                    .append(tag("openOrder", t.m_Order == null ? 0 : t.m_Order.m_Id)).append(tag("bonus", t.m_Bonus))
                    .append("</tranche>");
            }
        } else if (op.equals("REQ_account_details")) {
            details(acct, xml);
        } else if (op.equals("REQ_stats")) {
            long now = System.currentTimeMillis(), next = nextTossTime(now);
            int bettors = 0;
            for (Account a : m_Accounts.values())
                bettors += a.m_BettorId == 0 ? 0 : 1;
            xml.append(tag("bettorCount", bettors)).append(tag("nextToss", next))
                .append(tag("tossSeconds", (next - now + 999) / 1000)).append(tag("tossRate", m_TossRate))
                .append(tag("IBratio", ibRatio()));
        } else if (op.equals("REQ_order_book")) {
            for (Tranche t : acct.m_Tranches) {
                Order o = t.m_Order;
                if (o != null) {
                    xml.append("<order id=\"" + o.m_Id + "\">").append(tag("trancheId", t.m_Id))
                        .append(tag("ib", o.m_Qty)).append(tag("firstToss", o.m_FirstToss))
                        .append(tag("age", Math.min(127, o.m_Age))).append(tag("salePolicy", o.m_Buy ? "" : o.m_Policy))
                        .append(tag("purchPolicy", o.m_Buy ? o.m_Policy : "")).append("</order>");
                }
            }
        } else if (op.equals("REQ_config_details")) {
            configure(acct, req, xml);
        } else if (op.equals("REQ_init_betting")) {
            initBetting(acct, Double.parseDouble(req.elementTextTrim("bankroll")), xml);
        } else if (op.equals("REQ_end_betting")) {
            if (!acct.m_Active)
                throw new Refusal(409, "account is not betting");
            endBetting(acct);
            xml.append(tag("btcBalance", acct.m_BTC));
        } else if (op.equals("REQ_modify_tranche")) {
            modifyTranche(acct, req);
            xml.append(tag("btcBalance", acct.m_BTC));
        } else if (op.equals("REQ_wallet_xfer")) {
            String dir = req.elementTextTrim("direction");
            double qty = Double.parseDouble(req.elementTextTrim("quantity"));
            if (!M_Series.equals(req.elementTextTrim("seriesId")) || qty <= 0.0
                || !("in".equals(dir) || "out".equals(dir)))
                throw new Refusal(400, "only positive BTC transfers in or out are served");
            Xfer xfer = new Xfer();
            xfer.m_Account = acct;
            xfer.m_In = dir.equals("in");
            xfer.m_Qty = qty;
            m_Xfers.put(++m_LastXferId, xfer);
            xml.append(tag("transId", m_LastXferId)).append(tag("walletId", xfer.m_In ? acct.m_WalletId : m_Id));
        } else if (op.equals("REQ_confirm_xfer")) {
            int transId = Integer.parseInt(req.elementTextTrim("transId"));
            Xfer xfer = m_Xfers.get(transId);
            if (xfer == null || xfer.m_Account != acct)
                throw new Refusal(404, "no such transfer " + transId);
            double wallet = m_WalletBalances.getOrDefault(acct.m_WalletId, 0.0);
            if (xfer.m_In ? wallet < xfer.m_Qty - M_Dust : acct.m_BTC < xfer.m_Qty - M_Dust)
                throw new Refusal(402, (xfer.m_In ? "the wallet" : "the account") + " lacks the BTC to transfer");
            m_Xfers.remove(transId);
            double delta = xfer.m_In ? xfer.m_Qty : -xfer.m_Qty;
            m_WalletBalances.put(acct.m_WalletId, Math.max(0.0, wallet - delta));
            acct.m_BTC = Math.max(0.0, acct.m_BTC + delta);
            xml.append(tag("transId", transId)).append(tag("newBal", acct.m_BTC));
        }
        return seal(acct.m_Key, xml.toString());
    }

    // phase 1: a challenge encrypted for the wallet's key
    private String challenge(boolean create, String head, Element req) throws Refusal {
        String hash, walletId;
        PublicKey key;
        if (create) {
            walletId = req.elementTextTrim("walletId");
            X509Certificate cert = walletId == null ? null : m_Certs.get(walletId);
            if (cert == null)
                throw new Refusal(403, "wallet " + walletId + " is not known here");
            hash = acctHash(walletId, req.elementTextTrim("PIN"));
            if (m_Accounts.containsKey(hash))
                throw new Refusal(409, "account already exists");
            key = cert.getPublicKey();
        } else {
            hash = req.elementTextTrim("acctHash");
            Account acct = hash == null ? null : m_Accounts.get(hash);
            if (acct == null)
                throw new Refusal(404, "no such account");
            walletId = acct.m_WalletId;
            key = acct.m_Key;
        }
        Challenge chal = new Challenge();
        chal.m_WalletId = walletId;
        chal.m_Text = randomHex(24);
        chal.m_Create = create;
        m_Challenges.put(hash, chal);
        return seal(key, head + tag("challenge", EncodingUtils.makeBase64PubkeyEncStr(chal.m_Text, key))
            + tag("pluginClass", M_PluginClass));
    }

    // phase 2: the decrypted challenge must come back; then a session
    private String answer(boolean create, String head, Element req, Object conn) throws Refusal {
        String hash = req.elementTextTrim("acctHash");
        Challenge chal = hash == null ? null : m_Challenges.remove(hash);
        if (chal == null || chal.m_Create != create || !chal.m_Text.equals(req.elementTextTrim("challengeReply")))
            throw new Refusal(406, "challenge reply does not match");
        Account acct = m_Accounts.get(hash);
        if (create) {
            if (acct != null)
                throw new Refusal(409, "account already exists");
            acct = new Account();
            acct.m_WalletId = chal.m_WalletId;
            acct.m_Key = m_Certs.get(chal.m_WalletId).getPublicKey();
            m_Accounts.put(hash, acct);
        }
        String sessId = randomHex(16);
        m_Sessions.put(sessId, acct);
        m_SessionConns.put(sessId, conn);
        return seal(acct.m_Key, head + tag("sessionId", sessId));
    }

    private void details(Account acct, StringBuilder xml) {
        xml.append(tag("bettorId", acct.m_BettorId)).append(tag("active", acct.m_Active))
            .append(tag("bankroll", acct.m_Bankroll)).append(tag("btcChipStart", acct.m_ChipStart))
            .append(tag("trancheSize", acct.m_TrancheSize)).append(tag("firstToss", acct.m_FirstToss))
            .append(tag("lastToss", acct.m_LastToss)).append(tag("highValue", acct.m_High))
            .append(tag("highToss", acct.m_HighToss)).append(tag("lowValue", acct.m_Low))
            .append(tag("lowToss", acct.m_LowToss)).append(tag("profitTarget", acct.m_ProfitTarget))
            .append(tag("stopLoss", acct.m_StopLoss)).append(tag("salePolicy", policy(false, acct.m_SalePolicy)))
            .append(tag("purchPolicy", policy(true, acct.m_PurchPolicy)));
        for (int i = 0; i < M_SalePolicies.length; i++)
            xml.append("<policy id=\"" + i + "\">" + tag("type", ABCBlock.M_PolicySale)
                + tag("name", M_SalePolicies[i][0]) + tag("spec", M_SalePolicies[i][1]) + "</policy>");
        for (int i = 0; i < M_PurchPolicies.length; i++)
            xml.append("<policy id=\"" + i + "\">" + tag("type", ABCBlock.M_PolicyPurch)
                + tag("name", M_PurchPolicies[i][0]) + tag("spec", M_PurchPolicies[i][1]) + "</policy>");
    }

    private void configure(Account acct, Element req, StringBuilder xml) throws Refusal {
        float size = Float.parseFloat(req.elementTextTrim("trancheSize"));
        float target = Float.parseFloat(req.elementTextTrim("profitTarget"));
        float stop = Float.parseFloat(req.elementTextTrim("stopLoss"));
        int sale = policyId(req.elementTextTrim("salePolicy"), M_SalePolicies.length);
        int purch = policyId(req.elementTextTrim("purchPolicy"), M_PurchPolicies.length);
        if (size <= 0.0F)
            throw new Refusal(400, "tranche size must be positive");
        if ((target != 0.0F || stop != 0.0F) && target <= stop)
            throw new Refusal(400, "stop loss must be below the profit target");
        acct.m_TrancheSize = size;
        acct.m_ProfitTarget = target;
        acct.m_StopLoss = stop;
        acct.m_SalePolicy = sale;
        acct.m_PurchPolicy = purch;
        xml.append(tag("trancheSize", size)).append(tag("profitTarget", target)).append(tag("stopLoss", stop))
            .append(tag("salePolicy", policy(false, sale))).append(tag("purchPolicy", policy(true, purch)));
    }

    // the bankroll (0 = all unallocated BTC) is split into tranches that buy IB first
    private void initBetting(Account acct, double bankroll, StringBuilder xml) throws Refusal {
        if (acct.m_BettorId != 0 || !acct.m_Tranches.isEmpty())
            throw new Refusal(409, "tranches of a previous betting session are still open");
        double roll = bankroll == 0.0 ? acct.m_BTC : bankroll;
        if (roll > acct.m_BTC + M_Dust)
            throw new Refusal(402, "bankroll is more than the unallocated BTC");
        int count = (int) Math.floor(roll / acct.m_TrancheSize + 1e-6);
        if (count == 0)
            throw new Refusal(400, "bankroll is less than the tranche size " + acct.m_TrancheSize);
        double deployed = count * (double) acct.m_TrancheSize;
        acct.m_BTC = Math.max(0.0, acct.m_BTC - deployed);
        acct.m_BettorId = ++m_LastBettorId;
        acct.m_Active = true;
        acct.m_Bankroll = acct.m_High = acct.m_Low = deployed;
        acct.m_ChipStart = deployed * (1.0 - M_IBShare);
        acct.m_FirstToss = acct.m_LastToss = acct.m_HighToss = acct.m_LowToss = 0L;
        for (int i = 0; i < count; i++) {
            Tranche t = new Tranche();
            t.m_Id = ++m_LastTrancheId;
            t.m_BTC = t.m_Start = acct.m_TrancheSize;
            t.m_Bet = t.m_Start * M_BetShare;
            acct.m_Tranches.add(t);
            t.m_Order = newOrder(acct, true, t.m_BTC * M_IBShare);
        }
        xml.append(tag("bettorId", acct.m_BettorId)).append(tag("bankroll", deployed));
    }

    private void endBetting(Account acct) {
        acct.m_Active = false;
        for (Tranche t : new ArrayList<Tranche>(acct.m_Tranches))
            close(acct, t);
    }

    private void modifyTranche(Account acct, Element req) throws Refusal {
        int id = Integer.parseInt(req.elementTextTrim("trancheId"));
        Tranche t = null;
        for (Tranche each : acct.m_Tranches)
            t = each.m_Id == id ? each : t;
        if (t == null)
            throw new Refusal(404, "no such tranche " + id);
        if (t.m_Order != null)
            throw new Refusal(409, "tranche " + id + " has an open order");
        if ("liquidate".equals(req.elementTextTrim("mod"))) {
            close(acct, t);
            return;
        }
        if (!"topup".equals(req.elementTextTrim("mod")) || t.m_Closing)
            throw new Refusal(400, "tranche " + id + " can't be modified so");
        double topUp = Double.parseDouble(req.elementTextTrim("topUp"));
        if (topUp > 0.0) {
            if (topUp > acct.m_BTC + M_Dust)
                throw new Refusal(402, "top up is more than the unallocated BTC");
            acct.m_BTC = Math.max(0.0, acct.m_BTC - topUp);
            t.m_BTC += topUp;
            t.m_Start += topUp;
            t.m_Bonus = false;
            return;
        }
        // rebalance: hold the IB share of the tranche's value in IB
        double ratio = ibRatio(), gap = (t.m_BTC + t.m_IB * ratio) * M_IBShare - t.m_IB * ratio;
        if (gap > M_Dust)
            t.m_Order = newOrder(acct, true, gap);
        else if (gap < -M_Dust)
            t.m_Order = newOrder(acct, false, -gap / ratio);
    }

    /**
     * Runs one toss: orders whose policy tosses are used up settle, the
     * tranches that were betting play their Martingale bet, and accounts
     * reaching their profit target or stop loss stop betting.
     *
     * @param atMillis the toss time
     * @return the toss Id, yyMMddHHmm in UTC
     */
    synchronized String toss(long atMillis) {
        long tossId = tossId(atMillis);
        boolean win = m_Rng.nextBoolean();
        for (Account acct : m_Accounts.values()) {
            List<Tranche> betting = new ArrayList<Tranche>();
            for (Tranche t : acct.m_Tranches) {
                if (t.m_Active && t.m_Order == null)
                    betting.add(t);
            }
            for (Tranche t : new ArrayList<Tranche>(acct.m_Tranches)) {
                if (t.m_Order != null)
                    ageOrSettle(acct, t);
            }
            for (Tranche t : betting)
                play(acct, t, win);
            if (!acct.m_Active || betting.isEmpty())
                continue;
            double value = value(acct), pct = (value / acct.m_Bankroll - 1.0) * 100.0;
            acct.m_FirstToss = acct.m_FirstToss == 0L ? tossId : acct.m_FirstToss;
            acct.m_LastToss = tossId;
            if (value > acct.m_High) {
                acct.m_High = value;
                acct.m_HighToss = tossId;
            }
            if (value < acct.m_Low) {
                acct.m_Low = value;
                acct.m_LowToss = tossId;
            }
            if ((acct.m_ProfitTarget != 0.0F || acct.m_StopLoss != 0.0F)
                && (pct >= acct.m_ProfitTarget || pct <= acct.m_StopLoss))
                endBetting(acct);
        }
        return Long.toString(tossId);
    }

    private void ageOrSettle(Account acct, Tranche t) {
        Order o = t.m_Order;
        if (o.m_Age < DiscountPolicy.policyMaxTosses(o.m_Spec) - 1) {
            o.m_Age++;
            return;
        }
        double ratio = ibRatio();
        if (o.m_Buy) {
            double ib = o.m_Qty / DiscountPolicy.parseBuyPolicy(o.m_Spec, (byte) o.m_Age, ratio);
            t.m_BTC = Math.max(0.0, t.m_BTC - o.m_Qty);
            t.m_IB += ib;
            m_Reserve += o.m_Qty;
            m_IBOut += ib;
        } else {
            double btc = Math.min(m_Reserve, o.m_Qty * DiscountPolicy.parseSellPolicy(o.m_Spec, (byte) o.m_Age, ratio));
            t.m_IB = Math.max(0.0, t.m_IB - o.m_Qty);
            t.m_BTC += btc;
            m_Reserve -= btc;
            m_IBOut = Math.max(0.0, m_IBOut - o.m_Qty);
        }
        t.m_Order = null;
        if (t.m_Closing)
            close(acct, t);
        else
            t.m_Active = acct.m_Active;
    }

    // Martingale: double the bet after a loss, back to the base after a win
    private void play(Account acct, Tranche t, boolean win) {
        double bet = Math.min(t.m_Bet, t.m_BTC);
        if (win) {
            t.m_BTC += bet;
            t.m_Iteration++;
            t.m_Losses = 0;
            t.m_Bet = t.m_Start * M_BetShare;
        } else {
            t.m_BTC -= bet;
            t.m_Losses++;
            t.m_Bet = 2.0 * t.m_Bet;
            if (t.m_Bonus) {
                double bonus = bet * M_BonusShare / ibRatio();
                t.m_IB += bonus;
                m_IBOut += bonus;
            }
            if (t.m_BTC <= M_Dust)
                close(acct, t);
        }
    }

    // a closing tranche sells its IB first; then its BTC returns to the account
    private void close(Account acct, Tranche t) {
        t.m_Active = false;
        t.m_Closing = true;
        if (t.m_Order != null)
            return;
        if (t.m_IB > M_Dust) {
            t.m_Order = newOrder(acct, false, t.m_IB);
            return;
        }
        acct.m_BTC += t.m_BTC;
        acct.m_Tranches.remove(t);
        if (acct.m_Tranches.isEmpty()) {
            acct.m_Active = false;
            acct.m_BettorId = 0;
        }
    }

    private Order newOrder(Account acct, boolean buy, double qty) {
        Order o = new Order();
        o.m_Id = ++m_LastOrderId;
        o.m_Buy = buy;
        o.m_Qty = qty;
        o.m_FirstToss = tossId(nextTossTime(System.currentTimeMillis()));
        int pol = buy ? acct.m_PurchPolicy : acct.m_SalePolicy;
        o.m_Policy = policy(buy, pol);
        o.m_Spec = (buy ? M_PurchPolicies : M_SalePolicies)[pol][1];
        return o;
    }

    private long tossId(long atMillis) {
        return Long.parseLong(m_TossFormat.format(new Date(atMillis)));
    }

    private double value(Account acct) {
        double value = 0.0, ratio = ibRatio();
        for (Tranche t : acct.m_Tranches)
            value += t.m_BTC + t.m_IB * ratio;
        return value;
    }

    /** BTC backing each IB outstanding, at most 1 */
    private double ibRatio() {
        return m_IBOut <= M_Dust ? 1.0 : Math.max(0.0001, Math.min(1.0, m_Reserve / m_IBOut));
    }

    private static String policy(boolean purch, int id) {
        return id + "##" + (purch ? M_PurchPolicies : M_SalePolicies)[id][1];
    }

    private static int policyId(String policy, int count) throws Refusal {
        int id = policy == null || !policy.contains("##") ? -1 : Integer.parseInt(policy.split("##")[0].trim());
        if (id < 0 || id >= count)
            throw new Refusal(400, "no such discount policy " + policy);
        return id;
    }

    private static String tag(String name, Object value) {
        return "<" + name + ">" + OFSSession.escape(String.valueOf(value)) + "</" + name + ">";
    }

    private String randomHex(int bytes) {
        byte[] raw = new byte[bytes];
        m_Rng.nextBytes(raw);
        return HexFormat.of().formatHex(raw);
    }

    private static String acctHash(String vsNum, String pin) throws Refusal {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");
            md.update(vsNum.getBytes());
            md.update((pin == null ? "" : pin).getBytes());
            return Base64.getEncoder().encodeToString(md.digest());
        } catch (GeneralSecurityException gse) {
            throw new Refusal(500, "no SHA-512: " + gse);
        }
    }

    // the signed part of a request is what lies between <clientBlock> and <signature>
    private static boolean verify(Account acct, String clear) {
        int sigAt = clear.indexOf("<signature>"), sigEnd = clear.indexOf("</signature>");
        if (!clear.startsWith("<clientBlock>") || sigAt < 0 || sigEnd < sigAt)
            return false;
        try {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(acct.m_Key);
            sig.update(clear.substring("<clientBlock>".length(), sigAt).getBytes());
            return sig.verify(Base64.getDecoder().decode(clear.substring(sigAt + "<signature>".length(), sigEnd)));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return false;
        }
    }

    // signs exactly what ABCBlock.getXML() gives for the reply, then encrypts for the wallet
    private String seal(PublicKey walletKey, String xml) throws Refusal {
        ABCBlock block = new ABCBlock();
        String text = null;
        try {
            if (!block.parseBlock("<svmBlock>" + xml + "<signature>-</signature></svmBlock>"))
                throw new Refusal(500, "reply block does not parse");
            text = block.getXML();
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initSign(m_Keys.getPrivate());
            sig.update(text.getBytes());
            text += "<signature>" + Base64.getEncoder().encodeToString(sig.sign()) + "</signature>";
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new Refusal(500, "can't make the reply: " + e);
        }
        return EncodingUtils.makeBase64PubkeyEncStr(text, walletKey);
    }
}
