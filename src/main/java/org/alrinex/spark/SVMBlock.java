package org.alrinex.spark;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.dom4j.Element;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;

/**
 * SVMBlock implements a collection of methods for sign-on and payments
 * using BlockChain-like signatures.
 * 
 * <svmBlock> (used in all replies if no error specified) 
 *     <opcode/>
 *     <errcode/> (REP/OFS error only) -- error code
 *     <errmsg/> (REP/OFS error only) -- error mesage
 *     <challenge/> (REP_login_phase1/REP_create_acct1) -- base64-encoded challenge data
 *     <pluginClass/> (REP_login_phase1/REP_create_acct1) -- plugin class assigned to the session
 *     <sessionId/> (REP_logged_in/REP_acct_created) -- session identifier
 *     <transId/> (REP_wallet_xfer/REP_xfer_confirmed) -- a unique identifier for a transfer
 *     <walletId/> (REP_wallet_xfer) -- a unique identifier for the payer
 *     <newBal/> (REP_xfer_confirmed) -- new account balance
 *     <signature/> -- base64-encoded signature of above plaintext portion of message (minus signature block) 
 * </svmBlock>
 */
public class SVMBlock
{
    /** boolean value indicating whether this is a error message packet (standard reply) */
    protected boolean m_IsError;

    /** String containing opcode for this message (mandatory) */
    protected String m_Opcode;

    /** int containing error code returned in reply (if present) */
    protected int m_ErrCode;

    /** String containing errmsg returned in reply (if present) */
    protected String m_ErrMsg;

    /** String containing the digital signature (B64) */
    protected String m_Signature;

    /** String containing challenge string (B64) (optional) */
    protected String m_Challenge;

    /** String containing plugin class string assigned to this session (optional) */
    protected String m_PluginClass;

    /** String containing session ID assigned to this session (optional) */
    protected String m_SessionId;

    /** String containing series ID for the user's wallet (optional) */
    protected String m_SeriesId;

    /** int containing transaction ID returned from crypto server (optional) */
    protected int m_TransId;

    /** String containing wallet ID for crypto server (optional) */
    protected String m_WalletId;

    /** double containing new user balance, returned from crypto server (optional) */
    protected double m_NewBal;

    /**
     * Constructor
     * 
     * @param isErr boolean indicating whether this message should be an error
     */
    public SVMBlock( boolean isErr )
    {
        // Construct blank fields
        m_IsError = isErr;
        // All strings start empty so getXML and sigVerify can use isEmpty and equals without null
        // checks. The numeric fields start at 0.
        m_SessionId = "";
        m_Challenge = "";
        m_Signature = "";
        m_ErrMsg = "";
        m_Opcode = "";
        m_PluginClass = "";
        m_WalletId = "";
        m_SeriesId = "";
    }

    /**
     * Constructor
     * Creates a SVMBlock object assuming it's not an error message
     */
    public SVMBlock( )
    {
        this( false );
    }

    /**
     * Method implementing the message OPCODE, in ASCII
     */
    public String getOpcode( )
    {
        return m_Opcode;
    }

    /**
     * Method implementing the error code, integer
     * If this isn't an error, returns 0
     */
    public int getErrCode( )
    {
        // The code reads 0 unless the error flag is set. setErrCode with a positive code sets that
        // flag.
        if ( m_IsError )
        {
            return m_ErrCode;
        }
        
        return 0;
    }

    /**
     * Method implementing the error code message, in ASCII
     * If this isn't an error, returns empty string
     */
    public String getErrMsg( )
    {
        // The message reads "" unless the error flag is set, even when m_ErrMsg holds text.
        if ( m_IsError )
        {
            return m_ErrMsg;
        }
        
        return "";
    }

    /** Returns error flag */
    public boolean isError( )
    {
        return m_IsError;
    }

    /**
     * Method returning the signature of the message (called AFTER successful parsing)
     */
    public String getSignature( )
    {
        return m_Signature;
    }

    /**
     * Method returning the assigned challenge/nonce (called AFTER successful parsing)
     */
    public String getChallenge( )
    {
        return m_Challenge;
    }

    /**
     * Method returning the assigned plugin plain class name (called AFTER successful parsing)
     */
    public String getPluginClass( )
    {
        return m_PluginClass;
    }

    /**
     * Method returning the assigned session ID (called AFTER successful parsing)
     */
    public String getSessionId( )
    {
        return m_SessionId;
    }

