package org.alrinex.spark;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParser;

/**
 * SVGSVMMessageProvider implements a basic parser for arriving message-type
 * packets
 */
public final class SVGSVMMessageProvider implements IQProvider, PacketExtensionProvider
{
    /** <vsc_ofs> end tag */
    private static final String M_EndTag = "vsc_ofs";

    /**
     * Implementation of the basic XML parsing for IQ packets
     */
    public IQ parseIQ( XmlPullParser parser ) throws Exception
    {
        // Attempt to parse the IQ packet
        SVGSVMIQ ofsMsg = new SVGSVMIQ();
        // The parser is still on the root start tag here, so getName and getNamespace return the
        // root element. This must happen before the first next().
        ofsMsg.addExtension( new DefaultPacketExtension( parser.getName(), parser.getNamespace() ) );

        // Default type is RESULT; override if necessary later
        ofsMsg.setType( IQ.Type.RESULT );

        // Spin through the XML block, churning out the elements
        int eventType = parser.next();

        // next() reports whitespace as a TEXT event, so opcode must follow the root tag with
        // nothing in between. Otherwise this falls through to "missing opcode".
        if ( eventType == XmlPullParser.START_TAG )
        {
            String opcode = "";

            // Grab the opcode and then process
            if ( parser.getName().equals( "opcode" ) )
            {
                // nextText leaves the parser on the opcode end tag, so the loop below begins after
                // it.
                opcode = parser.nextText().trim();
                ofsMsg.setOpcode( opcode );

                // Only REP_svm_message is accepted, ignoring case. Any other opcode is logged and
                // thrown to the caller.
                if ( opcode.equalsIgnoreCase( "REP_svm_message" ) )
                {
                    boolean done = false;

                    // Events are consumed until the closing vsc_ofs tag. Start tags other than the
                    // three handled here are passed over.
                    while ( !done )
                    {
                        eventType = parser.next();

                        if ( eventType == XmlPullParser.START_TAG  )
                        {
                            if ( parser.getName().equals( "errcode" ) )
                            {
                                // A non-numeric errcode makes parseInt throw NumberFormatException
                                // out of parseIQ. An errcode of 0 still switches the type to
                                // ERROR.
                                ofsMsg.setErrCode( Integer.parseInt( parser.nextText().trim() ) );

                                // this is an error message, mark accordingly
                                ofsMsg.setType( IQ.Type.ERROR );
                            }
                            else if ( parser.getName().equals( "errmsg" ) )
                            {
                                // errmsg is not trimmed, and even an empty errmsg marks the packet
                                // as ERROR.
                                ofsMsg.setErrMsg( parser.nextText() );

                                // this is an error message, mark accordingly
                                ofsMsg.setType( IQ.Type.ERROR );
                            }
                            else if ( parser.getName().equals( "rep_blob" ) )
                            {
                                // An empty rep_blob is ignored by setRepBlob, which leaves
                                // getRepBlob returning "".
                                ofsMsg.setRepBlob( parser.nextText() );
                            }
                        }
                        else if ( eventType == XmlPullParser.END_TAG )
                        {
                            // Only the root close tag ends the loop. The close tags of children
                            // read by nextText are already consumed and never reach here.
                            if ( parser.getName().equals( M_EndTag ) )
                            {
                                done = true;
                            }
                        }
                    }
                }
                else
                {
                    // unknown OFS opcode
                    Log.error( "Unsupported opcode " + opcode );
                    throw new Exception( "Unsupported vsc_ofs opcode "  + opcode );
                }
            }
            else
            {
                // Cannot find opcode, log an error
                Log.error( "Missing opcode" );
                throw new Exception( "missing vsc_ofs opcode" );
            }
        }
        else
        {
            // Cannot find opcode, log an error
            Log.error( "Missing opcode" );
            // All three failure paths log first and then throw, so the caller gets no partially
            // built packet.
            throw new Exception( "missing vsc_ofs opcode" );
        }

        return( ofsMsg );
    }

