/*
 * Round-trips the wallet's crypto: text encrypted to a public key in blocks and read back, the
 * demo certificate's VS number and key pair, signatures made by SVMClientBlock and ABCClientBlock
 * over their client XML, and replies built with getXML, signed with the market's private key, then
 * parsed and verified. Each check that should fail uses the pair from TestKeys.other(), so a pass
 * shows that the right key is needed and not just any key.
 */
package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

import org.jivesoftware.smack.util.Base64;
import org.junit.jupiter.api.Test;

/**
 * Encryption in 245-byte RSA blocks, the demo wallet's certificate and key,
 * requests signed by the wallet and replies signed by a market.
 */
class CryptoRoundTripTest
{
    @Test
    void pubkeyEncryptionRoundTripsOverSeveralBlocks() throws Exception
    {
        KeyPair kp = TestKeys.market();
        StringBuilder text = new StringBuilder();
        // Each line is 22 characters for a one-digit n and 23 after that, so ten short lines and
        // seventeen long ones give 611 ASCII bytes, the first total not under 600.
        for (int iii = 0; text.length() < 600; iii++)
            text.append("<line n=\"" + iii + "\">abc</line>");

        // All cipher blocks come back joined in one base64 string, as the decoded length below is
        // checked against the whole of it.
        String enc = EncodingUtils.makeBase64PubkeyEncStr(text.toString(), kp.getPublic());
        assertNotNull(enc);
        // 600+ bytes make three 245-byte blocks, 256 bytes each once encrypted
        assertEquals(3 * 256, Base64.decode(enc).length);
        assertEquals(text.toString(), EncodingUtils.getStrFromBase64PubkeyEnc(enc, kp.getPrivate()));

        // Decrypting with a private key from another pair is expected to return null rather than
        // throw.
        assertNull(EncodingUtils.getStrFromBase64PubkeyEnc(enc, TestKeys.other().getPrivate()));
    }

    @Test
    void demoWalletCertNamesItsVSNumberAndMatchesItsKey() throws Exception
    {
        X509Certificate cert = TestKeys.demoCert();
        assertNotNull(cert);
        assertEquals("1001-2002@ofs.example", EncodingUtils.getVSNumFromCert(cert));

        // nanoTime makes the secret differ on each run, so a match can only come from a real
        // decrypt.
        String secret = "challenge-" + System.nanoTime();
        String enc = EncodingUtils.makeBase64PubkeyEncStr(secret, cert.getPublicKey());
        // Encrypting to the certificate's public key and decrypting with demoKey shows the two
        // belong to one pair.
        assertEquals(secret, EncodingUtils.getStrFromBase64PubkeyEnc(enc, TestKeys.demoKey()));

        // a key sent as base64 X.509 SubjectPublicKeyInfo, as the key server does
        PublicKey pub = EncodingUtils.getPubkeyFromBase64Str(
            Base64.encodeBytes(cert.getPublicKey().getEncoded(), Base64.DONT_BREAK_LINES));
        assertEquals(cert.getPublicKey(), pub);
    }

    @Test
    void signedClientBlocksVerifyWithTheWalletCert() throws Exception
    {
        PublicKey walletPub = TestKeys.demoCert().getPublicKey();

        SVMClientBlock xfer = new SVMClientBlock();
        xfer.setOpcode("REQ_wallet_xfer");
        xfer.setSessionId("sess-1");
        xfer.setDirection("in");
        xfer.setSeriesId("BTC");
        xfer.setQuantity(1.25);

        // ABCClientBlock goes into an SVMClientBlock array below, so both kinds of request run
        // through the same sign-and-verify loop.
        ABCClientBlock conf = new ABCClientBlock();
        conf.setOpcode("REQ_config_details");
        conf.setSessionId("sess-1");
        conf.setTrancheSize(0.5F);
        conf.setProfitTarget(20F);
        conf.setStopLoss(10F);
        conf.setSalePolicy("0##90:2");
        conf.setPurchPolicy("1##");

        for (SVMClientBlock blk : new SVMClientBlock[] { xfer, conf })
        {
            // buildSigData runs before signXML, and the signature is then checked against
            // getClientBlockXML with the wallet certificate's key.
            blk.buildSigData();
            assertTrue(blk.signXML(TestKeys.demoKey()));
            assertTrue(TestKeys.verify(blk.getClientBlockXML(), blk.getSignature(), walletPub));
        }
        // The quantity 1.25 is written with four decimals, so the signed XML holds 1.2500.
        assertTrue(xfer.getClientBlockXML().contains("<quantity>1.2500</quantity>"));

        // a request the market does not check goes out unsigned
        ABCClientBlock bal = new ABCClientBlock();
        bal.setOpcode("REQ_balances");
        bal.setSessionId("sess-1");
        bal.buildSigData();
        assertTrue(bal.signXML(TestKeys.demoKey()));
        // signXML still reports success for REQ_balances but leaves the signature as an empty
        // string.
        assertEquals("", bal.getSignature());
    }

