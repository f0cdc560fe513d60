package org.alrinex.spark;

import java.security.PublicKey;
import java.util.Random;

import javax.swing.SwingUtilities;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.spark.util.log.Log;
import org.alrinex.spark.ui.svm.LoginPane;
import org.alrinex.spark.ui.svm.abc.ATabManager;
import org.alrinex.spark.ui.svm.abc.ConfigPane;
import org.alrinex.spark.ui.svm.abc.HoldingsPane;
import org.alrinex.spark.ui.svm.abc.MarketPane;
import org.alrinex.spark.ui.svm.abc.PlayPane;
import org.alrinex.spark.ui.svm.abc.StatsPane;
import org.alrinex.spark.ui.svm.abc.TransfersPane;

/**
 * Class which listens to ABC packets. Extension of SVMListener
 * for ABC-specific functions.
 *
 */
public class ABCListener extends SVMListener
{
    // Constructors

    public ABCListener(WalletClient plugin)
    {
	super(plugin);
    }


    /**
     * Listener method invoked by the Smack library when a packet is received
     * from the server.
     *
     * @param packet the notification packet.
     * 
     */

    public void processPacket(Packet packet)
    {
	final ATabManager atm = (ATabManager)m_Plugin.getMarketplaceTabManager();

	// Message packets are server broadcasts, IQ packets are replies to our requests, and anything
	// else is only logged.
	if (packet instanceof Message) {
	    PacketExtension pExt = packet.getExtension("vsc_ofs",
		"jabber:message:silent-market#vsc-ofs");

	    if ( (pExt == null) || (!(pExt instanceof SVGSVMMessage)) ) {
		Log.error("Message from ABC without valid extension");
		return;		
	    }

	    final SVGSVMMessage broadCst = (SVGSVMMessage)pExt;

	    String opcode = broadCst.getOpcode();

	    // Only NFY_sys_broadcast is handled on a Message; any other opcode is dropped.
	    if (!opcode.equalsIgnoreCase("NFY_sys_broadcast")) {
		Log.error("Weird opcode on Message packet extension, "+opcode);
		removeFilter(packet.getPacketID());
		return;
	    }

	    String level = broadCst.getLevel();

	    // Anything that is neither "info" nor "warning" is shown as an error.
	    if (level.equalsIgnoreCase("info") ) {
		// Toss-completion broadcasts are not shown; they trigger a stats refresh.
		if (broadCst.getText().contains(" has completed toss ") ) {
		    Runnable getStats = new Runnable() {
			public void run() {
			    /*
			     * Get the stats after a slight random
			     * delay so that users receiving the same
			     * completion broadcast do not all query
			     * the server at once.  The wait is kept off the
			     * Swing event thread.
			     */
			    Random rng = new Random();
			    // nextInt(4) gives 0 to 3, so the delay is 0, 1, 2 or 3 seconds. An interrupted
			    // sleep just queries early.
			    int wait = rng.nextInt(4);
			    try { Thread.sleep(wait*1000); } catch(InterruptedException ie) { }
			    atm.queryStats(false);
			}
		    };
		    new Thread(getStats).start();
		} else {
		Runnable shInfo = new Runnable() {
		    public void run() {
			atm.showInfo(broadCst.getText());
		    }
		};
		// UI calls from the broadcast path are queued with invokeLater so they run on the Swing
		// event thread.
		SwingUtilities.invokeLater(shInfo);
		}
	    } else if (level.equalsIgnoreCase("warning") ) {
		Runnable shWarn = new Runnable() {
		    public void run() {
			atm.showWarning(broadCst.getText());
		    }
		};
		SwingUtilities.invokeLater(shWarn);
	    } else {
		Runnable shErr = new Runnable() {
		    public void run() {
			atm.showError(broadCst.getText());
			// A text ending in "shutting down NOW" also forces a logout, after the error is shown.
			if (broadCst.getText().endsWith("shutting down NOW") )
			    atm.getHoldingsPane().forceLogout();
		    }
		};
		SwingUtilities.invokeLater(shErr);
	    }

	} else if (packet instanceof IQ) {

	    // Whatever becomes of the reply, its filter is done with
	    removeFilter(packet.getPacketID());

	    if (!(packet instanceof SVGSVMIQ) ) {
		Log.error("Unexpected IQ packet, " + packet.toXML());
		return;
	    }

	    SVGSVMIQ svmMsg = (SVGSVMIQ)packet;

	    String repBlob = svmMsg.getRepBlob();

	    // With no blob, an ERROR IQ shows its IQ-level message and code; any other type is only
	    // logged.
	    if (repBlob.isEmpty() ) {
		if (svmMsg.getType() == IQ.Type.ERROR) {
		    atm.showError(svmMsg.getErrMsg(), "code "+svmMsg.getErrCode());
		} else
		    Log.error("Empty ABC reply blob, cannot process");
		return;
	    }

	    ABCBlock svmReply = null;
	    String reply = null;
	    String opcode = null;

	    VsSecrets secrets = m_Plugin.getLoginSecrets();

	    // Replies are encrypted to our public key; null means this blob could not be decrypted.
	    String decBlob = EncodingUtils.getStrFromBase64PubkeyEnc(repBlob, secrets.getPrivKey() );

	    if (decBlob == null) {
		// Only ERROR IQs may carry a clear blob. The timeout reply built in sendRequest is one of
		// them.
		if (svmMsg.getType() != IQ.Type.ERROR) {
		    Log.error("Unable to decrypt ABC reply");
		    return;
		}

		/*
		 * A straight-up message, try to decode
		 */

		svmReply = new ABCBlock(true);

		// The blob is a fragment; wrapping it in <svmBlock> gives parseBlock one enclosing
		// element.
		reply = "<svmBlock>";
		reply += repBlob;
		reply += "</svmBlock>";
	

		if (!svmReply.parseBlock(reply) ) {
		    Log.error("Unable to parse ABC error reply block");
		    atm.showError(svmMsg.getErrMsg(), "code "+svmMsg.getErrCode());
		    return;
		}

		opcode = svmReply.getOpcode();

		// A clear error block still holding a REQ_ opcode, as the timeout reply does, is shown as
		// an error and goes no further. REP_ opcodes go on to dispatch.
		if (opcode.startsWith("REQ_") ) {
		    atm.showError(svmReply.getErrMsg(), "code "+
				  svmReply.getErrCode());
		    return;
		}


	    } else { // Encrypted message reply

		svmReply = new ABCBlock(false);

		reply = "<svmBlock>";
		reply += decBlob;
		reply += "</svmBlock>";
	
		if (!svmReply.parseBlock(reply) ) {
		    Log.error("Unable to parse ABC reply block");
		    atm.showError("ABC encrypted reply message did not parse");
		    return;
		}

		opcode = svmReply.getOpcode();
	    }

	    /*
	     * Only perform ABC signature validation on outputs we strongly
	     *  expect signed
	     */
	    if ( (!svmReply.isError() ) &&
		 (!opcode.equalsIgnoreCase("REP_create_acct1") ) &&
		 (!opcode.equalsIgnoreCase("REP_login_phase1") ) &&
		 (!opcode.equalsIgnoreCase("REP_logged_out") ) ) {
		// Error replies and REP_create_acct1, REP_login_phase1 and REP_logged_out skip the check.
		// Every other reply is dropped unless the ABC key is present and its signature verifies.
		PublicKey svmKey = secrets.getSVMKey();
		
		if (svmKey == null) {
		    Log.error("No ABC pubkey available for sig check");
		    return;
		}
		
		if (!svmReply.sigVerify(svmKey) ) {
		    Log.error("ABC signature check failed on " + opcode);
		    return;
		}
	    }
	    
	    // Login and transfer replies go to their pane whole, error or not; the panes below get
	    // only successful replies.
	    if (opcode.equalsIgnoreCase("REP_create_acct1") ) {
		LoginPane lp = atm.getLoginPane();
		lp.recordCreate1(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_acct_created") ) {
		LoginPane lp = atm.getLoginPane();
		lp.recordCreate2(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_login_phase1") ) {
		LoginPane lp = atm.getLoginPane();
		lp.recordLogin1(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_logged_in") ) {
		LoginPane lp = atm.getLoginPane();
		lp.recordLogin2(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_logged_out") ) {
		LoginPane lp = atm.getLoginPane();
		lp.recordLogout(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_wallet_xfer") ) {
		TransfersPane tp = atm.getTransfersPane();
		tp.recordXfer(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_xfer_confirmed") ) {
		TransfersPane tp = atm.getTransfersPane();
		tp.recordXconf(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_balances") ) {
		HoldingsPane hp = atm.getHoldingsPane();
		// setCursor(null) makes the pane inherit its parent's cursor again before the error is
		// shown.
		if (svmReply.isError() ) {
		    hp.setCursor(null);
		    atm.showError("unable to obtain balances", svmReply.getErrMsg());
		} else
		    hp.recordBalances(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_tranches") ) {
		HoldingsPane hp = atm.getHoldingsPane();
		if (svmReply.isError() ) {
		    hp.setCursor(null);
		    atm.showError("unable to obtain tranche list", svmReply.getErrMsg());
		} else
		    hp.recordTranches(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_account_details") ) {
		ConfigPane cp = atm.getConfigPane();
		if (svmReply.isError() ) {
		    cp.setCursor(null);
		    atm.showError("unable to obtain account details", svmReply.getErrMsg());
		} else
		    cp.recordDetails(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_details_config") ) {
		ConfigPane cp = atm.getConfigPane();
		if (svmReply.isError() ) {
		    cp.setCursor(null);
		    atm.showError("unable to modify account details",svmReply.getErrMsg());
		} else
		    cp.recordChanges(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_betting_init") ) {
		PlayPane pp = atm.getPlayPane();
		if (svmReply.isError() ) {
		    pp.setCursor(null);
		    atm.showError("unable to initialize betting", svmReply.getErrMsg());
		} else
		    pp.recordStart(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_betting_ended") ) {
		PlayPane pp = atm.getPlayPane();
		if (svmReply.isError() ) {
		    pp.setCursor(null);
		    atm.showError("unable to cease betting", svmReply.getErrMsg());
		} else
		    pp.recordStop(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_stats") ) {
		StatsPane sp = atm.getStatsPane();
		if (svmReply.isError() ) {
		    sp.setCursor(null);
		    atm.showError("unable to obtain game stats", svmReply.getErrMsg());
		} else
		    sp.recordStats(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_tranche_modified") ) {
		HoldingsPane hp = atm.getHoldingsPane();
		if (svmReply.isError() ) {
		    hp.setCursor(null);
		    atm.showError("unable to modify tranche", svmReply.getErrMsg());
		} else
		    hp.recordTrancheMod(svmReply);
	    } else if (opcode.equalsIgnoreCase("REP_order_book") ) {
		MarketPane mp = atm.getMarketPane();
		if (svmReply.isError() ) {
		    mp.setCursor(null);
		    atm.showError("unable to obtain order list", svmReply.getErrMsg());
		} else
		    mp.recordOrders(svmReply);
	    } else
		Log.error("Unrecognized ABC reply opcode, " + opcode);

	} else {
	    Log.error("Unexpected (Presence?) packet: " + packet.toXML());
	}

	// Every path reaching here clears any filter for this packet ID, the Message path included.
	removeFilter(packet.getPacketID());
    }

    /**
     * Sign and encrypt an ABC client request, send it to ABC,
     * wait for the reply (or fabricate a timeout reply) and pass
     * it to processPacket().
     * 
     * @param cBlock the untransformed client block container. Note that this
     * is a dumb container, having all of its fields set and then being sent in
     *
     * @return true if the method was able to sign, encrypt and send, false
     * otherwise in which case nothing will be sent.
     */
    public boolean sendRequest(ABCClientBlock cBlock)
    {
	// A null block or an opcode not starting with "REQ_" is refused before anything is built or
	// sent.
	if ( (cBlock== null) || (!cBlock.getOpcode().startsWith("REQ_") ) ) {
	    Log.error("Missing or improper ABC client block");
	    return false;
	}

	// The XML must be built before signXML, which refuses an empty block.
	cBlock.buildSigData();

	/*
	 * Now, this is important. We must be able to sign this data
	 * and we must be able to encrypt it so that only ABC can
	 * decrypt it.
	 */
	VsSecrets secrets = m_Plugin.getLoginSecrets();

	/* Sign it first */

	if (!cBlock.signXML(secrets.getPrivKey() ) ) {
	    Log.error("Unable to sign output XML");
	    return false;
	}

	/*
	 * Now we build the actual inner request. This will just
	 * wrap the client block in a <clientBlock> start and
	 * </clientBlock> end tags, adding a signature block if
	 * the client block was signed.
	 */
	StringBuilder clearBlock = new StringBuilder(5120);
	clearBlock.append("<clientBlock>");
	clearBlock.append(cBlock.getClientBlockXML());

	// An empty signature means the opcode goes out unsigned, so no <signature> element is added.
	if (!cBlock.getSignature().isEmpty() ) {
	    clearBlock.append("<signature>"+cBlock.getSignature() );
	    clearBlock.append("</signature>");
	}

	clearBlock.append("</clientBlock>");

	// The block and its signature are encrypted together with the ABC key. A null or empty result
	// stops the send.
	String encBlock = EncodingUtils.makeBase64PubkeyEncStr(
	    clearBlock.toString(), secrets.getSVMKey() );

	if ( (encBlock == null) || (encBlock.isEmpty() ) ) {
	    Log.error("Error encrypting client block for ABC");
	    return false;
	}

	/*
	 * Now just create an OFS <iq> element wrapping the encrypted
	 *  block and send it on its merry way
	 */

	/* Get our OFS connection for Smack-level packet I/O */
	XMPPConnection conn = m_Plugin.getOFSConnection();

	/* Get our VSC state for packet IDs and such */
	VscState stData = m_Plugin.getVscState();

	/*
	 * Opcode needed to determine if we should be sending
	 * a GET or a SET request
	 */
	String opcode = cBlock.getOpcode();

	/* Build the decorated OFS IQ stanza */
	SVGSVMIQ svmReq = new SVGSVMIQ();

	/* Some requests are GET requests, other are SET requests */
	if (opcode.equals("REQ_balances") ||
	    opcode.equals("REQ_tranches") ||
	    opcode.equals("REQ_account_details") ||
	    opcode.equals("REQ_stats") ||
	    opcode.equals("REQ_order_book") ||
	    opcode.equals("REQ_logout") )
	    svmReq.setType(IQ.Type.GET);
	else
	    svmReq.setType(IQ.Type.SET);

	/* Set the from and to attributes appropriately */
	svmReq.setFrom(conn.getUser());
	svmReq.setTo(conn.getServiceName());

	/* Set the packet ID, incrementing the current OFS ID in the process */
	String pId = "svm_"+stData.getNextOFSid();
	// The reply is matched to this request only by this ID.
	svmReq.setPacketID(pId);

	/* Now construct the rest of the packet payload */

	/* This is the single container opcode */
	svmReq.setOpcode("REQ_svm_message");

	/* Specify the SVM ID */
	svmReq.setSVMId(secrets.getSVMId() );
	
	/*
	 * Now we link to the actual encrypted blob as the sole content of
	 * our request.
	 */
	svmReq.setMsgBlob(encBlock);

	/* Now set up that packet collector */
	PacketIDFilter pFilter = new PacketIDFilter(pId);
	// The collector is created before sending so that a quick reply is not missed.
	PacketCollector repColl = conn.createPacketCollector(pFilter);

	conn.sendPacket(svmReq);

	/* Update the last event time */
	stData.setLastActivity(svmReq);

	/* Wait for the reply */
	SVGSVMIQ rep = null;
	// Blocks for up to getTimeout() and returns null on timeout; cancel() detaches the collector
	// either way.
	IQ reply = (IQ) repColl.nextResult(m_Plugin.getTimeout());
	repColl.cancel();

	if (reply == null) {
	    /*
	     * OK, fabricate a timeout reply IQ of a type guaranteed to be
	     * parsed and processed.
	     */
	    rep = new SVGSVMIQ();
	    // An ERROR IQ with a clear SVMBlock goes down the unencrypted path in processPacket. Code
	    // 504 plus the original REQ_ opcode makes it show "request timed out".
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
	} else
	    rep = (SVGSVMIQ)reply;

	// Now pass it to the processor
	processPacket(rep);

	// True whenever the request was sent, even if the reply was the fabricated timeout.
	return true;
    }

    /**
     * Sign and encrypt an ABC client request, sending it to
     * ABC and having its output XML not necessarily be built.
     * The process itself will only occur when the Spark XMPP
     * event loop processes the reply packet from ABC, if
     * ever.
     * 
     * @param cBlock the untransformed client block container. Note that this
     * is a dumb container, having all of its fields set and then being sent in
     *
     * @return true if the method was able to sign and encrypt, false otherwise
     * in which case nothing will be sent and no filter added.
     */
    public boolean sendAsyncRequest(ABCClientBlock cBlock)
    {
	// Same checks, signing, encryption and stanza building as sendRequest; only the reply handling
	// differs.
	if ( (cBlock == null) || (!cBlock.getOpcode().startsWith("REQ_") ) ) {
	    Log.error("Missing or improper ABC client block");
	    return false;
	}

	cBlock.buildSigData();

	/*
	 * Now, this is important. We must be able to sign this data
	 * and we must be able to encrypt it so that only ABC can
	 * decrypt it.
	 */
	VsSecrets secrets = m_Plugin.getLoginSecrets();

	/* Sign it first */

	if (!cBlock.signXML(secrets.getPrivKey() ) ) {
	    Log.error("Unable to sign output XML");
	    return false;
	}

	/*
	 * Now we build the actual inner request. This will just
	 * wrap the client block in a <clientBlock> start and
	 * </clientBlock> end tags, adding a signature block if
	 * the client block was signed.
	 */
	StringBuilder clearBlock = new StringBuilder(5120);
	clearBlock.append("<clientBlock>");
	clearBlock.append(cBlock.getClientBlockXML());

	if (!cBlock.getSignature().isEmpty() ) {
	    clearBlock.append("<signature>"+cBlock.getSignature() );
	    clearBlock.append("</signature>");
	}

	clearBlock.append("</clientBlock>");

	String encBlock = EncodingUtils.makeBase64PubkeyEncStr(
	    clearBlock.toString(), secrets.getSVMKey() );

	if ( (encBlock == null) || (encBlock.isEmpty() ) ) {
	    Log.error("Error encrypting client block for ABC");
	    return false;
	}

	/*
	 * Now just create an OFS <iq> element wrapping the encrypted
	 *  block and send it on its merry way
	 */

	/* Get our OFS connection for Smack-level packet I/O */
	XMPPConnection conn = m_Plugin.getOFSConnection();

	/* Get our VSC state for packet IDs and such */
	VscState stData = m_Plugin.getVscState();

	/*
	 * Opcode needed to determine if we should be sending
	 * a GET or a SET request
	 */
	String opcode = cBlock.getOpcode();

	/* Build the decorated OFS IQ stanza */
	SVGSVMIQ svmReq = new SVGSVMIQ();

	/* Some requests are GET requests, other are SET requests */
	if (opcode.equals("REQ_balances") ||
	    opcode.equals("REQ_tranches") ||
	    opcode.equals("REQ_account_details") ||
	    opcode.equals("REQ_stats") ||
	    opcode.equals("REQ_order_book") ||
	    opcode.equals("REQ_logout") )
	    svmReq.setType(IQ.Type.GET);
	else
	    svmReq.setType(IQ.Type.SET);

	/* Set the from and to attributes appropriately */
	svmReq.setFrom(conn.getUser());
	svmReq.setTo(conn.getServiceName());

	/* Set the packet ID, incrementing the current OFS ID in the process */
	String pId = "svm_"+stData.getNextOFSid();
	svmReq.setPacketID(pId);

	/* Now construct the rest of the packet payload */

	/* This is the single container opcode */
	svmReq.setOpcode("REQ_svm_message");

	/* Specify the SVM ID */
	svmReq.setSVMId(secrets.getSVMId() );
	
	/*
	 * Now we link to the actual encrypted blob as the sole content of
	 * our request.
	 */
	svmReq.setMsgBlob(encBlock);

	/* Now register the filter for the reply */
	PacketIDFilter pFilter = new PacketIDFilter(pId);
	// The filter must be registered before sending so the reply reaches processPacket, which
	// removes it again.
	addFilter(pId, pFilter);

	conn.sendPacket(svmReq);

	/* Update the last event time */
	stData.setLastActivity(svmReq);

	// Returns once sent; the reply is handled later, or never if none comes.
	return true;
    }
}
