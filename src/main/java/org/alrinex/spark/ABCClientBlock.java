/*
 * Holds the parameters of one ABC request and turns them into the XML block that is signed and
 * sent. The setters check their input and keep the previous value when a value is rejected.
 * buildSigData picks the fields to write by opcode and stores the text in the inherited
 * client-block XML field. signXML then signs that exact text with SHA1withRSA and stores the
 * Base64 signature through setSignature. So buildSigData must run before signXML, and any setter
 * called after buildSigData has no effect until it runs again.
 */
package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * Class containing the information necessary to send an ABC
 * request.
 *  
 */

public final class ABCClientBlock extends SVMClientBlock
{
    // Constants

    public static final String M_TrancheModTopup = "topup";
    /**
     * These two constants are the only values setMod accepts, compared case-sensitively.
     */
    public static final String M_TrancheModLiq = "liquidate";

    // Instance data

    private Float m_TrancheSize; // new tranche value
    private Float m_ProfitTarget;
    private Float m_StopLoss;
    private String m_SalePolicy;
    private String m_PurchPolicy;
    private Double m_Bankroll; // new bankroll
    private Integer m_TrancheId; // tranche Modification: tranche id#
    private String m_Mod; // mod stipulation
    private Double m_TopUp; // tranche Modification: top-up amount

    public ABCClientBlock()
    {
	super();
	// Every field starts non-null, so the unboxing getters and buildSigData never meet a null:
	// strings start empty and numbers start at zero.
	m_Mod = "";
	m_PurchPolicy = "";
	m_SalePolicy = "";
	m_TrancheSize = new Float(0.0F);
	m_ProfitTarget = new Float(0.0F);
	m_StopLoss = new Float(0.0F);
	m_Bankroll = new Double(0.0);
	m_TrancheId = new Integer(0);
	m_TopUp = new Double(0.0);
    }

    public float getTrancheSize()
    {
	return m_TrancheSize;
    }

    public float getProfitTarget()
    {
	return m_ProfitTarget;
    }

    public float getStopLoss()
    {
	return m_StopLoss;
    }

    public String getSalePolicy()
    {
	return m_SalePolicy;
    }

    public String getPurchPolicy()
    {
	return m_PurchPolicy;
    }

    public double getBankroll()
    {
	return m_Bankroll;
    }

    public int getTrancheId()
    {
	return m_TrancheId;
    }

    public String getMod()
    {
	return m_Mod;
    }

    public double getTopUp()
    {
	return m_TopUp;
    }

    // Setters

    /**
     * Set the tranche size value, which must be strictly
     * positive.
     */
    public void setTrancheSize(float size)
    {
	// A size of zero or less is ignored with no error, so the previous value stays (0.0 if never
	// set).
	if (size > 0.0) m_TrancheSize = new Float(size);

    }

    public void setProfitTarget(float target)
    {
	m_ProfitTarget = new Float(target);
    }

    public void setStopLoss(float stop)
    {
	m_StopLoss = new Float(stop);
    }

    public boolean setSalePolicy(String policy)
    {
	// A policy is stored only if it contains "##". Null or a policy without "##" returns false and
	// keeps the old value.
	if ( (policy != null) && (policy.indexOf("##") != -1) ) {
	    m_SalePolicy = new String(policy);
	    return true;
	}

	return false;
    }

    public boolean setPurchPolicy(String policy)
    {
	if ( (policy != null) && (policy.indexOf("##") != -1) ) {
	    m_PurchPolicy = new String(policy);
	    return true;
	}

	return false;
    }

    // Seems like this should be @ least strictly positive...
    public void setBankroll(double roll)
    {
	// A negative value is ignored, while zero is accepted.
	if (roll >= 0.0) m_Bankroll = new Double(roll);
    }

    // Same here
    public void setTrancheId(int tId)
    {
	if (tId >= 0) m_TrancheId = new Integer(tId);
    }

    public void setMod(String mod)
    {
	// A null or unknown value is logged and m_Mod keeps its previous value, which starts empty.
	if ( (mod != null) && (mod.equals(M_TrancheModTopup) ||
			       mod.equals(M_TrancheModLiq)) ) {
	    m_Mod = new String(mod);
	} else
	    Log.error("Illegal tranche modification, " + mod);
    }

    // Could be 0 if using m_Mod == M_TrancheModLiq
    public void setTopUp(double amt)
    {
	// A negative amount is ignored, while zero is accepted.
	if (amt >= 0.0) m_TopUp = new Double(amt);
    }