    @Test
    void marketSignedReplyVerifiesAndFailsWhenTampered() throws Exception
    {
        KeyPair market = TestKeys.market();
        ABCBlock rep = new ABCBlock();
        rep.setOpcode("REP_balances");
        rep.setBettorId(7);
        rep.setBTCTotal(1.5);
        rep.setIBTotal(2.25);
        // Only the body is signed; the signature element follows it inside svmBlock.
        String body = rep.getXML();
        String signed = "<svmBlock>" + body + "<signature>"
            + TestKeys.sign(body, market.getPrivate()) + "</signature></svmBlock>";

        ABCBlock got = new ABCBlock(false);
        assertTrue(got.parseBlock(signed));
        assertEquals(1.5, got.getBTCTotal(), 1e-9);
        // parseBlock accepts the reply before any key is checked; sigVerify then passes with the
        // market's public key and fails with the other pair's.
        assertTrue(got.sigVerify(market.getPublic()));
        assertFalse(got.sigVerify(TestKeys.other().getPublic()));

        ABCBlock tampered = new ABCBlock(false);
        // getXML wrote 1.5 as 1.5000, so this replace matches; the edited reply still parses but
        // no longer matches its signature.
        assertTrue(tampered.parseBlock(signed.replace("<btcTotal>1.5000", "<btcTotal>9.5000")));
        assertFalse(tampered.sigVerify(market.getPublic()));
    }

    @Test
    void replyWithMarkupInAPolicyParsesBackAndATransferReplyVerifies() throws Exception
    {
        ABCBlock details = new ABCBlock();
        details.setOpcode("REP_account_details");
        details.setSalePolicy("1##25:2");
        // The angle brackets in the purchase policy and the ampersand in the name must survive
        // getXML and parseBlock; the body is passed as the failure message, so a broken escape
        // shows.
        details.setPurchPolicy("2##<100:2>");
        // DiscountPolicy here is an inner class of ABCBlock, so it is created through the block
        // that holds it.
        ABCBlock.DiscountPolicy pol = details.new DiscountPolicy((short) 2);
        pol.m_Type = ABCBlock.M_PolicyPurch;
        pol.m_Name = "Buy & hold";
        pol.m_Spec = "100:2";
        details.addDiscountPolicy(pol);
        String body = details.getXML();
        assertTrue(new ABCBlock(false).parseBlock("<svmBlock>" + body + "<signature>c2ln</signature></svmBlock>"), body);

        KeyPair market = TestKeys.market();
        SVMBlock xfer = new SVMBlock();
        xfer.setOpcode("REP_wallet_xfer");
        xfer.setTransId(5);
        xfer.setWalletId("1001-2002@ofs.example");
        body = xfer.getXML();
        SVMBlock got = new SVMBlock(false);
        // A transfer reply carrying a trans Id and a wallet Id must parse and verify just like the
        // balance reply.
        assertTrue(got.parseBlock("<svmBlock>" + body + "<signature>"
            + TestKeys.sign(body, market.getPrivate()) + "</signature></svmBlock>"));
        assertTrue(got.sigVerify(market.getPublic()));
    }
}
