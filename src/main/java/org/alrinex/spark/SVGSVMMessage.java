package org.alrinex.spark;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.spark.util.log.Log;

/**
 * SVGSVMMessage implements a basic msg packet for use in incoming
 * OFS-generated Silent-Market messages
 * 
 * Message formats (opcode specified in parens):
 * Outgoing opcodes:
 *     None
 * Incoming opcodes:
 *     NFY_ticker_event (<new order arrives>) - market event ticker notification, silently processed by SPARK
 *     NFY_sys_broadcast (<SWMC e.g. downtime warning>) - system broadcast, to be displayed
 * 
 *     for broadcast:
 *     <vsc_ofs xmlns="jabber:message:silent-market#vsc-ofs">
 *         <opcode>NFY_sys_broadcast</opcode>
 *         <level>INFO/WARN/CRITICAL text</level> -- priority of the message
 *         <text> -- system generated broadcast
 *     </vsc_ofs>
 * 
 *     for market events:
 *     <vsc_ofs xmlns="jabber:message:silent-market#vsc-ofs">
 *         <opcode>NFY_ticker_event</opcode>
 *         <ticker> -- actual "rolling" ticker info
 *           <seriesId/> -- series identifier
 *           <quantity/> -- quantity of trade
 *           <price/> -- price of trade
 *           <timestamp/> -- time of trade, in millisecs since Unix epoch
 *           <orderIds/> -- string with colon-separated start/fill order IDs
 *         </ticker> --
 *         <signature/> -- digital signature of above data, B64-encoded
 *     </vsc_ofs>
 */
public final class SVGSVMMessage extends Message implements PacketExtension
{
    /** String containing opcode for this message */
    private String m_Opcode;

    /** String containing series ID (address) for this message */
    private String m_SeriesId;

    /** double value of quantity of trade */
    private double m_Quantity;

    /** float value of price of trade */
    private float m_Price;

    /** long value of trade timestamp */
    private long m_Timestamp;

    /** String containing order ID fill start and end, format SSSS:EEEE */
    private String m_OrderIds;

    /** String containing msg level e.g. INFO/WARN/CRITICAL */
    private String m_Level;

    /** String containing real msg text */
    private String m_Text = "";

    /** String containing digital sig (base64) */
    private String m_Signature;

    /**
     * Basic constructor
     */
    public SVGSVMMessage( )
    {
        // fill selected fields with empty strings
        m_Level = "";
        // String fields start empty and m_Text is set at its declaration, so toXML never appends
        // null. The numeric fields stay 0 until they are set.
        m_Signature = "";
        m_OrderIds = "";
        m_SeriesId = "";
        m_Opcode = "";
    }

    /**
     * Method implementing the opcode XML element
     */
    public String getOpcode( )
    {
        return m_Opcode;
    }

    /**
     * Method returning the series ID of a listing (STRING)
     */
    public String getSeriesId( )
    {
        return m_SeriesId;
    }

    /**
     * Method returning the quantity (double)
     */
    public double getQuantity( )
    {
        return m_Quantity;
    }

    /**
     * Method returning the price (float)
     */
    public float getPrice( )
    {
        return m_Price;
    }

    /**
     * Method returning the trade timestamp (long)
     */
    public long getTimestamp( )
    {
        return m_Timestamp;
    }

    /**
     * Method returning the order IDs of first and last fills
     */
    public String getOrderIds( )
    {
        return m_OrderIds;
    }

    /**
     * Method returning the broadcast priority level
     */
    public String getLevel( )
    {
        return m_Level;
    }

    /**
     * Method returning the broadcast text component
     */
    public String getText( )
    {
        return m_Text;
    }

    /**
     * Method implementing the digital signature of the ticker data (string).
     */
    public String getSignature( )
    {
        return m_Signature;
    }

    /**
     * Method implementing the message opcode string
     * This may not be null or blank
     */
    public void setOpcode( String opcode )
    {
        if ( (opcode != null) && !opcode.isEmpty() )
        {
            m_Opcode = new String( opcode );
        }
    }

    /**
     * Method implementing the series identifier setting, in ASCII
     */
    public void setSeriesId( String series )
    {
        if ( (series != null) && !series.isEmpty() )
        {
            m_SeriesId = new String( series );
        }
    }

    /**
     * Method implementing the quantity sold setting
     */
    public void setQuantity( double amt )
    {
        // Zero, negative and NaN values fail the test and are ignored, so the previous value is
        // kept (0.0 if never set). setPrice follows the same rule.
        if ( amt > 0 )
        {
            m_Quantity = amt;
        }
    }

