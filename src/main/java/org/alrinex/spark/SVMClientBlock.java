/*
 * Collects the fields of one client request, turns them into a signable XML fragment and
 * optionally signs it. Callers fill the fields through the setters, then call buildSigData to
 * write m_ClientBlockXML, then signXML to add a Base64 signature for opcodes that need one. Each
 * setter validates its input and ignores a rejected value, keeping the old one, and some log an
 * error. The opcode field drives both steps: it picks which fields go into the XML and whether any
 * signature is made.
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

/*
 * The base SVMClientBlock class holds the bits of the clientBlock XML
 * for SVM messages to the OFS.
 */

public class SVMClientBlock {

  /**
   * Written by buildSigData or setClientBlockXML; signXML refuses to sign while it is empty.
   */
  protected String m_ClientBlockXML;
  protected String m_Opcode;
  protected String m_SessionId;
  protected String m_Signature;
  protected String m_WalletId;
  protected String m_PIN;
  protected String m_AcctHash;
  protected String m_JID;
  protected String m_ChallengeReply;
  protected String m_SeriesId;
  /**
   * Boxed and starting at 0.0; getQuantity unboxes it, and buildSigData formats it only for
   * REQ_wallet_xfer.
   */
  protected Double m_Quantity;
  protected String m_Direction;
  /**
   * Not set by the constructor, so it stays 0 until setTransId; only REQ_confirm_xfer writes it
   * into the XML.
   */
  protected int m_TransId;

  /**
   * Every String starts empty rather than null, so buildSigData can concatenate the fields and
   * signXML can call isEmpty without null checks.
   */
  public SVMClientBlock() {
    m_ChallengeReply = "";
    m_AcctHash = "";
    m_WalletId = "";
    m_SessionId = "";
    m_Opcode = "";
    m_JID = "";
    m_Direction = "";
    m_ClientBlockXML = "";
    m_SeriesId = "";
    m_Signature = "";
    m_PIN = "";
    m_Quantity = new Double(0.0);
  }


  // Base accessors

  public String getClientBlockXML() {
    return m_ClientBlockXML;
  }

  public String getOpcode() {
    return m_Opcode;
  }

  public String getSessionId() {
    return m_SessionId;
  }

  public String getSignature() {
    return m_Signature;
  }

  public String getWalletId() {
    return m_WalletId;
  }

  public String getPIN() {
    return m_PIN;
  }

  public String getAcctHash() {
    return m_AcctHash;
  }

  public String getJID() {
    return m_JID;
  }

  public String getChallengeReply() {
    return m_ChallengeReply;
  }

  public String getSeriesId() {
    return m_SeriesId;
  }

  public double getQuantity() {
    return m_Quantity;
  }

  public String getDirection() {
    return m_Direction;
  }

  public int getTransId() {
    return m_TransId;
  }

  // Base setters

  /*
   * Set the XML for the client block.
   *
   * @param xml the clientBlock XML
   */
  public void setClientBlockXML(String xml) {
    // Null or empty input is ignored and the earlier XML is kept; the other plain setters below
    // follow the same rule.
    if (xml == null || xml.isEmpty())
      return;

    m_ClientBlockXML = new String(xml);
  }

  public void setOpcode(String op) {
    // The prefix check is case-sensitive, while buildSigData and signXML compare opcodes ignoring
    // case; a rejected opcode leaves the current one, empty by default.
    if (op == null || !op.startsWith("REQ_")) {
      Log.error("Improper incoming opcode, " + op);
      return;
    }
    m_Opcode = new String(op);
  }

  public void setSessionId(String sessId) {
    if (sessId == null || sessId.isEmpty())
      return;
    m_SessionId = new String(sessId);
  }

  public void setSignature(String sig) {
    if (sig == null || sig.isEmpty())
      return;
    m_Signature = new String(sig);
  }


  /*
   * Set the wallet Id for the client block.
   *
   * @param wId the walletId, which must contain a '-'
   */
  public void setWalletId(String wId) {
    // Only the presence of a '-' is checked, so "a-b" is stored and "ab" is logged and ignored.
    if (wId == null || wId.indexOf('-') == -1) {
      Log.error("Illegal wallet Id, " + wId);
      return;
    }
    m_WalletId = new String(wId);
  }

  public void setPIN(String pin) {
    if (pin == null || pin.isEmpty())
      return;
    m_PIN = new String(pin);
  }

  /*
   * Set the hash of the account name.
   *
   * @param hash the account name hash
   */
  public void setAcctHash(String hash) {
    if (hash == null || hash.isEmpty())
      return;
    m_AcctHash = new String(hash);
  }

  /*
   * Set the user's JID
   *
   * @param jid the JID
   */
  public void setJID(String jid) {
    if (jid == null || jid.isEmpty())
      return;
    m_JID = new String(jid);
  }

  public void setChallengeReply(String reply) {
    if (reply == null || reply.isEmpty())
      return;
    m_ChallengeReply = new String(reply);
  }

