package org.alrinex.spark;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * Holds the wallet's secrets: its certificate's VS number and private key,
 * and the Id and public key of the SVM (market) it is talking to.
 */
public class VsSecrets {

    /**
     * Fixed at construction; only the SVM Id and key change later.
     */
    private PrivateKey m_PrivKey;
    private String m_VSnumber;
    private String m_SVMId;
    /**
     * Null until setSVMKey is called.
     */
    private PublicKey m_SVMKey;

    /**
     * Creates the wallet's secrets from its certificate and private key.
     *
     * @param cert
     *            the wallet's X.509 certificate, naming its VS number
     * @param privKey
     *            the wallet's private key
     */
    public VsSecrets(X509Certificate cert, PrivateKey privKey) {
        m_PrivKey = privKey;
        // Null when the certificate names no VS number; WalletClient refuses such a certificate.
        m_VSnumber = EncodingUtils.getVSNumFromCert(cert);
        // Empty rather than null, so callers can compare or print the Id before any SVM is chosen.
        m_SVMId = "";
    }

    /**
     * Return the wallet's private key.
     *
     * @return the private key
     */
    public PrivateKey getPrivKey() {
        return m_PrivKey;
    }

    /**
     * Return the wallet's VS number, from its certificate's SubjectAltName.
     *
     * @return the VS number, e.g. 1001-2002@ofs.example, or null if the
     *         certificate names none
     */
    public String getVSnumber() {
        return m_VSnumber;
    }

    /**
     * Return the Id of the SVM the wallet is talking to.
     *
     * @return the SVM Id, empty if none
     */
    public String getSVMId() {
        return m_SVMId;
    }

    /**
     * Record the Id of the SVM the wallet is talking to.
     *
     * @param svmId
     *            the SVM Id, empty for none
     */
    public void setSVMId(String svmId) {
        m_SVMId = svmId;
    }

    /**
     * Return the public key of the SVM the wallet is talking to.
     *
     * @return the SVM's public key, or null if not known
     */
    public PublicKey getSVMKey() {
        return m_SVMKey;
    }

    /**
     * Record the public key of the SVM the wallet is talking to.
     *
     * @param svmKey
     *            the SVM's public key, or null
     */
    public void setSVMKey(PublicKey svmKey) {
        m_SVMKey = svmKey;
    }
}