    /**
     * Method returning the user's wallet series ID (called AFTER successful parsing)
     */
    public String getSeriesId( )
    {
        return m_SeriesId;
    }

    /**
     * Method returning the ransaction ID returned for a payment
     */
    public int getTransId( )
    {
        return m_TransId;
    }

    /**
     * Method returning the wallet identifier
     */
    public String getWalletId( )
    {
        return m_WalletId;
    }

    /**
     * Method returning the new account balance returned for a payment
     */
    public double getNewBal( )
    {
        return m_NewBal;
    }

    /**
     * Method implementing the message opcode string
     * This may not be null and must be a reply opcode
     */
    public void setOpcode( String op )
    {
        // Only reply opcodes are accepted, and request opcodes on error blocks
        if ( (op != null) && (op.startsWith( "REP_" ) || (m_IsError && op.startsWith( "REQ_" ))) )
        {
            // Any "REP_" prefix is accepted, and "REQ_" only once m_IsError is true. The test is
            // case-sensitive, so "rep_logged_in" is rejected and m_Opcode keeps its previous
            // value.
            m_Opcode = new String( op );
        }
        else
        {
            // unsupported opcode
            Log.error( "Improper outgoing opcode, " + op );
        }
    }

    /**
     * Method implementing the setting of the message error code
     */
    public void setErrCode( int code )
    {
        // Negative and zero codes ain't good
        if ( code > 0 )
        {
            // Only a positive code is stored and sets the flag. Zero or a negative code leaves the
            // flag unchanged.
            m_ErrCode = code;

            // our days as a non-error are over
            m_IsError = true;
        }
    }

    /**
     * Method implementing the setting of the message error text
     * Note that this may be empty
     */
    public void setErrMsg( String text )
    {
        if ( (text != null) && !text.isEmpty() )
        {
            // Empty text is neither stored nor sets the flag.
            m_ErrMsg = new String( text );

            // a message text marks this as an error
            m_IsError = true;
        }
    }

    /**
     * Method implementing the setting of the digital signature (B64)
     */
    public void setSignature( String sig )
    {
        if ( (sig != null) && !sig.isEmpty() )
        {
            m_Signature = new String( sig );
        }
    }

    /**
     * Method implementing the setting of challenge string (B64)
     */
    public void setChallenge( String chal )
    {
        if ( (chal != null) && !chal.isEmpty() )
        {
            m_Challenge = new String( chal );
        }
    }

    /**
     * Method implementing the setting of the assigned plugin string
     */
    public void setPluginClass( String plugin )
    {
        if ( (plugin != null) && !plugin.isEmpty() )
        {
            m_PluginClass = new String( plugin );
        }
    }

    /**
     * Method implementing the setting of the assigned session id
     */
    public void setSessionId( String sId )
    {
        if ( (sId != null) && !sId.isEmpty() )
        {
            m_SessionId = new String( sId );
        }
    }

    /**
     * Method implementing the setting of the user's series ID
     */
    public void setSeriesId( String sId )
    {
        if ( (sId != null) && !sId.isEmpty() )
        {
            m_SeriesId = new String( sId );
        }
    }

    /**
     * Method implementing the setting of the ransaction ID returned for a wallet payment
     */
    public void setTransId( int tId )
    {
        // 0 or negative is invalid
        if ( tId > 0 )
        {
            // A transId of 0 or below is ignored, and the field stays 0.
            m_TransId = tId;
        }
    }

    /**
     * Method implementing the setting of wallet ID
     */
    public void setWalletId( String wId )
    {
        // not really length-checking, checking for "-" at least
        if ( (wId != null) && (wId.indexOf( '-' ) != -1) )
        {
            // A walletId without a '-' is dropped, yet parseBlock still returns true for that
            // reply.
            m_WalletId = new String( wId );
        }
    }

    /**
     * Method implementing the setting of new account balance
     */
    public void setNewBal( double bal )
    {
        if ( bal >= 0.0 )
        {
            // A balance of zero is accepted. A negative one is ignored.
            m_NewBal = bal;
        }
    }

