package org.alrinex.spark;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.spark.util.log.Log;

/**
 * The message block passed between the Bettor client and the Auction Bot.
 * 
 * This class handles the XML data block sent back and forth. Low level
 * builders and parsers for structured message segments are in
 * EncodingUtils.
 */

public final class ABCBlock extends SVMBlock {

	// Allowable container types for a DiscountPolicy
	public static final String M_PolicyPurch = "purchase";
	/**
	 * These exact strings, case included, are the only policy types parseBlock accepts.
	 */
	public static final String M_PolicySale = "sale";
	
	// ID by which we know this particular bettor
	private int m_BettorId;
	// The total number of BTC this bettor has on our books
	private double m_BTCTotal;
	// The total number of IB this bettor has
	private double m_IBTotal;
	// The number of unallocated BTC not associated with Tranches
	private double m_BTCBalance;
	// Whether or not the Bettor is active
	private boolean m_Active;
	// Bankroll for the current betting session
	private double m_Bankroll;
	// BTC Chip Stake Start for betting session
	private double m_BTCChipStart;
	// Tranche size for this bettor
	private float m_TrancheSize;
	// The first toss in the current session
	private long m_FirstToss;
	// The last toss in the current session
	private long m_LastToss;
	// The current session's high-water mark of money
	private double m_HighValue;
	// Toss reached to set the session's high-water mark of money
	private long m_HighToss;
	// The current session's low-water mark of money
	private double m_LowValue;
	// Toss reached to set the session's low-water mark of money
	private long m_LowToss;
	// Profit target
	private float m_ProfitTarget;
	// Stop Loss
	private float m_StopLoss;
	// Sale Discount Policy -- set to blank string when constructed
	private String m_SalePolicy;
	// Purchase Policy -- set to blank string when declared
	private String m_PurchPolicy = "";
	// Stats -- number of bettors
	private int m_BettorCount;
	// Stats -- timestamp of the next expected toss
	private long m_NextToss;
	// Stats -- toss seconds
	private int m_TossSeconds;
	// Stats -- toss rate
	private byte m_TossRate;
	// Stats -- IB ratio
	private double m_IBRatio;
	
	// Deployed Tranche structure
	public final class Tranche {
		// Canonical ID for this tranche
		public int m_TrancheId;
		// Current BTC total for this tranche
		public double m_BTC;
		// Current IB total for this tranche
		public double m_IB;
		// BTC Chip total with which the Tranche started
		public double m_StartBTC;
		// Whether or not the tranche is active
		public boolean m_Active;
		// Iteration number for this tranche
		public byte m_Iteration;
		// Bet increment for size of bet
		public double m_BetIncrement;
		// Number of losses
		public byte m_Losses;
		// Canonical Order ID when tranche has one; otherwise, 0
		public int m_OpenOrder;
		// Bonus flag for this tranche
		public boolean m_Bonus;
		
		// Primary Constructor
		public Tranche(int tId) {
			// All other fields start at Java defaults: 0 and false, with m_OpenOrder at 0 meaning
			// no order.
			m_TrancheId = tId;
		}
		
		// Null Constructor
		public Tranche() {
			this(0);
		}	// end constructor
	}	// end Tranche inner class

	// Tranches listed in a tranches reply
	private ArrayList<Tranche> m_Tranches;
	/**
	 * Tranche, OpenOrder and DiscountPolicy are non-static inner classes, so code outside ABCBlock
	 * creates them through an instance, as in block.new OpenOrder(id).
	 */
	public final class OpenOrder {
		// Canonical Order Id
		public int m_OrderId;
		// Tranche Id of the order's owner
		public int m_TrancheId;
		// Amount of IB
		public double m_IB;
		// First Toss in which the order has been entered
		public long m_FirstToss;
		// Age of order
		public byte m_Age;
		// Sale policy for this order
		public String m_SalePolicy;
		// Purchase policy for this order
		public String m_PurchPolicy;
		
		// Primary Constructor
		public OpenOrder(int oId) {
			m_OrderId = oId;
			// Both policies start blank rather than null because getXML passes them to escape.
			m_PurchPolicy = "";
			m_SalePolicy = "";
		}
		
		// Null Constructor
		public OpenOrder() {
			this(0);
		}	// end constructor
	}	// end inner class OpenOrder
	
	// Open orders -- used for order book replies
	private ArrayList<OpenOrder> m_OpenOrders;

	// Discount Policy in plain text form
	public final class DiscountPolicy {
		public short m_PolicyId;
		// M_PolicyPurch or M_PolicySale
		public String m_Type;
		// The name of the policy
		public String m_Name;
		// The literal specification in text format
		public String m_Spec;
		
		// Primary Constructor
		public DiscountPolicy(short pId) {
			m_PolicyId = pId;
			// Name and spec start blank rather than null because getXML passes them to escape.
			m_Spec = m_Name = m_Type = "";
		}
		
		// Null Constructor
		public DiscountPolicy() {
			this((short)0);
		}	// end null constructor
	}	// end inner class DiscountPolicy
		
	// Discount policies listed in an account details reply
	private ArrayList<DiscountPolicy> m_Policies;
		
	// Public constructor
	public ABCBlock(boolean isErr) {
		// isErr decides whether parseBlock and getXML treat this block as an error block.
		super(isErr);
		m_SalePolicy = "";
		// 100 is only the starting capacity, and the lists grow as needed. Entries are never
		// removed, so parsing a second reply into the same block appends to the existing lists.
		m_Tranches = new ArrayList<Tranche>(100);
		m_OpenOrders = new ArrayList<OpenOrder>(100);
		 m_Policies = new ArrayList<DiscountPolicy>();
	}	// end constructor
	
	// Null constructor
	public ABCBlock() {
		this(false);
	}	// end constructor

	//---
	// Public methods
	//---
	
