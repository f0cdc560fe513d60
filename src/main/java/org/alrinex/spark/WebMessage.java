/*
 * Carries one encrypted website order inside a Smack message, with the message acting as its own
 * packet extension. setInfo stores the base64 blob. decodeInfo(key) decrypts it with DESede and
 * parses the XML into the amount, currency, wallet, website and issuer fields, plus a table of
 * extra order fields. decodeInfo sets m_InfoDecoded only when every step succeeds. toXML reads
 * that flag to choose its layout: it re-emits the raw blob, or it emits the decoded fields under a
 * web_vsc element in this namespace.
 */
package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Hashtable;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

// This is the object representation of web messages sent to the instant messaging client
public final class WebMessage extends Message implements PacketExtension
{
    /**
     * getNamespace returns this value, and toXML writes it as the xmlns attribute.
     */
    private final String M_Namespace = "jabber:message:voucher-safe#web-vsc";

    /**
     * Kept as a float, so setAmount narrows its double argument and toXML formats the float value.
     */
    private float m_amount;
    private String m_currency = "";
    private String m_VSnumber;
    private String m_website;
    private String m_info; // encrypted blob format till decodeInfo() decrypts it

    private boolean m_InfoDecoded; // do we have the data decoded yet?
    private String m_opcode; // order processing opcode
    private String m_Issuer; // asset issuer
    /**
     * Raw list of extra element names, separated by ":--:". decodeInfo looks up each named element
     * and copies its value into m_OrderData.
     */
    private String m_baggage_fields;
    /**
     * Hashtable rejects null keys and values, so addOrderRecord drops those before calling put.
     */
    private Hashtable<String,String> m_OrderData;

    /**
     * Every string starts empty, so the getters and toXML never see null; the amount starts at 0
     * and the decoded flag at false.
     */
    public WebMessage()
    {
        super();
        m_VSnumber = "";
        m_website = "";
        m_info = "";
        m_opcode = "";
        m_Issuer = "";
        m_baggage_fields = "";
        m_OrderData = new Hashtable<String,String>();
    }

    public String getInfo()
    {
        return(m_info);
    }

    public String getOpcode()
    {
        return(m_opcode);
    }

    /**
     * Returns the live table rather than a copy, so changes made by the caller show up in later
     * toXML output.
     */
    public Hashtable<String,String> getOrderData()
    {
        return(m_OrderData);
    }

    public String getWebsite()
    {
        return(m_website);
    }

    public String getVSnumber()
    {
        return(m_VSnumber);
    }

    public float getAmount()
    {
        return(m_amount);
    }

    public String getCurrency()
    {
        return(m_currency);
    }

    public String getIssuer()
    {
        return(m_Issuer);
    }

    public boolean isDecoded()
    {
        return(m_InfoDecoded);
    }

    /**
     * A null or empty argument is ignored and the previous blob is kept; decodeInfo base64-decodes
     * whatever is stored here.
     */
    public void setInfo(String encInfo)
    {
        if ((encInfo == null) || (encInfo.isEmpty())) return;

        m_info = new String(encInfo);
    }

    public void setAmount(double amount)
    {
        m_amount = (float) amount;
    }

    public void setCurrency(String curr)
    {
        if ((curr == null) || (curr.isEmpty())) return;

        m_currency = new String(curr);
    }

    public void setVSnumber(String wallet)
    {
        if ((wallet == null) || (wallet.isEmpty())) return;

        m_VSnumber = new String(wallet);
    }

    public void setIssuer(String issuer)
    {
        if ((issuer == null) || (issuer.isEmpty())) return;

        m_Issuer = new String(issuer);
    }

    /**
     * Unlike the other setters, this one accepts an empty string, which clears the list.
     */
    public void setBaggageFields(String bagFields)
    {
        if (bagFields != null) m_baggage_fields = new String(bagFields);
    }

    /**
     * Setting true without a successful decodeInfo makes toXML use the decoded layout with
     * whatever the fields hold.
     */
    public void setDecoded(boolean decoded)
    {
        m_InfoDecoded = decoded;
    }

