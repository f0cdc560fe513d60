package org.alrinex.spark;

import java.security.PublicKey;
import java.util.Hashtable;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.MTabManager;

/**
 * Receives OFS packets through the filter set up in resetConnFilter. run hands a view transition
 * to the tab manager.
 */
public class SVMListener implements PacketListener, Runnable {

  protected WalletClient m_Plugin;
  protected Hashtable<String, PacketIDFilter> m_FilterMap;

  public SVMListener(WalletClient plugin) {
    // Init the packet filter group.  There may not be any filters.
    //
    m_Plugin = plugin;
    // Keyed by packet ID, holding one filter per ID.
    m_FilterMap = new Hashtable<String, PacketIDFilter>();
  }


  /** Process incoming packets from the OFS.
   *
   *  Messages carry system broadcasts and ticker events; IQs carry
   *  SVM replies.
   *
   * @param packet the XMPP packet to be processed
   */
  public void processPacket(Packet packet) {
    MTabManager mtm = m_Plugin.getMarketplaceTabManager();

    // Messages carry broadcasts. IQs carry replies to sendRequest.
    if (packet instanceof Message) {

      // System broadcasts and ticker messages are handled here.
      //
      PacketExtension pExt = packet.getExtension("vsc_ofs", "jabber:message:silent-market#vsc-ofs");

      // Messages whose extension is absent or not parsed into SVGSVMMessage are dropped.
      if (pExt == null || !(pExt instanceof SVGSVMMessage)) {
        Log.error("Message from SVM without valid extension");
        return;
      }

      SVGSVMMessage broadCst = (SVGSVMMessage) pExt;
      String opcode = broadCst.getOpcode();

      if (opcode.equalsIgnoreCase("NFY_sys_broadcast")) {
        String level = broadCst.getLevel();
        // Any level other than info or warning, including an unknown one, is shown as an error.
        if (level.equals("info")) {
          mtm.showInfo(broadCst.getText());
        } else if (level.equals("warning")) {
          mtm.showWarning(broadCst.getText());
        } else {
          mtm.showError(broadCst.getText());
        }
      } else if (opcode.equalsIgnoreCase("NFY_ticker_event")) {

        // Ticker events are ignored
      } else {
        Log.error("Weird opcode on Message packet extension, " + opcode);
      }

    } else if (packet instanceof IQ) {

      if (!(packet instanceof SVGSVMIQ)) {
        Log.error("Unexpected IQ packet, " + packet.toXML());
        return;
      }
      SVGSVMIQ svmMsg = (SVGSVMIQ) packet;

      // Retrieve reply data if any exists.  It should be at least
      // a base64 encoded string of the encrypted svmMsg block.
      String repBlob = svmMsg.getRepBlob();
      if (repBlob.isEmpty()) {

        if (svmMsg.getType() == IQ.Type.ERROR) {
          mtm.showError(svmMsg.getErrMsg(),
              "code " + svmMsg.getErrCode());
        } else {
          Log.error("Empty SVM reply blob, cannot process");
        }
        return;
      }
      SVMBlock svmReply = null;
      String reply = null;
      String opcode = null;

      VsSecrets secrets = m_Plugin.getLoginSecrets();

      // Non-error rep block is encrypted.  Error rep block isn't.

      String decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, secrets.getPrivKey());
      if (decBlob == null) {

        // If that failed and this isn't an error response, there's a
        // problem
        if (svmMsg.getType() != IQ.Type.ERROR) {
          Log.error("Unable to decrypt SVM reply");
          return;
        }
        svmReply = new SVMBlock(true);
        // The blob is wrapped in one svmBlock root so parseBlock sees a single element.
        reply = "<svmBlock>" + repBlob + "</svmBlock>";
        if (!svmReply.parseBlock(reply)) {
          Log.error("Unable to parse SVM error reply block");
          mtm.showError(svmMsg.getErrMsg(), "code " + svmMsg.getErrCode());
          return;
        }
        // An error block carrying a request opcode is shown as an error.
        //
        opcode = svmReply.getOpcode();
        // A request opcode here means the request itself failed. This includes the timeout reply
        // built in sendRequest, which carries the request opcode and code 504.
        if (opcode.startsWith("REQ_")) {
          mtm.showError(svmReply.getErrMsg(), "code " + svmReply.getErrCode());
          return;
        }
      } else {
        svmReply = new SVMBlock(false);
        reply = "<svmBlock>" + decBlob + "</svmBlock>";
        if (!svmReply.parseBlock(reply)) {
          Log.error("Unable to parse SVM reply block");
          mtm.showError("SVM encrypted reply message did not parse");
          return;
        }
        opcode = svmReply.getOpcode();
      }

      // Unless it's some transaction we're not required to verify, make
      // sure that the block came from The SVM
      if (!svmReply.isError()
          && !opcode.equalsIgnoreCase("REP_create_acct1")
          && !opcode.equalsIgnoreCase("REP_login_phase1")
          && !opcode.equalsIgnoreCase("REP_logged_out")) {

        PublicKey svmKey = secrets.getSVMKey();
        // Without the SVM key, the reply is dropped rather than accepted unchecked.
        if (svmKey == null) {
          Log.error("No SVM pubkey available for sig check");
          return;
        }
        if (!svmReply.sigVerify(svmKey)) {
          Log.error("SVM signature check failed on " + opcode);
          return;
        }
      }


      // Blocks that succeeded or return errors have known opcodes,
      // so switch on those.
      if (opcode.equalsIgnoreCase("REP_create_acct1")) {
        LoginPane lp = mtm.getLoginPane();
        lp.recordCreate1(svmReply);
      } else if (opcode.equalsIgnoreCase("REP_acct_created")) {
        LoginPane lp = mtm.getLoginPane();
        lp.recordCreate2(svmReply);
      } else if (opcode.equalsIgnoreCase("REP_login_phase1")) {
        LoginPane lp = mtm.getLoginPane();
        lp.recordLogin1(svmReply);
      } else if (opcode.equalsIgnoreCase("REP_logged_in")) {
        LoginPane lp = mtm.getLoginPane();
        lp.recordLogin2(svmReply);
      } else if (opcode.equalsIgnoreCase("REP_logged_out")) {
        LoginPane lp = mtm.getLoginPane();
        lp.recordLogout(svmReply);
      } else if (opcode.equalsIgnoreCase("REP_wallet_xfer")) {
        mtm.showError("Unhandled opcode, " + opcode);
      } else if (opcode.equalsIgnoreCase("REP_xfer_confirmed")) {
        mtm.showError("Unhandled opcode, " + opcode);
      } else {
        Log.error("Unrecognized SVM reply opcode, " + opcode);
      }

    } else {

      Log.error("Unexpected (Presence?) packet: " + packet.toXML()); 
    }
    // Reached only on paths that did not return early.
    removeFilter(packet.getPacketID());
  }

  @Override
  /**
   * Runnable interface
   */
  public void run() {
    m_Plugin.getMarketplaceTabManager().makeTransition();
  }

  public void addFilter(String ID, PacketIDFilter filter) {
    // Null or empty IDs, null filters and IDs already present are ignored, so the first filter for
    // an ID is kept.
    if (ID == null || ID.isEmpty() || filter == null
           || m_FilterMap.containsKey(ID))
      return;

    m_FilterMap.put(ID, filter);
    resetConnFilter();
  }

  public void removeFilter(String ID) {
    if (ID == null || ID.isEmpty() || !m_FilterMap.containsKey(ID))
      return;

    m_FilterMap.remove(ID);
    resetConnFilter();
  }

  /**
   * Rebuilds one OrFilter from every packet ID filter plus the message filter, if there is one.
   */
  private synchronized void resetConnFilter() {
    OrFilter of = new OrFilter();
    for (String packetId: m_FilterMap.keySet()) {
      of.addFilter(m_FilterMap.get(packetId));
    }

    XMPPConnection conn = m_Plugin.getOFSConnection();

    // Brute force: remove this listener from the connection, then
    // add it back with the message filter and the current packet ID
    // filters every time any of them change.
    //
    conn.removePacketListener(this);
    PacketFilter msgFilter = m_Plugin.getSVMMsgFilter();
    if (msgFilter != null)
      of.addFilter(msgFilter);
    conn.addPacketListener(this, of);
  }

  /*
   * Send a request to The SVM Service.  Finish the client
   * block by signing it and encrypting it.  Package it in
   * the appropriate message format, send it, await a 
   * response, and then process the packet.
   * 
   * @return boolean success on submission
   */
  public boolean sendRequest(SVMClientBlock cBlock) {

    // The opcode is never null, because it starts empty and setOpcode rejects null. A block whose
    // opcode was never set fails this test.
    if (cBlock == null || !cBlock.getOpcode().startsWith("REQ_")) {
      Log.error("Missing or improper SVM client block");
      return false;
    }

    // Must come before signXML, which refuses an empty block.
    cBlock.buildSigData();

    VsSecrets secrets = m_Plugin.getLoginSecrets();

    // Sign the block before encrypting it; transactions that are not
    // signed pass through unchanged.
    //
    if (!cBlock.signXML(secrets.getPrivKey())) {
      Log.error("Unable to sign output XML");
      return false;
    }

    StringBuilder clearBlock = new StringBuilder(5120);

    clearBlock.append("<clientBlock>");
    clearBlock.append(cBlock.getClientBlockXML());
    // The signature element is left out when the signature is empty, as it is for the opcodes
    // signXML does not sign.
    if (!cBlock.getSignature().isEmpty()) {
      clearBlock.append("<signature>" + cBlock.getSignature());
      clearBlock.append("</signature>");
    }
    clearBlock.append("</clientBlock>");

    // A null or empty result means encryption with the SVM public key failed.
    String encBlock =
      EncodingUtils.makeBase64PubkeyEncStr(clearBlock.toString(), secrets.getSVMKey());
    if (encBlock == null || encBlock.isEmpty()) {
      Log.error("Error encrypting client block for SVM");
      return false;
    }

    XMPPConnection conn = m_Plugin.getOFSConnection();
    VscState stData = m_Plugin.getVscState();

    String opcode = cBlock.getOpcode();
    SVGSVMIQ svmReq = new SVGSVMIQ();

    // Login and logout requests are GETs, everything else is a SET
    if (opcode.equals("REQ_login_phase1")
           || opcode.equals("REQ_login_phase2")
           || opcode.equals("REQ_logout")) {
      svmReq.setType(IQ.Type.GET);
    } else {
      svmReq.setType(IQ.Type.SET);
    }
    svmReq.setFrom(conn.getUser());
    svmReq.setTo(conn.getServiceName());
    // For example, "svm_17". The collector below matches the reply on this ID.
    String pId = "svm_" + stData.getNextOFSid();
    svmReq.setPacketID(pId);
    svmReq.setOpcode("REQ_svm_message");
    svmReq.setSVMId(secrets.getSVMId());
    svmReq.setMsgBlob(encBlock);

    PacketIDFilter pFilter = new PacketIDFilter(pId);
    // The collector exists before the send, so an early reply is still caught.
    PacketCollector repColl = conn.createPacketCollector(pFilter);
    conn.sendPacket(svmReq);
    stData.setLastActivity(svmReq);

    // Wait for the reply; on timeout, build an error reply locally.

    SVGSVMIQ rep = null;
    // Returns null if nothing arrives within the timeout. The collector is cancelled either way.
    IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
    repColl.cancel();

    // On a timeout, a local error IQ is built, addressed back to the sender, with the request
    // opcode and code 504, and it is processed like a server error reply.
    if (reply == null) {
      rep = new SVGSVMIQ();
      rep.setOpcode("REP_svm_message");
      rep.setFrom(svmReq.getTo());
      rep.setTo(svmReq.getFrom());
      rep.setPacketID(pId);
      rep.setType(IQ.Type.ERROR);

      SVMBlock fakeRep = new SVMBlock(true);
      fakeRep.setErrCode(504);
      fakeRep.setErrMsg("request timed out");
      fakeRep.setOpcode(opcode);
      rep.setRepBlob(fakeRep.getXML());
    } else {
      rep = (SVGSVMIQ) reply;
    }
    processPacket(rep);

    // True means the request was sent, not that the reply reported success.
    return true;
  }

}
