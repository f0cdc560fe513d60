package org.alrinex.spark;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * SVGSVMIQ implements a basic IQ packet for use in composing,
 * sending, and receiving OFS-related VSC messages
 * 
 * Message formats (opcode specified in parens):
 * Outgoing opcodes:
 *     REQ_svm_message (SP > SG), which corresponds directly to an SVM message
 * Incoming opcodes:
 *     REP_svm_message (SP < OFS), which corresponds directly to an SVM message
 * 
 *          <vsc_ofs xmlns="jabber:iq:silent-market#vsc-ofs">
 *              <opcode> -- message opcode for all packets (duh)
 *              <sv_market> (REQ_svm_message), -- designates AlriNex market
 *              <msg_blob> (REQ_svm_message,... -- potentially large B64-encoded encrypted binary blob
 *              <errcode> (error REP_svm_message), -- any errors returned in processing
 *              <errmsg> (error REP_svm_message) -- error message test returned from processing
 *          </vsc_ofs>
 */
public final class SVGSVMIQ extends IQ
{
    /** String containing opcode for this message */
    private String m_Opcode;

    /** int containing error code returned in reply */
    private int m_ErrCode;

    /** String containing errmsg returned in reply */
    private String m_ErrMsg;

    /** String containing the SVM ID, e.g., "GSV" */
    private String m_SVMId;

    /** Binary blob, B64-encoded for message */
    private String m_MsgBlob;

    /** Binary blob, B64-encoded for reply */
    private String m_RepBlob = "";

    /**
     * Constructor
     */
    public SVGSVMIQ( )
    {
        // Construct blank fields
        m_MsgBlob = "";
        // Every string field starts empty rather than null, so getChildElementXML can call
        // equalsIgnoreCase on m_Opcode and append fields without null checks. m_ErrCode stays 0
        // until it is set.
        m_SVMId = "";
        m_ErrMsg = "";
        m_Opcode = "";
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
     */
    public int getErrCode( )
    {
        return m_ErrCode;
    }

    /**
     * Method implementing the error code message, in ASCII
     */
    public String getErrMsg( )
    {
        return m_ErrMsg;
    }

    /**
     * Method implementing the AlriNex market ID, in ASCII
     */
    public String getSVMId( )
    {
        return m_SVMId;
    }

    /**
     * Method implementing the B64-encoded message binary blob
     */
    public String getMsgBlob( )
    {
        return m_MsgBlob;
    }

    /**
     * Method implementing the B64-encoded reply binary blob
     */
    public String getRepBlob( )
    {
        // m_RepBlob is filled only through setRepBlob, and getChildElementXML never writes it out.
        return m_RepBlob;
    }

    /**
     * Method implementing the setting of the message opcode
     */
    public void setOpcode( String opcode )
    {
        // A null or empty argument is ignored and the earlier value is kept. A field set once
        // can't be cleared back to empty through this setter.
        if ( (opcode != null) && !opcode.isEmpty() )
        {
            m_Opcode = new String( opcode );
        }
    }

    /**
     * Method implementing the setting of the message error code
     */
    public void setErrCode( int ecode )
    {
        m_ErrCode = ecode;
    }

    /**
     * Method implementing the setting of the message error text
     * Note that this may be empty
     */
    public void setErrMsg( String emsg )
    {
        // Unlike the other setters, an empty message is accepted here. Only null is ignored.
        if ( emsg != null )
        {
            m_ErrMsg = new String( emsg );
        }
    }

    /**
     * Method implementing the setting of the SVM Silent-Market ID
     */
    public void setSVMId( String svmId )
    {
        if ( (svmId != null) && !svmId.isEmpty() )
        {
            m_SVMId = new String( svmId );
        }
    }

    /**
     * Method implementing the setting of the message blob field
     */
    public void setMsgBlob( String cBlock )
    {
        if ( (cBlock != null) && !cBlock.isEmpty() )
        {
            m_MsgBlob = new String( cBlock );
        }
    }

    /**
     * Method implementing the setting of the rep blob field
     * Note: SPARK shouldn't be using this, ever but for consistency
     */
    public void setRepBlob( String sBlock )
    {
        if ( (sBlock != null) && !sBlock.isEmpty() )
        {
            m_RepBlob = new String( sBlock );
        }
    }

    /**
     * Method implementing the inner XML text (including open/close XML packet) for
     * the message packet.
     * 
     * 
     * @return String containing fully-baked message packet XML
     */
    public String getChildElementXML( )
    {
        // Build blank string, room for a large message blob
        StringBuilder xml = new StringBuilder( 10240 );

        xml.append("<vsc_ofs xmlns=\"jabber:iq:silent-market#vsc-ofs\">");

        // The opcode is written before the type check, so both the error form and the normal form
        // carry it.
        xml.append("<opcode>" + m_Opcode + "</opcode>");

        // If this is an IQ ERROR report, differ other stuff for now
        if ( getType() == IQ.Type.ERROR )
        {
            // With type ERROR, only errcode and errmsg follow the opcode. sv_market and msg_blob
            // are left out even when they are set.
            xml.append("<errcode>" + m_ErrCode + "</errcode>");
            // Only errmsg goes through escapeForXML. The other values are appended as they are, so
            // they are expected to hold no markup characters.
            xml.append("<errmsg>" + StringUtils.escapeForXML( m_ErrMsg ) + "</errmsg>");

            xml.append( "</vsc_ofs>" );
            return( xml.toString() ) ;
        }

        // Process differently for different opcodes
        if ( m_Opcode.equalsIgnoreCase( "REQ_svm_message" ) )
        {
            // Only REQ_svm_message, matched without regard to case, carries the market and the
            // blob. Any other opcode produces an element holding just the opcode, plus a log
            // entry.
            xml.append("<sv_market>" + m_SVMId + "</sv_market>");
            xml.append("<msg_blob>" + m_MsgBlob + "</msg_blob>");
        }
        else
        {
            // unsupported opcode
            Log.error( "Unsupported outgoing OFS opcode, " + m_Opcode );
        }

        // The closing tag is appended on every path, including an unsupported opcode, so the
        // element is always closed.
        xml.append("</vsc_ofs>");

        return( xml.toString() );
    }
}