    /**
     * Method implementing the parsing of the incoming SVM block,
     * including the leading <svmBlock> and trailing </svmBlock>.
     * 
     * This method may be overridden by subclasses for opcode processing, however this method must
     * be called as the super/top level to provide backbone separation.
     * 
     * @param svmBlock String containing text-encoded SVM data block
     * 
     * @return true if the block was parsed successfully, false otherwise
     */
    public boolean parseBlock( String svmBlock )
    {
        // Verify non-null and proper start tag
        if ( (svmBlock != null) && svmBlock.startsWith( "<svmBlock>" ) )
        {
            // Build DOM element for in-text processing
            Element svmElt = EncodingUtils.buildElement( svmBlock );
            // buildElement returning null counts as a parse failure.
            if ( svmElt != null )
            {
                // First element: opcode
                Element opElt = svmElt.element( "opcode" );
                if ( opElt != null )
                {
                    // Set the opcode
                    String opcode = opElt.getTextTrim();
                    // This first call uses the error flag as constructed, so on a non-error block
                    // a "REQ_" opcode is rejected here.
                    setOpcode( opcode );

                    // Errorchk -- oy, might we have an error??
                    Element eCodeElt = svmElt.element( "errcode" );
                    // A block constructed as an error needs both errcode and errmsg. On a
                    // non-error block, a positive errcode sets the flag, and errmsg then becomes
                    // required. For example, <errcode>5</errcode> with no errmsg returns false.
                    if ( eCodeElt != null )
                    {
                        // we have an error, save; an error block may carry the request opcode
                        setErrCode( Integer.parseInt( eCodeElt.getTextTrim() ) );
                        // This call repeats on purpose. setErrCode may have just set the error
                        // flag, and then a "REQ_" opcode rejected above is accepted. It must stay
                        // after setErrCode.
                        setOpcode( opcode );
                    }
                    else if ( m_IsError )
                    {
                        // mayday, mayday -- we announced an error but none found
                        Log.error( "Missing errcode for error " + opcode );
                        return( false );
                    }

                    Element eMsgElt = svmElt.element( "errmsg" );
                    // A present but empty errmsg passes this check, but setErrMsg ignores it.
                    if ( eMsgElt != null )
                    {
                        // we have an error, save
                        setErrMsg( eMsgElt.getTextTrim() );
                    }
                    else if ( m_IsError )
                    {
                        // mayday, mayday -- we announced an error but none found
                        Log.error( "Missing errmsg for error " + opcode );
                        return( false );
                    }

                    // If we have an error, we don't need to check anything else
                    if ( m_IsError )
                    {
                        // Error blocks return true here without any signature or opcode-specific
                        // fields.
                        return( true );
                    }

                    // Parse OK, identified opcode, parse opcode
                    if ( opcode.equalsIgnoreCase( "REP_create_acct1" ) ||
                            opcode.equalsIgnoreCase( "REP_login_phase1" ) )
                    {
                        // Grab challenge and pluginclass
                        Element chalElt = svmElt.element( "challenge" );
                        // Branches test the raw local opcode ignoring case, not m_Opcode. An
                        // element that is present but empty still passes, because the setter
                        // ignores empty text and the field stays empty.
                        if ( chalElt != null )
                        {
                            // Save challenge
                            setChallenge( chalElt.getTextTrim() );
                        }
                        else
                        {
                            // ack, no challenge
                            Log.error( "Missing challenge for " + opcode );
                            return( false );
                        }

                        Element plugElt = svmElt.element( "pluginClass" );
                        if ( plugElt != null )
                        {
                            // Save plugin class
                            setPluginClass( plugElt.getTextTrim() );
                        }
                        else
                        {
                            // double ack, no pluginClass
                            Log.error( "Missing pluginClass for " + opcode );
                            return( false );
                        }
                    }
                    else if ( opcode.equalsIgnoreCase( "REP_acct_created" ) ||
                            opcode.equalsIgnoreCase( "REP_logged_in" ) )
                    {
                        // Grab session ID and signature
                        Element sessElt = svmElt.element( "sessionId" );
                        if ( sessElt != null )
                        {
                            // Save session ID
                            setSessionId( sessElt.getTextTrim() );
                        }
                        else
                        {
                            // ack, no sessionId
                            Log.error( "Missing sessionId for " + opcode );
                            return( false );
                        }

                        // Only these replies and the two transfer replies require a signature.
                        // Phase-1 replies carry none, so sigVerify on them returns false.
                        Element sigElt = svmElt.element( "signature" );
                        if ( sigElt != null )
                        {
                            // Save signature
                            setSignature( sigElt.getTextTrim() );
                        }
                        else
                        {
                            // fudge nuttin, nix signature.
                            Log.error( "Missing signature for " + opcode );
                            return( false );
                        }
                    }
                    else if ( opcode.equalsIgnoreCase( "REP_logged_out" ) )
                    {
                        // Nothing further to parse for a logout reply
                    }
                    else if ( opcode.equalsIgnoreCase( "REP_wallet_xfer" ) )
                    {
                        // Get the transaction ID, save
                        Element tIdElt = svmElt.element( "transId" );
                        if ( tIdElt != null )
                        {
                            // Non-numeric transId, errcode or newBal text makes parseInt or
                            // parseDouble throw out of parseBlock instead of returning false.
                            setTransId( Integer.parseInt( tIdElt.getTextTrim() ) );
                        }
                        else
                        {
                            // ack, ack, no transId
                            Log.error( "Missing transId for " + opcode );
                            return( false );
                        }

                        // Get the wallet ID, save
                        Element wIdElt = svmElt.element( "walletId" );
                        if ( wIdElt != null )
                        {
                            setWalletId( wIdElt.getTextTrim() );
                        }
                        else
                        {
                            // no walletId, invalid
                            Log.error( "Missing walletId for " + opcode );
                            return( false );
                        }

                        // get signature, save
                        Element sigElt = svmElt.element( "signature" );
                        if ( sigElt != null )
                        {
                            setSignature( sigElt.getTextTrim() );
                        }
                        else
                        {
                            // no signature, invalid
                            Log.error( "Missing signature for " + opcode );
                            return( false );
                        }
                    }
                    else if ( opcode.equalsIgnoreCase( "REP_xfer_confirmed" ) )
                    {
                        // Get transId, newBal and store
                        Element tIdElt = svmElt.element( "transId" );
                        if ( tIdElt != null )
                        {
                            setTransId( Integer.parseInt( tIdElt.getTextTrim() ) );
                        }
                        else
                        {
                            // no transId, invalid
                            Log.error( "Missing transId for " + opcode );
                            return( false );
                        }

                        Element balElt = svmElt.element( "newBal" );
                        if ( balElt != null )
                        {
                            setNewBal( Double.parseDouble( balElt.getTextTrim() ) );
                        }
                        else
                        {
                            // no newBal, invalid
                            Log.error( "Missing newBal for " + opcode );
                            return( false );
                        }

                        // get signature, save
                        Element sigElt = svmElt.element( "signature" );
                        if ( sigElt != null )
                        {
                            setSignature( sigElt.getTextTrim() );
                        }
                        else
                        {
                            // no signature, invalid
                            Log.error( "Missing signature for " + opcode );
                            return( false );
                        }
                    }
                    else
                    {
                        // An unknown reply opcode fails the parse.
                        Log.error( "Unrecognized reply opcode, " + opcode );
                        return( false );
                    }
                }
                else
                {
                    // Missing opcode error
                    Log.error( "Missing svmBlock opcode" );
                    return( false );
                }
            }
            else
            {
                // parse failure, error
                Log.error( "<svmBlock/> parse failure" );
                return( false );
            }

            // return success, we're OK
            return( true );
        }
        else
        {
            // unsupported passed crap
            Log.error( "Missing or improper SVM block, cannot parse" );
            // The input must begin exactly with "<svmBlock>". A leading XML declaration,
            // whitespace or an attribute on the root fails the check.
            return( false );
        }
    }