    /**
     * A null or empty key and a null value are dropped silently; a duplicate key replaces the
     * earlier value.
     */
    public void addOrderRecord(String key,String val)
    {
        if ((key == null) || (key.isEmpty())) return;

        if (val == null) return;

        m_OrderData.put(key,val);
    }

    // Use 3DES to decrypt encrypted data, given a secret key
    // We decode the order information into its component data
    public boolean decodeInfo(String key)
    {
        if ((key == null) || (key.isEmpty()))
        {
            Log.error("Need key to decrypt <info/>");
            return(false);
        }

        // prepare key for 3DES
        byte[] decKey= new byte[24]; 
        // The key's bytes use the platform default charset and are copied into a 24-byte DESede
        // key. A 10-byte key fills bytes 0 to 9 and leaves 10 to 23 zero; a 30-byte key keeps only
        // its first 24.
        byte[] secKey = key.getBytes();
        int len = secKey.length;
        if (len > 24) len = 24; // don't overrun
        System.arraycopy(secKey,0,decKey,0,len); 

        SecretKeySpec keySpec = new SecretKeySpec(decKey, "DESede");
        Cipher passphraseCipher = null;
        byte[] clearBlob = null;
        boolean gotErr = false;

        try
        {
            // Any setup or decryption failure is logged in the matching catch and returns false,
            // leaving m_info and the other fields untouched.
            passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5PADDING");
            passphraseCipher.init(Cipher.DECRYPT_MODE,keySpec);
            clearBlob = passphraseCipher.doFinal(StringUtils.decodeBase64(m_info));
        } catch (NoSuchAlgorithmException nsae)
        {
            Log.error("Invalid algorithm to decrypt order with 3DES",nsae);
            gotErr = true;
        } catch (NoSuchPaddingException nspe)
        {
            Log.error("Invalid padding to decrypt order with 3DES",nspe);
            gotErr = true;
        } catch (InvalidKeyException ike)
        {
            Log.error("Bad key for decrypting order with 3DES",ike);
            gotErr = true;
        } catch (IllegalBlockSizeException ibse)
        {
            Log.error("Bad block size 3DES decrypting order",ibse);
            gotErr = true;
        } catch (BadPaddingException bpe)
        {
            Log.error("Bad padding 3DES decrypting order",bpe);
            gotErr = true;
        }

        if (gotErr == true) return(false);

        // Parse the cleartext blob into the XML message object and store it...
        String decodedInfo = new String(clearBlob);
        // The cleartext holds several sibling elements, so it is wrapped in <info> to parse as a
        // single document.
        Element infoElt = EncodingUtils.buildElement("<info>" + decodedInfo + "</info>");
        if (infoElt == null)
        {
            Log.error("Unable to parse order message from website");
            return(false);
        }

        try
        {
            Element opElt = infoElt.element("opcode");
            // Each missing or bad element throws a DocumentException, which the catch below turns
            // into false. Fields assigned before the failure keep their new values, while
            // m_InfoDecoded stays false.
            if (opElt == null) throw new DocumentException("Missing <opcode>");
            m_opcode = opElt.getTextTrim();
            // This opcode is the only one accepted, compared case-insensitively.
            if (!m_opcode.equalsIgnoreCase("NFY_order_info"))
                throw new DocumentException("Unexpected opcode, " + m_opcode);

            Element webElt = infoElt.element("website");
            if (webElt == null) throw new DocumentException("Missing <website>");
            m_website = webElt.getTextTrim();

            Element vsElt = infoElt.element("VSnumber");
            if (vsElt == null) throw new DocumentException("Missing <VSnumber>");
            m_VSnumber = vsElt.getTextTrim();
            Element amtElt = infoElt.element("amount");
            if (amtElt == null) throw new DocumentException("Missing <amount>");
            try
            {
                m_amount = Float.parseFloat(amtElt.getText());
            } catch (java.lang.NumberFormatException nfe)
            {
                throw new DocumentException("Illegal amount value",nfe);
            }

            Element currElt = infoElt.element("currency");
            if (currElt == null) throw new DocumentException("Missing <currency>");
            m_currency = currElt.getTextTrim();
            // An empty currency element falls back to "GAU" instead of being rejected.
            if (m_currency.isEmpty()) m_currency = "GAU"; // assume default asset

            Element issElt = infoElt.element("issuer");
            if (issElt == null) throw new DocumentException("Missing <issuer>");
            m_Issuer = issElt.getTextTrim();

            Element bagElt = infoElt.element("baggageFields");
            if (bagElt == null) throw new DocumentException("Missing <baggageFields>");
            m_baggage_fields = bagElt.getTextTrim();
            // For example, "color:--:size" yields the keys color and size. Each key must also
            // exist as a child element of info, and its trimmed text is stored under that key in
            // m_OrderData.
            if (m_baggage_fields.isEmpty() == false)
            { // Parse baggageFields
                String[] bagKeys = null;

                if (m_baggage_fields.indexOf(":--:") == -1)
                { // Only one key defined...
                    bagKeys = new String[1];
                    bagKeys[0] = m_baggage_fields;
                } else
                { // split on :--:
                    bagKeys = m_baggage_fields.split(":--:");
                }

                for(int iii = 0; iii < bagKeys.length;iii++)
                {
                    String bkey = bagKeys[iii];
                    // Only the first three keys (indexes 0 to 2) are looked up; a fourth or later
                    // key is logged and skipped, not treated as an error.
                    if (iii >= 3)
                    {
                        Log.error("Excess web order baggage field ignored, " + bkey);
                    } else
                    {
                        Element fldElt = infoElt.element(bkey);
                        if (fldElt == null) 
                            throw new DocumentException("Missing <" + bkey + "> bag elt");

                        String bagVal = fldElt.getTextTrim();
                        addOrderRecord(bkey,bagVal); // add to order data table...
                    }
                }
            }
        } catch (DocumentException de)
        {
            Log.error("Error parsing website message extension",de);
            return(false);
        }

        // Reached only after every required element has parsed, so isDecoded() true means all
        // fields came from the blob.
        m_InfoDecoded = true; // Decoded, baby...
        return(true);
    }