    /**
     * Method implementing the price of the transaction
     */
    public void setPrice( float price )
    {
        if ( price > 0.0f )
        {
            m_Price = price;
        }
    }

    /**
     * Method implementing the timestamp in Linux millisec since the epoch
     */
    public void setTimestamp( long time )
    {
        // A timestamp of zero or below is ignored, and the field keeps its previous value.
        if ( time > 0 )
        {
            m_Timestamp = time;
        }
    }

    /**
     * Method implementing the order IDs setting
     */
    public void setOrderIds( String ids )
    {
        // Kept only if it contains a colon. "1200:1275" is stored, while "1200" or "" is dropped
        // and the previous value stays.
        if ( ids != null && ids.indexOf( ':' ) != -1 )
        {
            m_OrderIds = new String( ids );
        }
    }

    /**
     * Method implementing signature setting
     */
    public void setSignature( String sig )
    {
        if ( (sig != null) && !sig.isEmpty() )
        {
            m_Signature = new String( sig );
        }
    }

    /**
     * Method implementing the broadcast level string
     */
    public void setLevel( String level )
    {
        if ( level != null && !level.isEmpty() )
        {
            m_Level = new String( level );
        }
    }

    /**
     * Method allowing the setting of broadcast text
     */
    public void setText( String text )
    {
        if ( text != null && !text.isEmpty() )
        {
            m_Text = new String( text );
        }
    }

    @Override
    public String getElementName( )
    {
        // toXML builds the root element from this name, and it is the same name the provider's
        // loops stop at.
        return "vsc_ofs";
    }

    @Override
    public String getNamespace( )
    {
        // This message namespace differs from the "jabber:iq:" namespace that SVGSVMIQ writes.
        return "jabber:message:silent-market#vsc-ofs";
    }

    @Override
    public String toXML( )
    {
        // Build blank string; expect largish-sized packet, not more than 2K long
        StringBuilder xml = new StringBuilder( 2048 );

        // Proper element/namespace, please
        xml.append("<" + getElementName() + " xmlns=\"" + getNamespace() + "\">");

        // Regardless of opcode, provide opcode
        xml.append("<opcode>" + m_Opcode + "</opcode>");

        // Process differently for different opcodes
        if ( m_Opcode.equalsIgnoreCase( "NFY_ticker_event" ) )
        {
            // This is the ticker event opcode, so need to fill out special sub-block
            xml.append("<ticker>");
            // seriesId and orderIds are appended without escaping, while level and text in the
            // broadcast branch are escaped.
            xml.append("<seriesId>" + m_SeriesId + "</seriesId>");

            // Quantity needs to be presented in a locale-independent way; not strictly
            // necessary for a received packet because the parseDouble function can handle
            // typoed locales, but helps when logging and/or development
            DecimalFormat df = (DecimalFormat) NumberFormat.getInstance( Locale.US );
            // Locale.US, exactly four fraction digits and a grouping size of 0 give output such as
            // 1234567.5 -> "1234567.5000" and 0.1 -> "0.1000", with no thousands separators.
            df.setMaximumFractionDigits( 4 );
            df.setMinimumFractionDigits( 4 );
            df.setGroupingSize( 0 );
            xml.append("<quantity>" + df.format( m_Quantity ) + "</quantity>");
            // The float price is widened to double before formatting. 19.99f widens to
            // 19.98999977..., and rounding to four digits still prints "19.9900".
            xml.append("<price>" + df.format( m_Price ) + "</price>");
            // The timestamp is written as a plain long in milliseconds, with no formatting.
            xml.append("<timestamp>" + m_Timestamp + "</timestamp>");
            xml.append("<orderIds>" + m_OrderIds + "</orderIds>");

            // done, complete ticker block
            xml.append("</ticker>");
            // The signature is a sibling of ticker, not a child, which matches where
            // parseExtension looks for it.
            xml.append( "<signature>" + m_Signature + "</signature>" );
        }
        else if ( m_Opcode.equalsIgnoreCase( "NFY_sys_broadcast" ) )
        {
            // This is the system broadcast opcode, so need to fill out broadcast info
            xml.append("<level>" + StringUtils.escapeForXML( m_Level ) + "</level>");
            xml.append( "<text>" + StringUtils.escapeForXML( m_Text ) + "</text>" );
        }
        else
        {
            // invalid opcode, log error
            Log.error( "Improper Message opcode " + m_Opcode );
        }

        // complete OFS message
        xml.append("</" + getElementName() + ">");

        // With an unrecognised opcode the element holds only the opcode. The error is logged and
        // nothing is thrown.
        return( xml.toString() );
    }
}
