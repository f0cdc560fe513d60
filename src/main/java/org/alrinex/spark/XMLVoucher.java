/*
 * Parses a <voucher> element into a value object, rebuilds the text its issuer signed, and checks
 * that signature against a given public key. getVoucherRep is the way in: it requires all six
 * child elements and a non-empty signature. buildSignedDetails produces the signed text from the
 * parsed fields, and both validateSig and toXML reuse it. As a result, the bytes checked and the
 * voucher written out share one field order: quantity, units, asset, issuer, voucher_serial.
 */
package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * A voucher issued by a voucher processor, as carried for change in a
 * payment confirmation ({@link XMLConfirmPayment}).  The processor signs
 * the voucher's details (all of it but the signature) with SHA1withRSA.
 */
public final class XMLVoucher implements Cloneable
{
    /**
     * Kept as a Double so buildSignedDetails prints it with Double.toString: a received quantity
     * of 2 is rendered as "2.0" and 0.10 as "0.1".
     */
    private Double m_Quantity;
    private String m_Units;
    private String m_Asset;
    private String m_Issuer;
    private String m_VoucherSerial;
    /**
     * Base64 text as received, decoded only inside validateSig.
     */
    private String m_Signature;


    /**
     * Starts every field at a non-null value so the string building never prints null; within this
     * class only getVoucherRep and clone create instances.
     */
    private XMLVoucher()
    {
        m_Quantity = new Double(0);
        m_Units = "";
        m_Asset = "";
        m_Issuer = "";
        m_VoucherSerial = "";
        m_Signature = "";
    }


    /**
     * The unit label shown for an asset code: the code itself
     * (e.g. "BTC"), or an empty string when there is none.
     */
    public static String getDisplayUnits(String asset)
    {
        // Null maps to an empty string, otherwise surrounding blanks are dropped, e.g. " BTC "
        // gives "BTC".
        if (asset == null) return("");

        return(asset.trim());
    }


    /**
     * Parse a &lt;voucher&gt; element into a voucher.
     */
    public static XMLVoucher getVoucherRep(Element vouchElt)
        throws DocumentException
    {
        if (vouchElt == null) throw new DocumentException("Null input");
        XMLVoucher voucher = new XMLVoucher();

        Element quanElt = vouchElt.element("quantity");
        if (quanElt == null)
            throw new DocumentException("Missing <quantity/> element in "
                + vouchElt.asXML());

        // A US-locale format fixes '.' as the decimal point and ',' as grouping whatever the
        // user's locale, so "1,250.5" parses to 1250.5; empty text raises ParseException, reported
        // as a DocumentException.
        DecimalFormat df =(DecimalFormat) NumberFormat.getInstance(Locale.US);
        Number quan = null;
        try
        {
            quan = df.parse(quanElt.getText());
            voucher.m_Quantity = new Double(quan.doubleValue());
        } catch (ParseException pe)
        {
            throw new DocumentException("Invalid <quantity/>",pe);
        }

        Element unitElt = vouchElt.element("units");
        if (unitElt == null)
            throw new DocumentException("Missing <units/> element in "
                + vouchElt.asXML());
        // Text values are trimmed, so whitespace around them in the incoming XML never reaches the
        // signed details.
        voucher.m_Units = unitElt.getTextTrim();

        Element assetElt = vouchElt.element("asset");
        if (assetElt == null)
            throw new DocumentException("Missing <asset/> element in "
                + vouchElt.asXML());
        voucher.m_Asset = assetElt.getTextTrim();

        Element issElt = vouchElt.element("issuer");
        if (issElt == null)
            throw new DocumentException("Missing <issuer/> element in "
                + vouchElt.asXML());
        voucher.m_Issuer = issElt.getTextTrim();

        Element serialElt = vouchElt.element("voucher_serial");
        if (serialElt == null)
            throw new DocumentException("Missing <voucher_serial/> element in "
                + vouchElt.asXML());
        voucher.m_VoucherSerial = serialElt.getTextTrim();

        Element sigElt = vouchElt.element("signature");
        if (sigElt == null)
            throw new DocumentException("Missing <signature/> element in "
                + vouchElt.asXML());
        voucher.m_Signature = sigElt.getTextTrim();
        // A voucher with an empty signature is refused at parse time, so a parsed voucher always
        // has signature text for validateSig to decode.
        if (voucher.m_Signature.isEmpty()) // must not be nothin...
            throw new DocumentException("Empty <signature/> element in "
                + vouchElt.asXML());

        return(voucher);
    }


    private String buildSignedDetails()
    {
        StringBuilder sigData = new StringBuilder(256);
        // Reordering or renaming these appends changes both the bytes validateSig verifies and the
        // text toXML writes.
        sigData.append("<quantity>" + m_Quantity + "</quantity>");
        sigData.append("<units>" + m_Units + "</units>");
        sigData.append("<asset>" + m_Asset + "</asset>");
        sigData.append("<issuer>" + m_Issuer + "</issuer>");
        sigData.append("<voucher_serial>" + m_VoucherSerial);
        sigData.append("</voucher_serial>");
        return(sigData.toString());
    }


    /**
     * Check the voucher's signature with the voucher processor's key.
     */
    public boolean validateSig(PublicKey vpPub)
    {
        // The detail text is recomputed from the parsed fields rather than kept from the received
        // XML, so the check covers the values as stored in this object.
        String sigData = buildSignedDetails();

        Signature dSig = null;
        boolean ok = false;

        try
        {
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initVerify(vpPub);
            dSig.update(sigData.getBytes());
            // Any of the three caught exceptions leaves ok false, so the method reports false
            // instead of throwing.
            ok = dSig.verify(StringUtils.decodeBase64(m_Signature));
        } catch (NoSuchAlgorithmException nsae)
        {
            Log.error("No such sig verify algorithm",nsae);
        } catch (InvalidKeyException ike)
        {
            Log.error("Invalid pubkey for signature validation",ike);
        } catch (SignatureException se)
        {
            Log.error("Unable to validate voucher signature",se);
        }

        if (!ok)
        {
            Log.error("Could not verify signature on voucher");
            return(false);
        }

        return(true);
    }


    /**
     * The voucher as &lt;voucher&gt;...&lt;/voucher&gt; text.
     */
    public String toXML()
    {
        StringBuilder xml = new StringBuilder(512);
        xml.append("<voucher>");
        xml.append(buildSignedDetails());
        // The signature follows the details, unchanged as the Base64 text that was parsed.
        xml.append("<signature>" + m_Signature + "</signature>");
        xml.append("</voucher>");

        return(xml.toString());
    }


    @Override
    public Object clone()
    {
        try
        {
            XMLVoucher nVoucher = (XMLVoucher)super.clone();
            // Each field is copied into a new object rather than shared with the source voucher.
            nVoucher.m_Quantity = new Double(m_Quantity.doubleValue());
            nVoucher.m_Units = new String(m_Units);
            nVoucher.m_Asset = new String(m_Asset);
            nVoucher.m_Issuer = new String(m_Issuer);
            nVoucher.m_VoucherSerial = new String(m_VoucherSerial);
            nVoucher.m_Signature = new String(m_Signature);

            return(nVoucher);
        } catch (CloneNotSupportedException cnse)
        {
            // Not reached while the class implements Cloneable; InternalError turns the checked
            // exception into an unchecked one.
            throw new InternalError(cnse.toString());
        }
    }
}
