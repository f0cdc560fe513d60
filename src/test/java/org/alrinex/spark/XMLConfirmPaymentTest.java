/*
 * Tests XMLConfirmPayment by building confirmation XML by hand: the fixed detail elements plus a
 * voucher element, each signed with keys from TestKeys, then parsed with getConfirmRep. The helper
 * parseAndRoundTrip checks the parsed fields and the signature, then reparses the toXML() output
 * and expects an equal object. The tests edit signed text, swap in vouchers or break fields, and
 * expect verification to fail or parsing to throw DocumentException.
 */
package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.PrivateKey;
import java.security.PublicKey;

import org.dom4j.DocumentException;
import org.junit.jupiter.api.Test;

/**
 * A voucher processor's payment confirmation, with and without a
 * change voucher, signed by the processor over its details.
 */
class XMLConfirmPaymentTest
{
    /**
     * The detail elements every confirmation carries. parseAndRoundTrip checks quantity 12.5,
     * payee 1001-2002 and ttl 3600 against these values, so the two must change together.
     */
    private static final String DETAILS = "<quantity>12.5</quantity><units>mg</units>"
        + "<asset>BTC</asset><issuer>issuer.example</issuer><payee_VS>1001-2002</payee_VS>"
        + "<voucher_serial>S-1</voucher_serial><ttl>3600</ttl>";

    /**
     * Builds a change voucher whose signature covers only its detail elements, the text between
     * <voucher> and <signature>. Passing a key other than the market's gives a forged voucher.
     */
    private static String voucher(PrivateKey signer) throws Exception
    {
        String det = "<quantity>0.75</quantity><units>mg</units><asset>BTC</asset>"
            + "<issuer>issuer.example</issuer><voucher_serial>V-2</voucher_serial>";
        return "<voucher>" + det + "<signature>" + TestKeys.sign(det, signer)
            + "</signature></voucher>";
    }

    /**
     * The processor's signature covers DETAILS followed by the whole voucher element, including
     * the voucher's own signature. Changing anything inside the voucher therefore also breaks this
     * signature.
     */
    private static String confirmation(String voucherXml) throws Exception
    {
        String det = DETAILS + voucherXml;
        return "<confirmDetails>" + det + "<signature>"
            + TestKeys.sign(det, TestKeys.market().getPrivate()) + "</signature></confirmDetails>";
    }

    /** Parses, verifies, and checks the toXML() round trip; returns the parsed one. */
    private static XMLConfirmPayment parseAndRoundTrip(String xml) throws Exception
    {
        PublicKey vpPub = TestKeys.market().getPublic();
        XMLConfirmPayment cp = XMLConfirmPayment.getConfirmRep(xml);
        assertTrue(cp.isInit());
        assertEquals(12.5, cp.getQuantity(), 1e-9);
        assertEquals("1001-2002", cp.getPayee());
        assertEquals(3600, cp.getTTL());
        assertTrue(cp.validateSig(vpPub));
        // Checking with a wrong key must fail, so a validateSig that returned true for every key
        // would not pass.
        assertFalse(cp.validateSig(TestKeys.other().getPublic()));

        // Reparsing the serialized form must give an equal object and an identical string, and its
        // signature must still verify. toXML() therefore has to reproduce the signed text exactly.
        XMLConfirmPayment again = XMLConfirmPayment.getConfirmRep(cp.toXML());
        assertEquals(cp, again);
        assertEquals(cp.toXML(), again.toXML());
        assertTrue(again.validateSig(vpPub));
        return cp;
    }

    @Test
    void withoutChangeVoucher() throws Exception
    {
        // An empty voucher element stands for no change voucher, and getVoucher() then gives null.
        String xml = confirmation("<voucher/>");
        assertNull(parseAndRoundTrip(xml).getVoucher());

        // Parsing still succeeds with the altered payee; only the signature check catches the
        // change.
        XMLConfirmPayment tampered = XMLConfirmPayment.getConfirmRep(
            xml.replace("<payee_VS>1001-2002", "<payee_VS>1001-9999"));
        assertFalse(tampered.validateSig(TestKeys.market().getPublic()));
    }

    @Test
    void withChangeVoucher() throws Exception
    {
        String xml = confirmation(voucher(TestKeys.market().getPrivate()));
        XMLConfirmPayment cp = parseAndRoundTrip(xml);
        assertNotNull(cp.getVoucher());
        assertTrue(cp.getVoucher().validateSig(TestKeys.market().getPublic()));

        // the change voucher is part of what the processor signed
        XMLConfirmPayment tampered = XMLConfirmPayment.getConfirmRep(
            xml.replace("<quantity>0.75", "<quantity>7.75"));
        assertFalse(tampered.validateSig(TestKeys.market().getPublic()));
    }

    @Test
    void setChangeVoucherChecksItsSignature() throws Exception
    {
        PublicKey vpPub = TestKeys.market().getPublic();
        XMLConfirmPayment cp = XMLConfirmPayment.getConfirmRep(confirmation("<voucher/>"));

        // Signed with the other key, so its signature cannot verify against the market's public
        // key.
        XMLVoucher forged = XMLVoucher.getVoucherRep(
            EncodingUtils.buildElement(voucher(TestKeys.other().getPrivate())));
        // A refused voucher must leave the confirmation without any voucher.
        assertFalse(cp.setChangeVoucher(forged, vpPub));
        assertNull(cp.getVoucher());

        XMLVoucher good = XMLVoucher.getVoucherRep(
            EncodingUtils.buildElement(voucher(TestKeys.market().getPrivate())));
        assertTrue(cp.setChangeVoucher(good, vpPub));
        // The accepted voucher is kept as the same instance that was passed in.
        assertSame(good, cp.getVoucher());
    }

    @Test
    void badConfirmationsAreRefused() throws Exception
    {
        String good = confirmation("<voucher/>");
        // A negative ttl must make parsing throw, not give an object.
        assertThrows(DocumentException.class, () -> XMLConfirmPayment.getConfirmRep(
            good.replace("<ttl>3600", "<ttl>-1")));
        // The greedy pattern matches from the first <signature> to the last </signature>. With an
        // empty voucher there is only one signature, so only that signature is emptied.
        assertThrows(DocumentException.class, () -> XMLConfirmPayment.getConfirmRep(
            good.replaceAll("<signature>.*</signature>", "<signature></signature>")));
        // The voucher element is required even when there is no change voucher, so leaving it out
        // makes parsing throw.
        assertThrows(DocumentException.class, () -> XMLConfirmPayment.getConfirmRep(
            good.replace("<voucher/>", "")));
    }
}
