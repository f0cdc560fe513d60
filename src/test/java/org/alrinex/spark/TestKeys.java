package org.alrinex.spark;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.X509Certificate;

import org.jivesoftware.smack.util.Base64;

/**
 * Keys shared by the tests: the demo wallet's certificate and key from
 * stubs/demo (tests run from the repository root), and RSA 2048 key pairs
 * standing for a market or a voucher processor.
 */
final class TestKeys
{
    /**
     * Made once on first use, so every test within one run signs and verifies with the same pair.
     */
    private static KeyPair m_Market;
    private static KeyPair m_Other;

    private TestKeys()
    {
    }

    /** The demo wallet's base64 certificate or key text, by file name. */
    static String demoText(String file) throws Exception
    {
        // The path is relative to the working directory. trim() drops a trailing newline from the
        // file.
        return new String(Files.readAllBytes(Paths.get("stubs/demo", file))).trim();
    }

    static X509Certificate demoCert() throws Exception
    {
        return EncodingUtils.getCertFromBase64Str(demoText("wallet-cert.b64"));
    }

    static PrivateKey demoKey() throws Exception
    {
        return EncodingUtils.getPrivkeyFromBase64Str(demoText("wallet-key.b64"));
    }

    /** A market's (or processor's) key pair, made once. */
    static synchronized KeyPair market() throws Exception
    {
        // synchronized so tests running at once cannot each make a different pair.
        if (m_Market == null) m_Market = newPair();
        return m_Market;
    }

    /** A second key pair, standing for a wrong key. */
    static synchronized KeyPair other() throws Exception
    {
        if (m_Other == null) m_Other = newPair();
        return m_Other;
    }

    private static KeyPair newPair() throws Exception
    {
        // RSA with a 2048-bit modulus.
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /** SHA1withRSA signature of the text, in base64, as the servers make it. */
    static String sign(String text, PrivateKey key) throws Exception
    {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        // Both sign() and verify() use the platform's default charset, so they agree on any text.
        sig.update(text.getBytes());
        // DONT_BREAK_LINES keeps the signature on one line.
        return Base64.encodeBytes(sig.sign(), Base64.DONT_BREAK_LINES);
    }

    static boolean verify(String text, String b64Sig, PublicKey key) throws Exception
    {
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(key);
        sig.update(text.getBytes());
        return sig.verify(Base64.decode(b64Sig));
    }
}