	public int getBettorId() {
		return m_BettorId;
	}
	public double getBTCTotal() {
		return m_BTCTotal;
	}
	public double getIBTotal() {
		return m_IBTotal;
	}
	public double getBTCBalance() {
		return m_BTCBalance;
	}
	/**
	 * This returns the live list, not a copy, so changes made by the caller show up in getXML. The
	 * same holds for the order and policy getters below.
	 */
	public ArrayList<Tranche> getTranches() {
		return m_Tranches;
	}
	public boolean isActive() {
		return m_Active;
	}
	public double getBankroll() {
		return m_Bankroll;
	}
	public double getBTCChipStart() {
		return m_BTCChipStart;
	}
	public float getTrancheSize() {
		return m_TrancheSize;
	}
	public long getFirstToss() {
		return m_FirstToss;
	}
	public long getLastToss() {
		return m_LastToss;
	}
	public double getHighValue() {
		return m_HighValue;
	}
	public long getHighToss() {
		return m_HighToss;
	}
	public double getLowValue() {
		return m_LowValue;
	}
	public long getLowToss() {
		return m_LowToss;
	}
	public float getProfitTarget() {
		return m_ProfitTarget;
	}
	public float getStopLoss() {
		return m_StopLoss;
	}
	public String getSalePolicy() {
		return m_SalePolicy;
	}
	public String getPurchPolicy() {
		return m_PurchPolicy;
	}
	public int getBettorCount() {
		return m_BettorCount;
	}
	public long getNextToss() {
		return m_NextToss;
	}
	public int getTossSeconds() {
		return m_TossSeconds;
	}
	public byte getTossRate() {
		return m_TossRate;
	}
	public double getIBRatio() {
		return m_IBRatio;
	}
	public ArrayList<OpenOrder> getOpenOrders() {
		return m_OpenOrders;
	}
	public ArrayList<DiscountPolicy> getDiscountPolicies() {
		return m_Policies;
	}
	
	/**
	 * Setters with a range check drop out-of-range values silently and keep the old value.
	 * parseBlock does not check the outcome, so a zero or negative field in a reply leaves that
	 * field at its default of 0.
	 */
	public void setBettorId(int bId) {
		if(bId > 0) m_BettorId = bId;
	}
	public void setBTCTotal(double btc) {
		if(btc >= 0.) m_BTCTotal = btc;
	}
	public void setIBTotal(double ib) {
		if(ib >= 0.) m_IBTotal = ib;
	}
	public void setBTCBalance(double btc) {
		if(btc >= 0.) m_BTCBalance = btc;
	}
	public void addTranche(Tranche tranche) {
		// Null entries are dropped, so getXML never meets a null tranche, order or policy.
		if(tranche != null) m_Tranches.add(tranche);
	}
	public void setActive(boolean betting) {
		m_Active = betting;
	}
	public void setBankroll(double roll) {
		if(roll >= 0.) m_Bankroll = roll;
	}
	public void setBTCChipStart(double chips) {
		if(chips > 0.) m_BTCChipStart = chips;
	}
	public void setTrancheSize(float size) {
		if(size > 0.) m_TrancheSize = size;
	}
	public void setFirstToss(long toss) {
		if(toss > 0) m_FirstToss = toss;
	}
	public void setLastToss(long toss) {
		if(toss > 0) m_LastToss = toss;
	}
	public void setHighValue(double value) {
		// A high value of 0 is ignored, while setLowValue below accepts 0.
		if(value > 0.) m_HighValue = value;
	}
	public void setHighToss(long toss) {
		if(toss > 0) m_HighToss = toss;
	}
	public void setLowValue(double value) {
		if(value >= 0.) m_LowValue = value;
	}
	public void setLowToss(long toss) {
		if(toss > 0) m_LowToss = toss;
	}
	/**
	 * Profit target and stop loss are stored as given, including zero and negative values.
	 */
	public void setProfitTarget(float target) {
		m_ProfitTarget = target;
	}
	public void setStopLoss(float loss) {
		m_StopLoss = loss;
	}
	// A discount policy is only accepted if it contains the string, "##"
	public boolean setSalePolicy(String policy) {
		// On rejection the previous policy stays. parseBlock ignores the false return, so a reply
		// policy without "##" leaves the field blank on a fresh block and does not fail the parse.
		if(policy == null || policy.indexOf("##") == -1) return false;
		m_SalePolicy = new String(policy);
		return true;
	}
	public boolean setPurchPolicy(String policy) {
		if(policy == null || policy.indexOf("##") == -1) return false;
		m_PurchPolicy = new String(policy);
		return true;
	}
	public void setBettorCount(int bCnt) {
		if(bCnt >= 0) m_BettorCount = bCnt;
	}
	public void setNextToss(long tstamp) {
		if(tstamp > 0) m_NextToss = tstamp;
	}
	public void setTossSeconds(int secs) {
		// Unlike the toss rate, 0 seconds is accepted here.
		if(secs >= 0) m_TossSeconds = secs;
	}
	public void setTossRate(byte rate) {
		// A rate of 0 or below is ignored.
		if(rate > 0) m_TossRate = rate;
	}
	public void setIBRatio(double ratio) {
		if(ratio > 0.) m_IBRatio = ratio;
	}
	public void addOpenOrder(OpenOrder ord) {
		if(ord != null) m_OpenOrders.add(ord);
	}
	public void addDiscountPolicy(DiscountPolicy pol) {
		if(pol != null) m_Policies.add(pol);
	}
	
	//---
	// Upon receipt of a proper incoming svmBlock block:
	// 1. We verify that the block is of type, "<svmBlock>"
	// 2. We parse the opcode
	// 3. If the block is an error, we don't bother with any more
	// 4. For each reply opcode, there is a defined structure and 
	//      certain parameters must be parsed out and collated
	//---
	