  /*
   * Set the series Id
   *
   * @param sId the series id
   */
  public void setSeriesId(String sId) {
    if (sId == null || sId.isEmpty()) {
      Log.error("Unrecognized series, " + sId);
      return;
    }
    m_SeriesId = new String(sId);
  }

  /*
   * Set the quantity; only positive amounts are accepted
   *
   * @param amt transfer amount
   */
  public void setQuantity(double amt) {
    // Zero, negative amounts and NaN all fail this test, so the quantity keeps its previous value.
    if (amt > 0.0)
      m_Quantity = new Double(amt);
  }

  /*
   * Set the direction of wallet transfer.
   *
   * @param dir 'in' or 'out'
   */
  public void setDirection(String dir) {
    // The match is exact and case-sensitive, so "In" or "OUT" is logged and ignored.
    if (dir == null || (!dir.equals("in") && !dir.equals("out"))) {
      Log.error("Illegal wallet transfer direction, " + dir);
      return;
    }
    m_Direction = new String(dir);
  }

  public void setTransId(int tId) {
    m_TransId = tId;
  }

  /**
   * Rebuilds m_ClientBlockXML from scratch, replacing anything given to setClientBlockXML; it must
   * run before signXML so that the signature covers the current fields.
   */
  protected void buildSigData() {
    // Set up number formatter
    //
    DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.US);
    // Exactly four decimals in the US locale, and a grouping size of 0 turns off separators, so
    // 1234.5 becomes "1234.5000" whatever the default locale is.
    df.setMaximumFractionDigits(4);
    df.setMinimumFractionDigits(4);
    df.setGroupingSize(0);

    StringBuilder sigData = new StringBuilder(1024);
    sigData.append("<opcode>" + m_Opcode + "</opcode>");
    if (m_Opcode.equalsIgnoreCase("REQ_create_acct1")) {
      sigData.append("<walletId>" + m_WalletId + "</walletId>");
      sigData.append("<PIN>" + m_PIN + "</PIN>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_create_acct2")
               || m_Opcode.equalsIgnoreCase("REQ_login_phase2")) {
      sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
      sigData.append("<JID>" + m_JID + "</JID>");
      sigData.append("<challengeReply>"
            + m_ChallengeReply);
      sigData.append("</challengeReply>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_login_phase1")) {
      sigData.append("<acctHash>" + m_AcctHash + "</acctHash>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_logout")) {
      sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_wallet_xfer")) {
      sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
      sigData.append("<direction>" + m_Direction + "</direction>");
      sigData.append("<seriesId>" + m_SeriesId + "</seriesId>");
      sigData.append("<quantity>" + df.format(m_Quantity.doubleValue()));
      sigData.append("</quantity>");
    } else if (m_Opcode.equalsIgnoreCase("REQ_confirm_xfer")) {
      sigData.append("<sessionId>" + m_SessionId + "</sessionId>");
      sigData.append("<transId>" + m_TransId + "</transId>");
    } else {
      // An unknown opcode still leaves XML holding the opcode element, so signXML's emptiness
      // check passes for it.
      Log.error(m_Opcode + " not recognized");
    }

    m_ClientBlockXML = sigData.toString(); 
  }

  /*
   * Sign the client XML
   *
   * @param privKey the private key for the user
   */
  public boolean signXML(PrivateKey privKey) {
    // This is empty only when neither buildSigData nor setClientBlockXML has filled the XML.
    if (m_ClientBlockXML.isEmpty()) {
      Log.error("No client block XML to sign");
      return false;
    }

    // Account creation, login and logout transactions are not signed

    if (m_Opcode.equalsIgnoreCase("REQ_create_acct1")
          || m_Opcode.equalsIgnoreCase("REQ_create_acct2")
          || m_Opcode.equalsIgnoreCase("REQ_login_phase1")
          || m_Opcode.equalsIgnoreCase("REQ_login_phase2")
          || m_Opcode.equalsIgnoreCase("REQ_logout"))
      return true;

    // Only opcodes outside the list above reach here; the listed ones return true with m_Signature
    // untouched, empty by default, so no signature is added.
    Signature signer = null;
    byte[] sig = null;
    try {
      signer = Signature.getInstance("SHA1withRSA");
      signer.initSign(privKey);
      // getBytes uses the platform default charset, so the signed bytes of non-ASCII text depend
      // on the platform.
      signer.update(m_ClientBlockXML.getBytes());
      sig = signer.sign();
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("No such sig algorithm", nsae);
    } catch (InvalidKeyException ike) {
      Log.error("Invalid pubkey for signature validation", ike);
    } catch (SignatureException se) {
      Log.error("Unable to validate client signature", se);
    }

    // Any of the three caught exceptions leaves sig null, so a failure returns false and the
    // previous signature stays in place.
    if (sig == null)
      return false;

    // The Base64 text has no line breaks and is never empty, so setSignature always accepts it.
    setSignature(Base64.encodeBytes(sig, Base64.DONT_BREAK_LINES));
    return true;
  }

}