    /**
     * Implementation of the basic XML parsing for Message packets
     */
    public PacketExtension parseExtension( XmlPullParser parser ) throws Exception
    {
        // Attempt to parse the MESSAGE packet
        SVGSVMMessage ofsMsg = new SVGSVMMessage();
        // The same root bookkeeping as in parseIQ. It must also run before next() moves off the
        // root tag.
        ofsMsg.addExtension( new DefaultPacketExtension( parser.getName(), parser.getNamespace() ) );

        // If the opcode isn't found we log an error, however if found, adjust accordingly
        int eventType = parser.next();

        if ( eventType == XmlPullParser.START_TAG )
        {
            String opcode = "";

            // Grab the opcode
            if ( parser.getName().equals( "opcode" ) )
            {
                opcode = parser.nextText().trim();
                ofsMsg.setOpcode( opcode );

                // Two opcodes are accepted, ignoring case. The same whitespace rule before opcode
                // applies as in parseIQ.
                if ( opcode.equalsIgnoreCase( "NFY_ticker_event" ) )
                {
                    // the opcode is valid, and it's a ticker event, so we aim to grab all the info
                    boolean done = false;

                    while ( !done )
                    {
                        eventType = parser.next();

                        if ( eventType == XmlPullParser.START_TAG  )
                        {
                            // parseTickerEvent returns with the parser on the ticker end tag, so
                            // this loop resumes at the next sibling, such as signature.
                            if ( parser.getName().equals( "ticker" ) )
                            {
                                // Fill details; throws exceptions if there are issues
                                parseTickerEvent( parser, ofsMsg );
                            }
                            else if ( parser.getName().equals( "signature" ) )
                            {
                                // The signature is trimmed, so line breaks around the B64 text do
                                // not end up in the stored value.
                                ofsMsg.setSignature( parser.nextText().trim() );
                            }
                        }
                        else if ( eventType == XmlPullParser.END_TAG )
                        {
                            if ( parser.getName().equals( M_EndTag ) )
                            {
                                done = true;
                            }
                        }
                    }
                }
                else if ( opcode.equalsIgnoreCase( "NFY_sys_broadcast" ) )
                {
                    // broadcast message, aim at fetching details
                    boolean done = false;

                    while ( !done )
                    {
                        eventType = parser.next();

                        if ( eventType == XmlPullParser.START_TAG  )
                        {
                            if ( parser.getName().equals( "level" ) )
                            {
                                // level and text are kept untrimmed, as received. An empty text
                                // leaves getText returning "".
                                ofsMsg.setLevel( parser.nextText() );
                            }
                            else if ( parser.getName().equals( "text" ) )
                            {
                                ofsMsg.setText( parser.nextText() );
                            }
                        }
                        else if ( eventType == XmlPullParser.END_TAG )
                        {
                            if ( parser.getName().equals( M_EndTag ) )
                            {
                                done = true;
                            }
                        }
                    }
                }
                else
                {
                    // unknown OFS opcode
                    Log.error( "Unsupported opcode " + opcode );
                    // Unknown opcodes throw, so SVGSVMMessage.toXML only ever meets an unknown
                    // opcode on packets built locally.
                    throw new Exception( "Unsupported vsc_ofs opcode "  + opcode );
                }
            }
            else
            {
                // Cannot find opcode, log an error
                Log.error( "Missing opcode" );
                throw new Exception( "missing vsc_ofs opcode" );
            }
        }
        else
        {
            // Cannot find opcode, log an error
            Log.error( "Missing opcode" );
            throw new Exception( "missing vsc_ofs opcode" );
        }

        return( ofsMsg );
    }

    /**
     * Method implementing parsing of ticker event data block within an
     * incoming packet.  Called into with START_TAG pointing at <ticker> block.
     * 
     * @param parser XmlPullParser in use for parsing data block
     * @param ofsMsg SVGSVMMessage packet in which parsed data should be placed
     * 
     * @throws Exception if any parsing problems occur
     */
    private void parseTickerEvent( XmlPullParser parser, SVGSVMMessage ofsMsg )
        throws Exception
    {
        // Make sure we have valid pointers
        if ( (parser != null) && (ofsMsg != null) )
        {
            // Attempt to pick out the elements
            boolean done = false;

            // The loop stops at the first ticker end tag. Other close tags are passed over.
            while ( !done )
            {
                // get next event, see what can be taken from it
                int eventType = parser.next();

                if ( eventType == XmlPullParser.START_TAG  )
                {
                    if ( parser.getName().equals( "seriesId" ) )
                    {
                        ofsMsg.setSeriesId( parser.nextText().trim() );
                    }
                    else if ( parser.getName().equals( "quantity" ) )
                    {
                        // Double.parseDouble itself skips surrounding whitespace, so no trim is
                        // needed. Non-numeric text throws, and values of 0 or below are dropped by
                        // setQuantity.
                        ofsMsg.setQuantity( Double.parseDouble( parser.nextText() ) );
                    }
                    else if ( parser.getName().equals( "price" ) )
                    {
                        // Float.parseFloat also skips surrounding whitespace. A price of 0 or
                        // below leaves the field at 0.0.
                        ofsMsg.setPrice( Float.parseFloat( parser.nextText() ) );
                    }
                    else if ( parser.getName().equals( "timestamp" ) )
                    {
                        // Long.parseLong rejects whitespace, so the trim is required here.
                        ofsMsg.setTimestamp( Long.parseLong( parser.nextText().trim() ) );
                    }
                    else if ( parser.getName().equals( "orderIds" ) )
                    {
                        // An orderIds value without a colon is silently dropped by setOrderIds.
                        ofsMsg.setOrderIds( parser.nextText().trim() );
                    }
                }
                else if ( eventType == XmlPullParser.END_TAG )
                {
                    // we find ourselves at the end tag, it's an exit
                    if ( parser.getName().equals( "ticker" ) )
                    {
                        done = true;
                    }
                }
            }
        }
        else
        {
            // Both arguments are required. A null is reported by throwing rather than by returning
            // quietly.
            throw new Exception( "Null input passed" );
        }
    }
}
