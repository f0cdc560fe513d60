/*
 * Checks how SVMBlock and its subclass ABCBlock parse error blocks and incomplete replies:
 * parseBlock returns false to refuse a block, while an accepted error exposes its opcode, code and
 * message.
 */
package org.alrinex.spark;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Error blocks from the market, and replies refused for a missing field.
 */
class ErrorBlockTest
{
    /**
     * This error block carries no signature element.
     */
    private static final String ERR_409 = "<svmBlock><opcode>REQ_create_acct1</opcode>"
        + "<errcode>409</errcode><errmsg>Account exists</errmsg></svmBlock>";

    @Test
    void plainErrorBlockGivesCodeAndMessage()
    {
        for (SVMBlock blk : new SVMBlock[] { new SVMBlock(true), new ABCBlock(true) })
        {
            assertTrue(blk.parseBlock(ERR_409));
            assertTrue(blk.isError());
            assertEquals("REQ_create_acct1", blk.getOpcode());
            assertEquals(409, blk.getErrCode());
            assertEquals("Account exists", blk.getErrMsg());
        }
    }

    @Test
    void announcedErrorWithoutMessageIsRefused()
    {
        String noMsg = "<svmBlock><opcode>REQ_login_phase1</opcode><errcode>404</errcode></svmBlock>";
        // A block that has an error code but no message is refused by both classes.
        assertFalse(new SVMBlock(true).parseBlock(noMsg));
        assertFalse(new ABCBlock(true).parseBlock(noMsg));
    }

    @Test
    void replyCarryingAnErrorCodeBecomesAnError()
    {
        ABCBlock blk = new ABCBlock(false);
        // Even with the constructor flag false, a reply carrying an error code is taken as an
        // error, and reply fields such as the challenge stay empty.
        assertTrue(blk.parseBlock("<svmBlock><opcode>REP_login_phase1</opcode>"
            + "<errcode>404</errcode><errmsg>No such account</errmsg></svmBlock>"));
        assertTrue(blk.isError());
        assertEquals("REP_login_phase1", blk.getOpcode());
        assertEquals(404, blk.getErrCode());
        assertEquals("", blk.getChallenge());
    }

    @Test
    void replyMissingARequiredFieldIsRefused()
    {
        // A reply that lacks a field the parser requires, such as REP_logged_in with only a
        // signature, is refused, and so is text without the svmBlock wrapper.
        assertFalse(new SVMBlock(false).parseBlock("<svmBlock><opcode>REP_logged_in</opcode>"
            + "<signature>c2ln</signature></svmBlock>"));
        assertFalse(new ABCBlock(false).parseBlock("<svmBlock><opcode>REP_stats</opcode>"
            + "<bettorCount>2</bettorCount><nextToss>1</nextToss><tossSeconds>5</tossSeconds>"
            + "<IBratio>1.0</IBratio><signature>c2ln</signature></svmBlock>"));
        assertFalse(new SVMBlock(false).parseBlock("<opcode>REP_logged_out</opcode>"));
    }
}