    /**
     * Method implementing the general inner XML text for the given message packet.
     * This may be used to validate the signature, so a signature element must never
     * be added.
     * 
     * Methods may be overridden by subclasses for opcode processing, however this method
     * should be called as the super/top level to provide backbone data serialization.
     * 
     * @return String containing fully-baked outgoing block XML
     */
    public String getXML( )
    {
        // Build blank string, expect no more than 2K long packet
        StringBuilder xml = new StringBuilder( 2048 );

        // There is no svmBlock wrapper and no signature element. sigVerify signs over exactly this
        // text, so verification succeeds only if these bytes equal the signed ones, including
        // element order and number format.
        xml.append("<opcode>" + m_Opcode + "</opcode>");

        // If this is an error report, differ other stuff for now
        if ( m_IsError )
        {
            // The error form is opcode, errcode and errmsg only. errmsg is not escaped.
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            xml.append("<errmsg>" + m_ErrMsg + "</errmsg>");

            return( xml.toString() );
        }

        // Balance needs to be presented in a locale-independent way; not strictly
        // necessary for a received packet because the parseDouble function can handle
        // typoed locales, but helps when logging and/or development
        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance( Locale.US );
        // Four fixed fraction digits with no grouping. A newBal of 1500 gives "1500.0000" and
        // 12.34567 gives "12.3457".
        df.setMaximumFractionDigits( 4 );
        df.setMinimumFractionDigits( 4 );
        df.setGroupingSize( 0 );

        // Process differently for different opcodes
        if ( m_Opcode.equals( "REP_create_acct1" ) || m_Opcode.equals( "REP_login_phase1" ) )
        {
            // Check and send challenge or error
            if ( m_Challenge.isEmpty() )
            {
                // big problem
                Log.error( "Missing challenge for " + m_Opcode );
            }

            // The element is written even when empty, as "<challenge></challenge>". An empty value
            // is only logged.
            xml.append("<challenge>" + m_Challenge + "</challenge>");

            // Check and send pluginClass or error
            if ( m_PluginClass.isEmpty() )
            {
                // big problem
                Log.error( "Missing pluginClass for " + m_Opcode );
            }

            xml.append("<pluginClass>" + m_PluginClass + "</pluginClass>");
        }
        else if ( m_Opcode.equals( "REP_acct_created" ) || m_Opcode.equals( "REP_logged_in" ) )
        {
            // Check and send session ID or error
            if ( m_SessionId.isEmpty() )
            {
                // big problem
                Log.error( "Missing sessionId for " + m_Opcode );
            }

            // The session replies serialize sessionId only. The signature that parseBlock requires
            // is never part of this text.
            xml.append("<sessionId>" + m_SessionId + "</sessionId>");
        }
        else if ( m_Opcode.equals( "REP_logged_out" ) )
        {
            // Nothing to do, only the opcode is serialized
        }
        else if ( m_Opcode.equals( "REP_wallet_xfer" ) )
        {
            // transId reads 0 if it was never set.
            xml.append("<transId>" + m_TransId + "</transId>");
            xml.append("<walletId>" + m_WalletId + "</walletId>");
        }
        else if ( m_Opcode.equals( "REP_xfer_confirmed" ) )
        {
            xml.append("<transId>" + m_TransId + "</transId>");
            xml.append("<newBal>" + df.format( m_NewBal ) + "</newBal>");
        }
        else
        {
            // invalid opcode, log error
            Log.error( "Unrecognized reply opcode, " + m_Opcode );
        }

        return( xml.toString() );
    }