    public String getElementName()
    {
        return("web_vsc");
    }


    public String getNamespace()
    {
        return(M_Namespace);
    }


    /**
     * Before decoding, the blob goes out unchanged. After decoding, only the NFY_order_info opcode
     * gets its fields written; any other opcode yields an info element holding just the opcode,
     * and an error is logged.
     */
    public String toXML()
    {
        StringBuilder xml = new StringBuilder(10240);

        xml.append("<" + getElementName() + " xmlns=\"" + M_Namespace + "\">");

        // We're outputting a message without the info decoded....
        if (m_InfoDecoded == false)
        {
            xml.append("<info>" + m_info + "</info>");
        } else
        {
            xml.append("<info>");
            xml.append("<opcode>" + m_opcode + "</opcode>");

            if (m_opcode.equalsIgnoreCase("NFY_order_info"))
            {
                xml.append("<website>" + StringUtils.escapeForXML(m_website) + "</website>");
                xml.append("<VSnumber>" + StringUtils.escapeForXML(m_VSnumber) + "</VSnumber>");
                // The format uses US-locale digits with exactly four decimals, and a grouping size
                // of 0 turns off separators. For example, 1234.5 becomes "1234.5000", not
                // "1,234.5000".
                DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
                df.setMaximumFractionDigits(4);
                df.setMinimumFractionDigits(4);
                df.setGroupingSize(0); // group by 0 digits, not 3
                xml.append("<amount>" + df.format(m_amount) + "</amount>");
                xml.append("<currency>" + StringUtils.escapeForXML(m_currency) + "</currency>");
                xml.append("<issuer>" + StringUtils.escapeForXML(m_Issuer) + "</issuer>");
                xml.append("<baggageFields>" + StringUtils.escapeForXML(m_baggage_fields));
                xml.append("</baggageFields>");

                // Hashtable iteration order is unspecified, so the extra elements may be written
                // in a different order from the one in baggageFields.
                for (String bagKey : m_OrderData.keySet())
                {
                    xml.append("<" + bagKey + ">" + StringUtils.escapeForXML(m_OrderData.get(bagKey)));
                    xml.append("</" + bagKey + ">");
                }
            } else Log.error("Improper opcode " + m_opcode);

            xml.append("</info>");
        }

        xml.append("</" + getElementName() + ">");

        return(xml.toString());
    }
}