    /**
     * Build the signed XML from the relevant member variables
     */
    protected void buildSigData()
    {
	// The US locale fixes '.' as the decimal separator whatever the default locale is. Exactly
	// four fraction digits turns 12.5 into "12.5000", and a grouping size of 0 turns off grouping,
	// so 1234.5 gives "1234.5000" rather than "1,234.5000".
	DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
	df.setMaximumFractionDigits(4);
	df.setMinimumFractionDigits(4);
	df.setGroupingSize(0);
	StringBuilder sigData = new StringBuilder(1024);

	sigData.append("<opcode>" + m_Opcode + "</opcode>");
	sigData.append("<sessionId>" + m_SessionId + "</sessionId>");

	// Opcodes are matched ignoring case. Any opcode not listed here yields only the opcode and
	// sessionId elements.
	if (m_Opcode.equalsIgnoreCase("REQ_config_details") ) {
	    sigData.append("<trancheSize>" + df.format(m_TrancheSize) +
			   "</trancheSize>");
	    // From here on, the minimum is 2 digits and the maximum stays 4, so a profit target of 1.5
	    // gives "1.50" and 0.125 gives "0.125".
	    df.setMinimumFractionDigits(2);
	    sigData.append("<profitTarget>" + df.format(m_ProfitTarget) +
			   "</profitTarget>");
	    sigData.append("<stopLoss>" + df.format(m_StopLoss) + "</stopLoss>");
	    sigData.append("<salePolicy>" + m_SalePolicy + "</salePolicy>");
	    sigData.append("<purchPolicy>" + m_PurchPolicy + "</purchPolicy>");

	} else if (m_Opcode.equalsIgnoreCase("REQ_init_betting") ) {
	    // The formatter is still at four digits in this branch, so a bankroll of 100 gives
	    // "100.0000".
	    sigData.append("<bankroll>" + df.format(m_Bankroll) +
			   "</bankroll>");
	} else if (m_Opcode.equalsIgnoreCase("REQ_end_betting") ) {

	} else if (m_Opcode.equalsIgnoreCase("REQ_modify_tranche") ) {
	    sigData.append("<trancheId>" + m_TrancheId + "</trancheId>");

	    sigData.append("<mod>" + m_Mod + "</mod>");
	    // A top-up of 0, as allowed for a liquidation, gives "0.0000".
	    sigData.append("<topUp>" + df.format(m_TopUp) + "</topUp>");
	} else if (m_Opcode.equalsIgnoreCase("REQ_wallet_xfer") ) {
	sigData.append("<direction>" + m_Direction + "</direction>");
	sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
	sigData.append("<quantity>" + df.format(m_Quantity));
	sigData.append("</quantity>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_confirm_xfer") ) {
	sigData.append("<transId>" + m_TransId + "</transId>");

	}

	// This replaces any earlier build, and signXML signs this exact string.
	m_ClientBlockXML = sigData.toString();
    }

    /**
     * Sign the client message XML to be sent to ABC
     *
     */
    public boolean signXML(PrivateKey privKey)
    {
	// Signing is refused when no XML has been stored.
	if (m_ClientBlockXML.isEmpty())
	{
	    Log.error("No client block XML to sign");
		return false;
	}

	// These opcodes report success without calling setSignature, so the key is never used for
	// them.
	if (m_Opcode.equalsIgnoreCase("REQ_create_acct1") ||
	    m_Opcode.equalsIgnoreCase("REQ_create_acct2") ||
	    m_Opcode.equalsIgnoreCase("REQ_login_phase1") ||
	    m_Opcode.equalsIgnoreCase("REQ_login_phase2") ||
	    m_Opcode.equalsIgnoreCase("REQ_logout") ||
	    m_Opcode.equalsIgnoreCase("REQ_balances") ||
	    m_Opcode.equalsIgnoreCase("REQ_tranches") ||
	    m_Opcode.equalsIgnoreCase("REQ_account_details") ||
	    m_Opcode.equalsIgnoreCase("REQ_stats") ||
	    m_Opcode.equalsIgnoreCase("REQ_order_book") ) {
	    return true; // no signature
	}

	Signature signer = null;
	byte[] sig = null;

	try {
	    signer = Signature.getInstance("SHA1withRSA");
	    signer.initSign(privKey);
	    // getBytes() without arguments encodes with the platform default charset.
	    signer.update(m_ClientBlockXML.getBytes());
	    sig = signer.sign();
	} catch (NoSuchAlgorithmException nsae) {
	    Log.error("No such sig algorithm", nsae);
	} catch (InvalidKeyException ike) {
	    Log.error("Invalid pubkey for signature validation", ike);
	} catch (SignatureException se) {
	    Log.error("Unable to validate client signature", se);
	}

	// Each caught exception leaves sig null, so a failure is logged, returns false and stores no
	// signature.
	if (sig == null)
	    return false;

	// DONT_BREAK_LINES keeps the Base64 text on a single line.
	setSignature(Base64.encodeBytes(sig, Base64.DONT_BREAK_LINES));
	    
	return true;
    }
}