    /**
     * Method implementing signature verification of the object content.  Call this from
     * IQ processing routine to check valid signature.  A public key structure must
     * be supplied.
     */
    public boolean sigVerify( PublicKey pubKey )
    {
        // get the XML portion of the message that was signed
        String blockXML = getXML();
        // getXML always includes the opcode element and is never empty, so in practice this check
        // depends on the signature being present.
        if ( !blockXML.isEmpty() && !m_Signature.isEmpty() )
        {
            // Check for good pubKey
            if ( pubKey == null )
            {
                // big problem
                Log.error( "No key passed for sig check" );
                return( false );
            }

            Signature vSig = null;

            // Verify with the supplied public key
            try
            {
                // Set up key for verification
                vSig = Signature.getInstance( "SHA1withRSA" );
                // SHA1withRSA needs an RSA public key. Any other key type raises
                // InvalidKeyException, and the method returns false.
                vSig.initVerify( pubKey );

                // Set up with content data block
                vSig.update( blockXML.getBytes() );

                // Perform actual comparison between pasted signature and what
                // we got here from creator.
                return vSig.verify( Base64.decode( m_Signature ) );
            }
            catch ( NoSuchAlgorithmException nsae )
            {
                // no algorithm
                Log.error( "No such sig algorithm", nsae );
            }
            catch ( InvalidKeyException ike )
            {
                // invalid key
                Log.error( "Invalid pubkey for signature validation", ike );
            }
            catch ( SignatureException se )
            {
                // A malformed signature raises SignatureException. Every failure here returns
                // false rather than throwing.
                Log.error( "Unable to validate client signature", se );
            }

            return( false );
        }
        else
        {
            // big problem
            Log.error( "Missing block data or signature for sig check" );
            return( false );
        }
    }
}

// EOF
