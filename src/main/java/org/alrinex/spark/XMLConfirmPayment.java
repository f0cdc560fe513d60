/*
 * Represents a signed payment confirmation. getConfirmRep parses one from XML, requires every
 * child element and returns an instance marked initialized. buildSignedDetails re-serializes the
 * signed fields in a fixed order. validateSig checks an RSA signature over those bytes, toXML
 * wraps the details and signature in confirmDetails, and getEncryptedBase64 encrypts that XML for
 * a recipient key. m_Initialized gates the serializing methods, so an object built through setters
 * needs setInit() before it produces output.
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
import java.util.Vector;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

public final class XMLConfirmPayment implements Cloneable
{
    /**
     * Built once when the class loads, by getConfirmElements.
     */
    private static Vector<String> M_ConfirmElements = getConfirmElements();

    /**
     * Kept boxed so that clone, equals and hashCode can use Double methods; getQuantity unboxes
     * it.
     */
    private Double m_Quantity;
    private String m_Units;
    private String m_Asset;
    private String m_Issuer;
    private String m_PayeeVS;
    private String m_VoucherSerial;
    /**
     * getConfirmRep rejects negative values, but setTTL stores any value.
     */
    private long m_TTL;
    private String m_Signature;
    private boolean m_Initialized;
    /**
     * Stays null when the confirmation carries an empty <voucher/>; buildSignedDetails then signs
     * the literal empty element.
     */
    private XMLVoucher m_ChangeVoucher;
    private Integer m_DHTid; // DHT slot id

    /**
     * Returns the element names in document order: the confirmDetails wrapper, then the children
     * down to signature. The voucher entry may be an empty element.
     */
    private static Vector<String> getConfirmElements()
    {
        Vector<String> vElts = new Vector<String>(10);

        vElts.add(new String("confirmDetails"));
        vElts.add(new String("quantity"));
        vElts.add(new String("units"));
        vElts.add(new String("asset"));
        vElts.add(new String("issuer"));
        vElts.add(new String("payee_VS"));
        vElts.add(new String("voucher_serial"));
        vElts.add(new String("ttl"));
        vElts.add(new String("voucher")); // no guarantee we have a change voucher!
        vElts.add(new String("signature"));

        return(vElts);
    }


    /**
     * Strings start empty and quantity at 0; the TTL is 0, the voucher and DHT id are null, and
     * the object is not initialized.
     */
    public XMLConfirmPayment()
    {
        m_Quantity = new Double(0);
        m_VoucherSerial = "";
        m_Asset = "";
        m_Units = "";
        m_Signature = "";
        m_PayeeVS = "";
        m_Issuer = "";
    }

    public double getQuantity()
    {
        return(m_Quantity);
    }

    public String getUnits()
    {
        return(m_Units);
    }

    public String getAsset()
    {
        return(m_Asset);
    }

    public String getIssuer()
    {
        return(m_Issuer);
    }

    public String getPayee()
    {
        return(m_PayeeVS);
    }

    public String getVoucherSerial()
    {
        return(m_VoucherSerial);
    }

    public long getTTL()
    {
        return(m_TTL);
    }

    public XMLVoucher getVoucher()
    {
        return(m_ChangeVoucher);
    }

    public String getSignature()
    {
        return(m_Signature);
    }

    public boolean isInit()
    {
        return(m_Initialized);
    }


    public Integer getDHTid()
    {
        return(m_DHTid);
    }


    public String getDisplayUnits()
    {
        return(XMLVoucher.getDisplayUnits(m_Asset));
    }


    /**
     * Parses the string with EncodingUtils.buildElement; a null result becomes a
     * DocumentException, and otherwise the element overload does the work.
     */
    public static XMLConfirmPayment getConfirmRep(String xmlRep)
        throws DocumentException
    {
        Element pmtElt = EncodingUtils.buildElement(xmlRep);
        if (pmtElt == null)
            throw new DocumentException("payment confirmation parse error");

        return(getConfirmRep(pmtElt));
    }


    /**
     * Any missing or invalid child aborts the parse with a DocumentException, so callers only ever
     * receive a fully populated, initialized instance.
     */
    public static XMLConfirmPayment getConfirmRep(Element pmtElt)
        throws DocumentException
    {
        if (pmtElt == null) throw new DocumentException("Null input");
        XMLConfirmPayment cpmt = new XMLConfirmPayment();

        Element quanElt = pmtElt.element("quantity");
        if (quanElt == null)
            throw new DocumentException("Missing <quantity/> element in "
                + pmtElt.asXML());

        // The US-locale parser accepts grouping, so "1,234.5" gives 1234.5. It stops at the first
        // character it cannot use, so "12abc" gives 12; only text with no leading number raises
        // the ParseException.
        DecimalFormat df =(DecimalFormat) NumberFormat.getInstance(Locale.US);
        Number quan = null;
        try
        {
            quan = df.parse(quanElt.getText());
            cpmt.m_Quantity = new Double(quan.doubleValue());
        } catch (ParseException pe)
        {
            throw new DocumentException("Invalid <quantity/>",pe);
        }

        Element unitElt = pmtElt.element("units");
        if (unitElt == null)
            throw new DocumentException("Missing <units/> element in "
                + pmtElt.asXML());
        cpmt.m_Units = unitElt.getTextTrim();

        Element assetElt = pmtElt.element("asset");
        if (assetElt == null)
            throw new DocumentException("Missing <asset/> element in "
                + pmtElt.asXML());
        cpmt.m_Asset = assetElt.getTextTrim();

        Element issElt = pmtElt.element("issuer");
        if (issElt == null)
            throw new DocumentException("Missing <issuer/> element in "
                + pmtElt.asXML());
        cpmt.m_Issuer = issElt.getTextTrim();

        Element payeeElt = pmtElt.element("payee_VS");
        if (payeeElt == null)
            throw new DocumentException("Missing <payee_VS/> element in "
                + pmtElt.asXML());
        cpmt.m_PayeeVS = payeeElt.getTextTrim();

        Element serialElt = pmtElt.element("voucher_serial");
        if (serialElt == null)
            throw new DocumentException("Missing <voucher_serial/> element in "
                + pmtElt.asXML());
        cpmt.m_VoucherSerial = serialElt.getTextTrim();

        Element ttlElt = pmtElt.element("ttl");
        if (ttlElt == null)
            throw new DocumentException("Missing <ttl/> element in "
                + pmtElt.asXML());
        Long ttl = null;
        try
        {
            // Long.parseLong does not trim, so surrounding whitespace raises NumberFormatException
            // and is reported as a bad TTL.
            ttl = Long.parseLong(ttlElt.getText());
            // Zero is accepted; for example, "-5" is logged and rejected.
            if (ttl < 0) // must not be a negative TTL value
            {
                Log.error("Bad TTL value in XMLConfirmPayment: \""
                    + pmtElt.asXML() + "\"");
                throw new DocumentException("Illegal or missing TTL");
            }
            cpmt.m_TTL = ttl;
        } catch (NumberFormatException nfe)
        {
            throw new DocumentException("Bad TTL specified",nfe);
        }

        Element vouchElt = pmtElt.element("voucher");
        if (vouchElt == null)
            throw new DocumentException("Missing <voucher/> element in "
                + pmtElt.asXML());

        // An element whose serialization is exactly "<voucher/>" counts as no change voucher;
        // anything else goes to XMLVoucher.getVoucherRep.
        if (vouchElt.asXML().equals("<voucher/>") == false) // got a voucher...
            cpmt.m_ChangeVoucher = XMLVoucher.getVoucherRep(vouchElt);

        Element sigElt = pmtElt.element("signature");
        if (sigElt == null)
            throw new DocumentException("Missing <signature/> element in "
                + pmtElt.asXML());
        cpmt.m_Signature = sigElt.getTextTrim();
        // An empty signature is rejected, because validateSig would have nothing to verify.
        if (cpmt.m_Signature.isEmpty()) // must not be nothin...
            throw new DocumentException("Empty <signature/> element in "
                + pmtElt.asXML());

        cpmt.m_Initialized = true; // Ready to Freddy Krueger

        return(cpmt);
    }


    /**
     * Produces the exact string the signature covers: quantity through Double.toString (5 becomes
     * "5.0"), then the other fields unescaped in fixed order, then the voucher XML or
     * "<voucher/>". Changing the order, the formatting or the voucher serialization changes these
     * bytes and stops existing signatures from verifying. Returns "" when the object is not
     * initialized.
     */
    private String buildSignedDetails()
    {
        if (m_Initialized == false)
        {
            Log.error("Cannot build signature details on uninitialized details");
            return("");
        }

        StringBuilder sigData = new StringBuilder(512);
        sigData.append("<quantity>" + m_Quantity + "</quantity>");
        sigData.append("<units>" + m_Units + "</units>");
        sigData.append("<asset>" + m_Asset + "</asset>");
        sigData.append("<issuer>" + m_Issuer + "</issuer>");
        sigData.append("<payee_VS>" + m_PayeeVS + "</payee_VS>");
        sigData.append("<voucher_serial>" + m_VoucherSerial);
        sigData.append("</voucher_serial>");
        sigData.append("<ttl>" + m_TTL + "</ttl>");

        if (m_ChangeVoucher != null)
            sigData.append(m_ChangeVoucher.toXML());
        else sigData.append("<voucher/>");
        return(sigData.toString());
    }


    /**
     * Verifies SHA1withRSA over the default-charset bytes of the signed details, against the
     * base64-decoded m_Signature. Each exception is logged and leaves ok false, so every failure
     * returns false.
     */
    public boolean validateSig(PublicKey vpPub)
    {
        String sigData = buildSignedDetails();


        Signature dSig = null;
        boolean ok = false;

        try
        {
            dSig = Signature.getInstance("SHA1withRSA");
            dSig.initVerify(vpPub);
            dSig.update(sigData.getBytes());
            ok = dSig.verify(StringUtils.decodeBase64(m_Signature));
        } catch (NoSuchAlgorithmException nsae)
        {
            Log.error("No such sig verify algorithm",nsae);
        } catch (InvalidKeyException ike)
        {
            Log.error("Invalid pubkey for signature validation",ike);
        } catch (SignatureException se)
        {
            Log.error("Unable to validate details signature",se);
        }

        if (!ok)
        {
            Log.error("Could not verify signature on payment");
            return(false);
        }

        return(true);
    }


    /**
     * Writes the same element names that getConfirmRep reads, with the signature after the
     * details, so the output can be parsed back; returns "" when the object is not initialized.
     */
    public String toXML()
    {
        if (m_Initialized == false)
        {
            Log.error("Payment confirmation is not properly initialized!");
            return("");
        }

        StringBuilder xml = new StringBuilder(1024);
        xml.append("<confirmDetails>");
        xml.append(buildSignedDetails());
        xml.append("<signature>" + m_Signature + "</signature>");
        xml.append("</confirmDetails>");

        return(xml.toString());
    }


    /**
     * A voucher is stored only if its signature verifies against vpKey; otherwise the current
     * voucher is kept and false is returned.
     */
    public boolean setChangeVoucher(XMLVoucher voucher,PublicKey vpKey)
    {
        if ((voucher == null) || (vpKey == null)) return(false);

        if (!voucher.validateSig(vpKey))
        {
            Log.error("Bad voucher signature; cannot use in payment confirmation");
            return(false);
        }

        m_ChangeVoucher = voucher;
        return(true);
    }


    public void setPayee(String vsnum)
    {
        if ((vsnum == null) || (vsnum.isEmpty())) return;

        m_PayeeVS = new String(vsnum);
    }


    public void setTTL(long ttl)
    {
        m_TTL = ttl;
    }


    /**
     * Zero or negative values are ignored and the previous quantity is kept.
     */
    public void setQuantity(double quan)
    {
        if (quan <= 0.0) return;
        m_Quantity = new Double(quan);
    }


    public void setUnits(String units)
    {
        if ((units == null) || (units.isEmpty())) return;

        m_Units = new String(units);
    }


    public void setAsset(String asset)
    {
        if ((asset == null) || (asset.isEmpty())) return;

        m_Asset = new String(asset);
    }


    public void setIssuer(String issuer)
    {
        if ((issuer == null) || (issuer.isEmpty())) return;

        m_Issuer = new String(issuer);
    }


    public void setVoucherSerial(String serial)
    {
        if ((serial == null) || (serial.isEmpty())) return;

        m_VoucherSerial = new String(serial);
    }


    /**
     * Marks the object ready without checking any field; toXML and buildSignedDetails need this
     * when the object was built through setters rather than parsed.
     */
    public void setInit()
    {
        m_Initialized = true;
    }


    public void setDHTid(Integer id)
    {
        if (id != null) m_DHTid = id;
    }


    /*
     * getEncryptedBase64()
     *
     * Encrypt the payment's xml content with the
     * given public key, returned as base64.
     * Returns an empty string on failure.
     */
    public String getEncryptedBase64(PublicKey pkey)
    {
        // Returns an empty string for a null key, an uninitialized payment, or a null result from
        // EncodingUtils.makeBase64PubkeyEncStr.
        if (pkey == null) return("");
        String xmlRep = toXML();
        if (xmlRep.isEmpty()) return(xmlRep);

        String encRep = EncodingUtils.makeBase64PubkeyEncStr(xmlRep, pkey);

        if (encRep == null) return("");
        return(encRep);
    }


    /**
     * super.clone copies TTL, the flag and the DHT id; the boxed and string fields get new
     * objects, and the change voucher is cloned when present.
     */
    @Override
    public Object clone()
    {
        try
        {
            XMLConfirmPayment nPayment = (XMLConfirmPayment)super.clone();
            nPayment.m_Quantity = new Double(m_Quantity.doubleValue());
            nPayment.m_Units = new String(m_Units);
            nPayment.m_Asset = new String(m_Asset);
            nPayment.m_Issuer = new String(m_Issuer);
            nPayment.m_PayeeVS = new String(m_PayeeVS);
            nPayment.m_VoucherSerial = new String(m_VoucherSerial);
            if (m_ChangeVoucher != null)
                nPayment.m_ChangeVoucher = (XMLVoucher)m_ChangeVoucher.clone();

            nPayment.m_Signature = new String(m_Signature);

            return(nPayment);
        } catch (CloneNotSupportedException cnse)
        {
            throw new InternalError(cnse.toString());
        }
    }


    /**
     * Compares only quantity, payee, units, issuer and TTL, so asset and voucher serial do not
     * affect equality either. Double.compareTo treats NaN as equal to NaN and 0.0 as greater than
     * -0.0.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof XMLConfirmPayment)) return(false);

        XMLConfirmPayment pmt = (XMLConfirmPayment)obj;

        if (m_Quantity.compareTo(pmt.getQuantity()) != 0) return(false);

        if (m_PayeeVS.equals(pmt.getPayee()) == false) return(false);

        if (m_Units.equals(pmt.getUnits()) == false) return(false);

        if (m_Issuer.equals(pmt.getIssuer()) == false) return(false);

        if (m_TTL != pmt.getTTL()) return(false);

        return(true); // note we don't compare signature or change voucher
    }


    /**
     * Sums the hashes of the same five fields that equals compares, so equal objects get equal
     * hashes; overflow simply wraps around.
     */
    @Override
    public int hashCode()
    {
        int hc = 0;

        hc +=  m_Quantity.hashCode();
        hc +=  m_PayeeVS.hashCode();
        hc +=  m_Units.hashCode();
        hc +=  m_Issuer.hashCode();

        Long ttl = new Long(m_TTL);
        hc += ttl.hashCode();

        return(hc);
    }
}