	@Override
	public boolean parseBlock(String svmBlock) {
		// The text must begin exactly with "<svmBlock>", so leading whitespace, an XML declaration
		// or attributes on the root tag make it fail here.
		if(svmBlock == null || !svmBlock.startsWith("<svmBlock>")) {
			Log.error("Missing or improper ABC block, cannot parse");
			return(false);
		}	// end if not an svmBlock block

		Element svmElt = EncodingUtils.buildElement(svmBlock);
		if(svmElt == null) {
			Log.error("<svmBlock/> parse failure");
			return(false);
		}	// end if svmBlock parse failure

		Element opElt = svmElt.element("opcode");
		if(opElt == null) {
			Log.error("Missing svmBlock opcode");
			return(false);
		}	// end if missing svmBlock opcode
	
		// An empty or unknown opcode falls through to the final else and returns false, unless
		// this is an error block.
		String opcode = opElt.getTextTrim();
		// From here on, a false return can leave fields already set from elements read earlier in
		// the same block.
		setOpcode(opcode);
		
		// Error code and message are parsed if present; for an error
		//    block both are required
		Element eCodeElt = svmElt.element("errcode");
		// Whether this is an error block comes from the constructor flag, not from the presence of
		// errcode. On a normal block, errcode and errmsg are optional; if present they are kept
		// and parsing continues.
		if(eCodeElt != null) {
			// A non-numeric errcode makes Integer.parseInt throw NumberFormatException, which
			// leaves parseBlock without a false return. The same holds for every numeric field
			// parsed below.
			setErrCode(Integer.parseInt(eCodeElt.getTextTrim()));
			setOpcode(opcode);	// an error block may carry the request opcode
		}	// end if error code
		else if(m_IsError) {
			Log.error("Missing errcode for error " + opcode);
			return(false);
		}	// end else missing errcode for an actual error
		
		Element eMsgElt = svmElt.element("errmsg");
		if(eMsgElt != null) setErrMsg(eMsgElt.getTextTrim());
		else if(m_IsError) {
			Log.error("Missing errmsg for error " + opcode);
			return(false);
		}	// end else missing errmsg for an actual error
		
		// If this IS an error block, we break cleanly with success
		if(m_IsError) return(true);
		
		// Account creation or login phase 1 reply
		if(opcode.equalsIgnoreCase("REP_create_acct1") ||
				opcode.equalsIgnoreCase("REP_login_phase1")) {
			Element cElt = svmElt.element("challenge");
			if(cElt == null) {
				Log.error("Missing challenge for " + opcode);
				return(false);
			}	// end if missing challenge for an actual reply
			setChallenge(cElt.getTextTrim());
			
			Element pElt = svmElt.element("pluginClass");
			if(pElt == null) {
				Log.error("Missing pluginClass for " + opcode);
				return(false);
			}	// end if missing pluginClass for an actual reply
			setPluginClass(pElt.getTextTrim());
		}	// end if valid ACCOUNTCREATE phase 1 reply
		// Here's the second stage of account creation with the sessionId
		else if(opcode.equalsIgnoreCase("REP_acct_created") ||
				opcode.equalsIgnoreCase("REP_logged_in")) {
			Element sElt = svmElt.element("sessionId");
			if(sElt == null) {
				Log.error("Missing sessionId for " + opcode);
				return(false);
			}	// end if missing sessionId for an actual reply
			setSessionId(sElt.getTextTrim());
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for an actual reply
			setSignature(sigElt.getTextTrim());
		}	// end if ACCOUNTCREATE phase 2 reply
		else if(opcode.equalsIgnoreCase("REP_logged_out"))  {
			// Nothing to parse for a logout reply
		}	// end if logout reply
		else if(opcode.equalsIgnoreCase("REP_wallet_xfer")) {
			Element tidElt = svmElt.element("transId");
			if(tidElt == null) {
				Log.error("Missing transId for " + opcode);
				return(false);
			}	// end if missing transId for REPWALLET_XFER
			setTransId(Integer.parseInt(tidElt.getTextTrim()));

			Element widElt = svmElt.element("walletId");
			if(widElt == null) {
				Log.error("Missing walletId for " + opcode);
				return(false);
			}	// end if missing walletId for REPWALLET_XFER
			setWalletId(widElt.getTextTrim());

			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPWALLET_XFER
			setSignature(sigElt.getTextTrim());
		}	// end else if is a good REPWALLET_XFER opcode
		else if(opcode.equalsIgnoreCase("REP_xfer_confirmed")) {
			Element tidElt = svmElt.element("transId");
			if(tidElt == null) {
				Log.error("Missing transId for " + opcode);
				return(false);
			}	// end if missing transId for REPXFER_CONFIRMED
			setTransId(Integer.parseInt(tidElt.getTextTrim()));

			Element bElt = svmElt.element("newBal");
			if(bElt == null) {
				Log.error("Missing newBal for " + opcode);
				return(false);
			}	// end if missing newBal for REPXFER_CONFIRMED
			// Double.parseDouble and Float.parseFloat skip leading and trailing whitespace
			// themselves, so plain getText is enough for decimal fields. Integer.parseInt,
			// Long.parseLong and Byte.parseByte do not, which is why those fields use getTextTrim.
			setNewBal(Double.parseDouble(bElt.getText()));
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPXFER_CONFIRMED
			setSignature(sigElt.getTextTrim());
		}	// end if REPXFER_CONFIRMED
		else if(opcode.equalsIgnoreCase("REP_balances")) {
			Element bettorElt = svmElt.element("bettorId");
			if(bettorElt == null) {
				Log.error("Missing bettorId for " + opcode);
				return(false);
			}	// end if missing bettor Id for REPBALANCES
			setBettorId(Integer.parseInt(bettorElt.getTextTrim()));
			
			Element btcElt = svmElt.element("btcTotal");
			if(btcElt == null) {
				Log.error("Missing btcTotal for " + opcode);
				return(false);
			}	// end if missing btcTotal for REPBALANCES
			setBTCTotal(Double.parseDouble(btcElt.getText()));
			
			Element ibElt = svmElt.element("ibTotal");
			if(ibElt == null) {
				Log.error("Missing ibTotal for " + opcode);
				return(false);
			}	// end if missing ibTotal for REPBALANCES
			setIBTotal(Double.parseDouble(ibElt.getText()));
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPBALANCES
			setSignature(sigElt.getTextTrim());
		}	// end if REPBALANCES
		else if(opcode.equalsIgnoreCase("REP_tranches")) {
			Element btcElt = svmElt.element("btcBalance");
			if(btcElt == null) {
				Log.error("Missing btcBalance for " + opcode);
				return(false);
			}	// end if missing btcBalance for REPTRANCHES
			setBTCBalance(Double.parseDouble(btcElt.getText()));
			
			// All listed tranches are under this block
			Iterator tranches = svmElt.elementIterator("tranche");
			// A tranche missing any child element is logged and skipped rather than added, and the
			// reply still succeeds. A reply with no tranche elements adds nothing.
			while(tranches.hasNext()) {
				Element trancheElt = (Element)tranches.next();
				
				// Get the current tranche's Id first of all
				String tId = trancheElt.attributeValue("id");
				if(tId == null || tId.isEmpty()) {
					Log.error("Missing tranche Id for " + opcode);
					continue;
				}	// end if missing tranche Id
				Tranche tra = new Tranche(Integer.parseInt(tId.trim()));
			
				Element balElt = trancheElt.element("btc");
				if(balElt == null) {
					Log.error("Missing BTC chip balance in tranche Id " + 
							 tId);
					continue;
				}	// end if missing BTC chip balance
				tra.m_BTC = Double.parseDouble(balElt.getText());
				
				Element ibElt = trancheElt.element("ib");
				if(ibElt == null) {
					Log.error("Missing IB balance in tranche Id " + 
							 tId);
					continue;
				}	// end if missing IB balance for tranche
				tra.m_IB = Double.parseDouble(ibElt.getText());

				Element startElt = trancheElt.element("startBtc");
				if(startElt == null) {
					Log.error("Missing starting BTC balance in tranche Id " +
									tId);
					continue;
				}	// end if missing starting BTC balance in the tranche
				tra.m_StartBTC = Double.parseDouble(startElt.getText());

				Element actElt = trancheElt.element("active");
				if(actElt == null) {
					Log.error("Missing active status in tranche Id " +
									tId);
					continue;
				}	// end if missing active status in the tranche
				// Boolean.parseBoolean gives true only for "true", in any case. Any other text,
				// such as "yes" or "1", reads as false without an error.
				tra.m_Active = Boolean.parseBoolean(actElt.getTextTrim());

				Element itElt = trancheElt.element("iteration");
				if(itElt == null) {
					Log.error("Missing iteration in tranche Id " + 
					        tId);
					continue;
				}	// end if missing iteration in the tranche
				// Byte.parseByte accepts only -128 to 127, so an iteration of 128 throws
				// NumberFormatException out of parseBlock. The same range applies to losses, age
				// and tossRate.
				tra.m_Iteration = Byte.parseByte(itElt.getTextTrim());

   			Element betElt = trancheElt.element("betIncrement");
  			if(betElt == null) {
   				Log.error("Missing betIncrement in tranche Id " + 
					       	tId);
   				continue;
  			}	// end if missing bet increment in the tranche
  		 	tra.m_BetIncrement = Double.parseDouble(betElt.getText());

  			Element lossElt = trancheElt.element("losses");
  			if(lossElt == null) {
  				Log.error("Missing losses in tranche Id " + tId);
 	   		continue;
  			}	// end if missing losses in the tranche
   			tra.m_Losses = Byte.parseByte(lossElt.getTextTrim());

   			Element ordElt = trancheElt.element("openOrder");
				if(ordElt == null) {
					Log.error("Missing openOrder in tranche Id " +
									tId);
					continue;
				}	// end if missing openOrder in the tranche
				// An empty openOrder keeps m_OpenOrder at 0, the same value getXML writes for a
				// tranche with no order, so "0" and blank read the same.
				String oId = ordElt.getTextTrim();
				// We only set the Order Id if it is other than blank, meaning
				//    it has been assigned
				if(!oId.isEmpty()) tra.m_OpenOrder = Integer.parseInt(oId);

				Element bonElt = trancheElt.element("bonus");
				if(bonElt == null) {
					Log.error("Missing bonus flag in tranche Id " +
									tId);
					continue;
				}	// end if missing bonus flag in the tranche
				tra.m_Bonus = Boolean.parseBoolean(bonElt.getTextTrim());
		
				// This is reached only when every child element of the tranche was present.
				addTranche(tra);
			}	// end while tranches has more tranches
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPTRANCHES
			setSignature(sigElt.getTextTrim());
		}	// end if REPTRANCHES
		else if(opcode.equalsIgnoreCase("REP_account_details")) {
			Element bettorElt = svmElt.element("bettorId");
			if(bettorElt == null) {
				Log.error("Missing bettorId for " + opcode);
				return(false);
			}	// end if missing bettor Id for REPACCTDETAILS
			setBettorId(Integer.parseInt(bettorElt.getTextTrim()));
			
			Element actElt = svmElt.element("active");
			if(actElt == null) {
				Log.error("Missing active status for " + opcode);
				return(false);
			}	// end if missing active flag for REPACCTDETAILS
			setActive(Boolean.parseBoolean(actElt.getTextTrim()));
			
			Element bankElt = svmElt.element("bankroll");
			if(bankElt == null) {
				Log.error("Missing bankroll for " + opcode);
				return(false);
			}	// end if missing bankroll for REPACCTDETAILS
			setBankroll(Double.parseDouble(bankElt.getText()));
			
			Element btcElt = svmElt.element("btcChipStart");
			if(btcElt == null) {
				Log.error("Missing btcChipStart for " + opcode);
				return(false);
			}	// end if missing btcChipStart for REPACCTDETAILS
			setBTCChipStart(Double.parseDouble(btcElt.getText()));
			
			Element szElt = svmElt.element("trancheSize");
			if(szElt == null) {
				Log.error("Missing trancheSize for " + opcode);
				return(false);
			}	// end if missing trancheSize for REPACCTDETAILS
			setTrancheSize(Float.parseFloat(szElt.getText()));
			
			Element firstElt = svmElt.element("firstToss");
			if(firstElt == null) {
				Log.error("Missing firstToss for " + opcode);
				return(false);
			}	// end if missing firstToss for REPACCTDETAILS
			setFirstToss(Long.parseLong(firstElt.getTextTrim()));
			
			Element lastElt = svmElt.element("lastToss");
			if(lastElt == null) {
				Log.error("Missing lastToss for " + opcode);
				return(false);
			}	// end if missing lastToss for REPACCTDETAILS
			setLastToss(Long.parseLong(lastElt.getTextTrim()));
			
			Element highElt = svmElt.element("highValue");
			if(highElt == null) {
				Log.error("Missing highValue for " + opcode);
				return(false);
			}	// end if missing highValue for REPACCTDETAILS
			setHighValue(Double.parseDouble(highElt.getText()));
			
			Element hTossElt = svmElt.element("highToss");
			if(hTossElt == null) {
				Log.error("Missing highToss for " + opcode);
				return(false);
			}	// end if missing highToss for REPACCTDETAILS
			setHighToss(Long.parseLong(hTossElt.getTextTrim()));
			
			Element lowElt = svmElt.element("lowValue");
			if(lowElt == null) {
				Log.error("Missing lowValue for " + opcode);
				return(false);
			}	// end if missing lowValue for REPACCTDETAILS
			setLowValue(Double.parseDouble(lowElt.getText()));
			
			Element lTossElt = svmElt.element("lowToss");
			if(lTossElt == null) {
				Log.error("Missing lowToss for " + opcode);
				return(false);
			}	// end if missing lowToss for REPACCTDETAILS
			setLowToss(Long.parseLong(lTossElt.getTextTrim()));
			
			Element profElt = svmElt.element("profitTarget");
			if(profElt == null) {
				Log.error("Missing profitTarget for " + opcode);
				return(false);
			}	// end if missing profitTarget for REPACCTDETAILS
			setProfitTarget(Float.parseFloat(profElt.getText()));
			
			Element stopElt = svmElt.element("stopLoss");
			if(stopElt == null) {
				Log.error("Missing stopLoss for " + opcode);
				return(false);
			}	// end if missing stopLoss for REPACCTDETAILS
			setStopLoss(Float.parseFloat(stopElt.getText()));
			
			Element saleElt = svmElt.element("salePolicy");
			if(saleElt == null) {
				Log.error("Missing salePolicy for " + opcode);
				return(false);
			}	// end if missing salePolicy for REPACCTDETAILS
			setSalePolicy(saleElt.getTextTrim());
			
			Element purchElt = svmElt.element("purchPolicy");
			if(purchElt == null) {
				Log.error("Missing purchPolicy for " + opcode);
				return(false);
			}	// end if missing purchPolicy for REPACCTDETAILS
			setPurchPolicy(purchElt.getTextTrim());
			
			// All listed policies are under this block
			Iterator policies = svmElt.elementIterator("policy");
			while(policies.hasNext()) {
				Element policyElt = (Element)policies.next();
			
				// Get the current policy's Id first of all
				String pId = policyElt.attributeValue("id");
				if(pId == null || pId.isEmpty()) {
					Log.error("Missing policy Id for " + opcode);
					continue;
				}	// end if missing policy Id
				// Policy ids must fit a short, -32768 to 32767; a larger id throws
				// NumberFormatException.
				DiscountPolicy pol = new DiscountPolicy(
							Short.parseShort(pId.trim()));
			
				// Type is special here - we make sure that something valid got set
				Element typeElt = policyElt.element("type");
				if(typeElt == null) {
			    Log.error("Missing type for pId " + pId);
			    continue;
				}	// end if missing type tag
				String pTyp = typeElt.getTextTrim();
				// The check is case-sensitive, so a type of "Sale" or "PURCHASE" drops the policy.
				if(!pTyp.equals(M_PolicyPurch) && !pTyp.equals(M_PolicySale)) {
					Log.error("Illegal policy type for pId " + pId);
					continue;
				}	// end if invalid policy type
				pol.m_Type = pTyp;
				
    			Element nameElt = policyElt.element("name");
    			if(nameElt == null) {
    				Log.error("Missing name for pId " + pId);
    				continue;
    			}	// end if missing name in the policy
    			pol.m_Name = nameElt.getTextTrim();
    			
    			Element specElt = policyElt.element("spec");
    			if(specElt == null) {
    				Log.error("Missing spec for pid " + pId);
    				continue;
    			}	// end if missing spec in the policy
    			pol.m_Spec = specElt.getTextTrim();
    			
    			// We add the good policy
    			addDiscountPolicy(pol);
			}	// end while policies.hasNext
			
					Element sigElt = svmElt.element("signature");
					if(sigElt == null) {
						Log.error("Missing signature for " + opcode);
						return(false);
					}	// end if missing signature for REPACCTDETAILS
					setSignature(sigElt.getTextTrim());
		}	// end if REPACCTDETAILS
		else if(opcode.equalsIgnoreCase("REP_details_config")) {
			Element szElt = svmElt.element("trancheSize");
			if(szElt == null) {
				Log.error("Missing trancheSize for " + opcode);
				return(false);
			}	// end if missing trancheSize for REPDETAILSCONFIG
			setTrancheSize(Float.parseFloat(szElt.getText()));
			
			Element profElt = svmElt.element("profitTarget");
			if(profElt == null) {
				Log.error("Missing profitTarget for " + opcode);
				return(false);
			}	// end if missing profitTarget for REPDETAILSCONFIG
			setProfitTarget(Float.parseFloat(profElt.getText()));
			
			Element stopElt = svmElt.element("stopLoss");
			if(stopElt == null) {
				Log.error("Missing stopLoss for " + opcode);
				return(false);
			}	// end if missing stopLoss for REPDETAILSCONFIG
			setStopLoss(Float.parseFloat(stopElt.getText()));
			
			Element saleElt = svmElt.element("salePolicy");
			if(saleElt == null) {
				Log.error("Missing salePolicy for " + opcode);
				return(false);
			}	// end if missing salePolicy for REPDETAILSCONFIG
			setSalePolicy(saleElt.getTextTrim());
			
			Element purchElt = svmElt.element("purchPolicy");
			if(purchElt == null) {
				Log.error("Missing purchPolicy for " + opcode);
				return(false);
			}	// end if missing purchPolicy for REPDETAILSCONFIG
			setPurchPolicy(purchElt.getTextTrim());
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPDETAILSCONFIG
			setSignature(sigElt.getTextTrim());
		}	// end if REPDETAILSCONFIG
		else if(opcode.equalsIgnoreCase("REP_betting_init")) {
			Element bettorElt = svmElt.element("bettorId");
			if(bettorElt == null) {
				Log.error("Missing bettorId for " + opcode);
				return(false);
			}	// end if missing bettor Id for REPBETTINGINIT
			setBettorId(Integer.parseInt(bettorElt.getTextTrim()));
			
			Element bankElt = svmElt.element("bankroll");
			if(bankElt == null) {
				Log.error("Missing bankroll for " + opcode);
				return(false);
			}	// end if missing bankroll for REPBETTINGINIT
			setBankroll(Double.parseDouble(bankElt.getText()));
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPBETTINGINIT
			setSignature(sigElt.getTextTrim());
		}	// end if REPBETTINGINIT
		else if(opcode.equalsIgnoreCase("REP_betting_ended") || 
				opcode.equalsIgnoreCase("REP_tranche_modified")) {
			Element btcElt = svmElt.element("btcBalance");
			if(btcElt == null) {
				Log.error("Missing btcBalance for " + opcode);
				return(false);
			}	// end if missing btcBalance for REPBETTINGEND or REPTRANCHEMODIFIED
			setBTCBalance(Double.parseDouble(btcElt.getText()));
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPBETTINGEND or REPTRANCHEMODIFIED
			setSignature(sigElt.getTextTrim());
		}	// end if REPBETTINGEND or REPTRANCHEMODIFIED
		else if(opcode.equalsIgnoreCase("REP_stats")) {
			Element cntElt = svmElt.element("bettorCount");
			if(cntElt == null) {
				Log.error("Missing bettorCount for " + opcode);
				return(false);
			}	// end if missing bettorCount for REPSTATS
			setBettorCount(Integer.parseInt(cntElt.getTextTrim()));
			
			Element nextElt = svmElt.element("nextToss");
			if(nextElt == null) {
				Log.error("Missing nextToss for " + opcode);
				return(false);
			}	// end if missing nextToss for REPSTATS
			setNextToss(Long.parseLong(nextElt.getTextTrim()));
			
			Element secsElt = svmElt.element("tossSeconds");
			if(secsElt == null) {
				Log.error("Missing tossSeconds for " + opcode);
				return(false);
			}	// end if missing tossSeconds for REPSTATS
			setTossSeconds(Integer.parseInt(secsElt.getTextTrim()));
			
			Element rateElt = svmElt.element("tossRate");
			if(rateElt == null) {
				Log.error("Missing tossRate for " + opcode);
				return(false);
			}	// end if missing tossRate for REPSTATS
			setTossRate(Byte.parseByte(rateElt.getTextTrim()));
			
			Element ratioElt = svmElt.element("IBratio");
			if(ratioElt == null) {
				Log.error("Missing IBratio for " + opcode);
				return(false);
			}	// end if missing IBratio for REPSTATS
			setIBRatio(Double.parseDouble(ratioElt.getText()));
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REPSTATS
			setSignature(sigElt.getTextTrim());
		}	// end if REPSTATS
		else if(opcode.equalsIgnoreCase("REP_order_book")) {
			// All orders are under this block
			Iterator orders = svmElt.elementIterator("order");
			// An order missing any child element is logged and skipped; the other orders are still
			// added and the reply succeeds.
			while(orders.hasNext()) {
				Element orderElt = (Element)orders.next();
			
				// Get the current order's Id first of all
				String oId = orderElt.attributeValue("id");
				if(oId == null || oId.isEmpty()) {
					Log.error("Missing order Id for " + opcode);
					continue;
				}	// end if missing order Id
				OpenOrder ord = new OpenOrder(Integer.parseInt(oId.trim()));
			
				Element trancheElt = orderElt.element("trancheId");
				if(trancheElt == null) {
					Log.error("Missing trancheId for oId " + oId);
					continue;
				}	// end if missing trancheId
				ord.m_TrancheId = Integer.parseInt(trancheElt.getTextTrim());
				
				Element ibElt = orderElt.element("ib");
				if(ibElt == null) {
					Log.error("Missing ib for oId " + oId);
					continue;
				}	// end if missing ib
				ord.m_IB = Double.parseDouble(ibElt.getText());

				Element firstElt = orderElt.element("firstToss");
				if(firstElt == null) {
					Log.error("Missing firstToss for oId " + oId);
					continue;
				}	// end if missing first toss for order
				ord.m_FirstToss = Long.parseLong(firstElt.getTextTrim());

				Element ageElt = orderElt.element("age");
				if(ageElt == null) {
					Log.error("Missing age for oId " + oId);
					continue;
				}	// end if missing age in the order
				ord.m_Age = Byte.parseByte(ageElt.getTextTrim());

				Element saleElt = orderElt.element("salePolicy");
				if(saleElt == null) {
					Log.error("Missing salePolicy for oId " + oId);
					continue;
				}	// end if missing salePolicy in the order
				// Order policies are stored as sent, without the "##" check that setSalePolicy and
				// setPurchPolicy apply.
				ord.m_SalePolicy = saleElt.getTextTrim();

				Element buyElt = orderElt.element("purchPolicy");
				if(buyElt == null) {
					Log.error("Missing purchPolicy for oId " + oId);
					continue;
				}	// end if missing purchPolicy in the order
				ord.m_PurchPolicy = buyElt.getTextTrim();
		
				addOpenOrder(ord);
			}	// end while orders has more orders
			
			Element sigElt = svmElt.element("signature");
			if(sigElt == null) {
				Log.error("Missing signature for " + opcode);
				return(false);
			}	// end if missing signature for REP_ORDERBOOK
			setSignature(sigElt.getTextTrim());
		}	// end if REPORDERBOOK
		else {
			Log.error("Unrecognized reply opcode, " + opcode);
			return(false);
		}	// end else
				
		// Every recognized branch returns false on a missing required element, so reaching here
		// means all were present, though list entries may have been skipped.
		return(true);
	}	// end parseBlock

