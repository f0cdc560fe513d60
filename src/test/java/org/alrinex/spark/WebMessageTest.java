/*
 * Encrypts a hand-built order notice with KEY through EncodingUtils, wraps it in a WebMessage and
 * checks what decodeInfo makes of it. With the right key it checks the parsed fields and
 * well-formed XML on write-back. It checks that a wrong key, a foreign opcode or a missing baggage
 * element is refused, and that a wrong key also leaves the fields empty.
 */
package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Locale;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;

/**
 * A website's order notice, its info 3DES-encrypted with the
 * secret the wallet shares with the site, decoded with WebMessage.decodeInfo.
 */
class WebMessageTest
{
    /**
     * 24 ASCII characters give 24 key bytes, the length a three-key DES key takes.
     */
    private static final String KEY = "webshop-secret-key-0042!";

    private static WebMessage notice(String info)
    {
        WebMessage msg = new WebMessage();
        msg.setInfo(EncodingUtils.makeBase64DESkeyEncStr(info, KEY.getBytes()));
        return msg;
    }

    private static String order(String opcode)
    {
        // baggageFields names, separated by :--:, the extra elements copied into getOrderData, and
        // the empty currency element exercises the default asset.
        return "<opcode>" + opcode + "</opcode><website>shop.example</website>"
            + "<VSnumber>1001-2002</VSnumber><amount>12.5</amount><currency></currency>"
            + "<issuer>issuer.example</issuer><baggageFields>orderId:--:item</baggageFields>"
            + "<orderId>A-17</orderId><item>lamp</item>";
    }

    @Test
    void rightKeyDecodesTheOrder()
    {
        WebMessage msg = notice(order("NFY_order_info"));
        assertTrue(msg.decodeInfo(KEY));
        assertTrue(msg.isDecoded());
        assertEquals("NFY_order_info", msg.getOpcode());
        assertEquals("shop.example", msg.getWebsite());
        assertEquals("1001-2002", msg.getVSnumber());
        assertEquals(12.5F, msg.getAmount());
        assertEquals("GAU", msg.getCurrency()); // empty currency: the default asset
        assertEquals("issuer.example", msg.getIssuer());
        assertEquals("A-17", msg.getOrderData().get("orderId"));
        assertEquals("lamp", msg.getOrderData().get("item"));
    }

    @Test
    void decodedOrderWritesBackAsWellFormedXmlWithAPointAmount() throws Exception
    {
        Locale was = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try
        {
            // The item is sent as CDATA holding an ampersand and the amount is written under a
            // comma locale, so the XML that toXML writes must parse and keep a point in the
            // amount.
            WebMessage msg = notice(order("NFY_order_info").replace("lamp", "<![CDATA[lamp & shade]]>"));
            assertTrue(msg.decodeInfo(KEY));
            Element info = DocumentHelper.parseText(msg.toXML()).getRootElement().element("info");
            assertEquals("12.5000", info.elementText("amount"));
            assertEquals("lamp & shade", info.elementText("item"));
        }
        finally
        {
            Locale.setDefault(was);
        }
    }

    @Test
    void wrongKeyIsRefused()
    {
        WebMessage msg = notice(order("NFY_order_info"));
        // A wrong key leaves the message undecoded, with an empty website and no order data.
        assertFalse(msg.decodeInfo("another-secret-key-9999!"));
        assertFalse(msg.isDecoded());
        assertEquals("", msg.getWebsite());
        assertTrue(msg.getOrderData().isEmpty());
    }

    @Test
    void wrongOpcodeOrMissingBaggageIsRefused()
    {
        assertFalse(notice(order("NFY_other")).decodeInfo(KEY));
        // Dropping the item element that baggageFields names makes decodeInfo refuse the whole
        // notice.
        assertFalse(notice(order("NFY_order_info").replace("<item>lamp</item>", "")).decodeInfo(KEY));
    }
}