	@Override
	public String getXML() {
		StringBuilder xml = new StringBuilder(2048);

		xml.append("<opcode>" + m_Opcode + "</opcode>");
		
		// error block -- only the error code and message are output
		if(m_IsError) {
			xml.append("<errcode>" + m_ErrCode + "</errcode>");
			xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");
			return(xml.toString());
		}	// end if error
		// The US locale fixes the decimal separator as '.', whatever the default locale is, so the
		// text reads back with Double.parseDouble.
		DecimalFormat df = (DecimalFormat)NumberFormat.getInstance(Locale.US);
		df.setMaximumFractionDigits(4);
		// With both limits at 4, every amount is rounded to exactly four decimals with the
		// format's half-even default. For example, 0.123456 becomes "0.1235" and 2 becomes
		// "2.0000".
		df.setMinimumFractionDigits(4);
		// A grouping size of 0 turns off thousands separators. So 1234567.5 is written as
		// "1234567.5000" rather than "1,234,567.5000", which Double.parseDouble in parseBlock
		// would reject.
		df.setGroupingSize(0);

		// Account creation or login phase 1 reply
		if(m_Opcode.equals("REP_create_acct1") ||
				m_Opcode.equals("REP_login_phase1")) {
			// A missing challenge or plugin class is only logged, and the element is still written
			// empty.
			if(m_Challenge.isEmpty()) Log.error("Missing challenge for " + m_Opcode);
			xml.append("<challenge>" + m_Challenge + "</challenge>");
			
			if(m_PluginClass.isEmpty()) Log.error("Missing pluginClass for " + 
								m_Opcode);
			xml.append("<pluginClass>" + m_PluginClass + "</pluginClass>");
		}	// end if valid ACCOUNTCREATE phase 1 reply
		else if(m_Opcode.equals("REP_acct_created") ||
				m_Opcode.equals("REP_logged_in")) {
			// Load the sessionId for accounts and login new sessions
			if(m_SessionId.isEmpty()) Log.error("Missing sessionId for " + 
                m_Opcode);
			xml.append("<sessionId>" + m_SessionId + "</sessionId>");
      }	// end else if Account Created Phase 2 reply
    else if(m_Opcode.equals("REP_logged_out")) {
		}   // end else if logout reply
		else if(m_Opcode.equals("REP_wallet_xfer")) {
			xml.append("<transId>" + m_TransId + "</transId>");
			xml.append("<walletId>" + m_WalletId + "</walletId>");
		}	// end else if is a good REPWALLET_XFER opcode
		else if(m_Opcode.equals("REP_xfer_confirmed")) {
			xml.append("<transId>" + m_TransId + "</transId>");
			xml.append("<newBal>" + df.format(m_NewBal) + "</newBal>");
		}	// end if REPXFER_CONFIRMED
		else if(m_Opcode.equals("REP_balances")) {
			xml.append("<bettorId>" + m_BettorId + "</bettorId>");
			xml.append("<btcTotal>" + df.format(m_BTCTotal) + "</btcTotal>");
			xml.append("<ibTotal>" + df.format(m_IBTotal) + "</ibTotal>");
		}	// end else if REPBALANCES
		else if(m_Opcode.equals("REP_tranches")) {
			xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
			// Tranches are written in insertion order with the element names parseBlock reads, so
			// the output parses back to the same values, with amounts rounded to four decimals.
			for(Tranche tra : m_Tranches) {
				xml.append("<tranche id=\"" + tra.m_TrancheId + "\">");

				xml.append("<btc>" + df.format(tra.m_BTC) + "</btc>");
				
				xml.append("<ib>" + df.format(tra.m_IB) + "</ib>");

				xml.append("<startBtc>" + df.format(tra.m_StartBTC) + "</startBtc>");

				xml.append("<active>" + Boolean.toString(tra.m_Active) + "</active>");

				xml.append("<iteration>" + tra.m_Iteration + "</iteration>");
				
				xml.append("<betIncrement>" + 
										df.format(tra.m_BetIncrement) + "</betIncrement>");
    
  			xml.append("<losses>" + tra.m_Losses + "</losses>");

				// If there is an open order in this tranche, we list the order's Id
				//    here.  0 means no open order
				xml.append("<openOrder>" + tra.m_OpenOrder + "</openOrder>");

  			xml.append("<bonus>" + Boolean.toString(tra.m_Bonus) + "</bonus>");
   		 
				xml.append("</tranche>");
			}	// end for each Tranche in the array
		}	// end else if REPTRANCHES
		else if(m_Opcode.equals("REP_account_details")) {
			xml.append("<bettorId>" + m_BettorId + "</bettorId>");
			xml.append("<active>" + Boolean.toString(m_Active) + "</active>");
			xml.append("<bankroll>" + df.format(m_Bankroll) + "</bankroll>");
			xml.append("<btcChipStart>" + df.format(m_BTCChipStart) + "</btcChipStart>");
			// The float is widened to double before formatting, and four places hide the widening
			// noise. For example, 0.1f prints as "0.1000" rather than "0.10000000149".
			xml.append("<trancheSize>" + df.format(m_TrancheSize) + "</trancheSize>");
			xml.append("<firstToss>" + m_FirstToss + "</firstToss>");
			xml.append("<lastToss>" + m_LastToss + "</lastToss>");
			xml.append("<highValue>" + df.format(m_HighValue) + "</highValue>");
			xml.append("<highToss>" + m_HighToss + "</highToss>");
			xml.append("<lowValue>" + df.format(m_LowValue) + "</lowValue>");
			xml.append("<lowToss>" + m_LowToss + "</lowToss>");
			// Profit target and stop loss need only two decimal places
			df.setMinimumFractionDigits(2);
			xml.append("<profitTarget>" + df.format(m_ProfitTarget) + "</profitTarget>");
			xml.append("<stopLoss>" + df.format(m_StopLoss) + "</stopLoss>");
			
			xml.append("<salePolicy>" + escape(m_SalePolicy) + "</salePolicy>");
			xml.append("<purchPolicy>" + escape(m_PurchPolicy) + "</purchPolicy>");

			for(DiscountPolicy dPol : m_Policies) {
				xml.append("<policy id=\"" + dPol.m_PolicyId + "\">");

				xml.append("<type>" + dPol.m_Type + "</type>");
				
				xml.append("<name>" + escape(dPol.m_Name) + "</name>");

				xml.append("<spec>" + escape(dPol.m_Spec) + "</spec>");

  			xml.append("</policy>");
			}	// end for each Policy constructed
		}	// end else if REPACCTDETAILS
		else if(m_Opcode.equals("REP_details_config")) {
			xml.append("<trancheSize>" + df.format(m_TrancheSize) + "</trancheSize>");
			xml.append("<profitTarget>" + df.format(m_ProfitTarget) + "</profitTarget>");
			xml.append("<stopLoss>" + df.format(m_StopLoss) + "</stopLoss>");
			
			xml.append("<salePolicy>" + escape(m_SalePolicy) + "</salePolicy>");
			xml.append("<purchPolicy>" + escape(m_PurchPolicy) + "</purchPolicy>");
		}	// end else if REPDETAILSCONFIG
		else if(m_Opcode.equals("REP_betting_init")) {
			xml.append("<bettorId>" + m_BettorId + "</bettorId>");
			xml.append("<bankroll>" + df.format(m_Bankroll) + "</bankroll>");
		}	// end else if REPBETTINGINIT
		else if(m_Opcode.equals("REP_betting_ended")) {
			// This writes the same single field as the tranche modified branch, matching the
			// shared branch in parseBlock.
			xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
		}	// end else if REPBETTINGEND
		else if(m_Opcode.equals("REP_stats")) {
			xml.append("<bettorCount>" + m_BettorCount + "</bettorCount>");
			xml.append("<nextToss>" + m_NextToss + "</nextToss>");
			xml.append("<tossSeconds>" + m_TossSeconds + "</tossSeconds>");
			xml.append("<tossRate>" + m_TossRate + "</tossRate>");
			xml.append("<IBratio>" + df.format(m_IBRatio) + "</IBratio>");
		}	// end else if REPSTATS
		else if(m_Opcode.equals("REP_tranche_modified")) {
			xml.append("<btcBalance>" + df.format(m_BTCBalance) + "</btcBalance>");
		}	// end else if REPTRANCHEMODIFIED
		else if(m_Opcode.equals("REP_order_book")) {
			for(OpenOrder oOrd : m_OpenOrders) {
				xml.append("<order id=\"" + oOrd.m_OrderId + "\">");

				xml.append("<trancheId>" + oOrd.m_TrancheId + "</trancheId>");
				
				xml.append("<ib>" + df.format(oOrd.m_IB) + "</ib>");

				xml.append("<firstToss>" + oOrd.m_FirstToss + "</firstToss>");

				xml.append("<age>" + oOrd.m_Age + "</age>");

				xml.append("<salePolicy>" + escape(oOrd.m_SalePolicy) + "</salePolicy>");

				xml.append("<purchPolicy>" + escape(oOrd.m_PurchPolicy) + "</purchPolicy>");

  			xml.append("</order>");
			}	// end for each OpenOrder constructed
		}	// end else if REPORDERBOOK
		else Log.error("Unrecognized reply opcode, " + 
        m_Opcode);
        
		// For an unrecognized opcode the error is only logged, and the result holds just the
		// opcode element.
		return(xml.toString());
	}	// end getXML

	// Escapes the markup characters of element text, so that the block stays well-formed
	private static String escape(String text) {
		// The ampersand must be replaced first. Otherwise the "&" that "&lt;" brings in is escaped
		// again, and "a<b" would come out as "a&amp;lt;b" instead of "a&lt;b". A null argument
		// throws NullPointerException. The policy, name and spec fields all start as empty
		// strings, and setSalePolicy and setPurchPolicy never store null.
		return(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
	}	// end escape
}	// end ABCBlock class
