/*
 * Static helpers that rebuild certificates and RSA keys from base64 text, read an identifier from
 * a certificate, parse XML, and encrypt or decrypt strings with RSA in fixed-size blocks or with a
 * 3DES key. Each encrypt method has a decrypt counterpart that reverses its framing, so the pairs
 * must change together. The RSA pair splits data into 245-byte chunks and joins 256-byte cipher
 * blocks, and the 3DES pair derives the same 24-byte key from the caller's bytes. Failures are
 * logged and reported by returning null, not by throwing.
 */
package org.alrinex.spark;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.XPP3Reader;
import org.jivesoftware.smack.util.Base64;
import org.jivesoftware.spark.util.log.Log;
import org.xmlpull.v1.XmlPullParserException;

public final class EncodingUtils {
  /**
   * The RSA encrypt loop reads plaintext in chunks of this size and the decrypt loop reads
   * ciphertext in blocks of M_DecBlockSz; the two methods round-trip only when each encrypted
   * chunk comes out at exactly that block size.
   */
  private static final int M_EncBlockSz = 245;  // fixed cipher input sz
  private static final int M_DecBlockSz = 256;  // fixed cipher output sz
  /**
   * Type code that getSubjectAlternativeNames reports for an rfc822Name entry.
   */
  private static final int M_rfc822Name = 1;    // name flag for cert
  public static final String M_CertSt = "-----BEGIN CERTIFICATE-----";
  public static final String M_CertEnd = "-----END CERTIFICATE-----";

  // a certificate blob lacking the PEM header gets one added, with its spaces
  // turned into newlines
  public static X509Certificate getCertFromBase64Str(String b64Str) {
    if (b64Str == null || b64Str.isEmpty()) { return null; }
    String input = null;
    // A string that already starts with the header is passed through unchanged, so it must carry
    // its own end marker.
    if (!b64Str.startsWith(M_CertSt)) {
      input = M_CertSt + "\n" + b64Str.trim().replace(' ', '\n') + "\n" +
 M_CertEnd;
    } else {
      input = b64Str;
    }
    ByteArrayInputStream certInput = new ByteArrayInputStream(input.getBytes());
    CertificateFactory cf = null;
    X509Certificate cert = null;
    try {
      cf = CertificateFactory.getInstance("X.509");
      // Any CertificateException, whether from a missing X.509 factory or from unparseable input,
      // yields null.
      cert = (X509Certificate) cf.generateCertificate(certInput);
    } catch (CertificateException ce) {
      Log.error("Could not get X.509 cert factory, or bad cert spec", ce);
      return null;
    }
    return cert;
  }

  public static PublicKey getPubkeyFromBase64Str(String b64Str) {
    if (b64Str == null || b64Str.isEmpty()) { return null; }
    byte[] pubKeyBytes = Base64.decode(b64Str);
    // The key text must decode to a DER SubjectPublicKeyInfo structure, which X509EncodedKeySpec
    // expects, and the factory below accepts only RSA keys.
    X509EncodedKeySpec eks = new X509EncodedKeySpec(pubKeyBytes);
    PublicKey pubKey = null;
    KeyFactory keyFactory = null;
    try {
      keyFactory = KeyFactory.getInstance("RSA");
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Bad key factory algorithm", nsae);
      return null;
    }
    try {
      pubKey = keyFactory.generatePublic(eks);
    } catch (InvalidKeySpecException ikse) {
      Log.error("Bad pubkey specification", ikse);
      return null;
    }
    return pubKey;
  }

  public static PrivateKey getPrivkeyFromBase64Str(String b64Str) {
    if (b64Str == null || b64Str.isEmpty()) { return null; }
    byte[] privKeyBytes = Base64.decode(b64Str);
    // PKCS8EncodedKeySpec expects the base64 text to decode to a DER PKCS#8 private key; only RSA
    // keys are accepted.
    PKCS8EncodedKeySpec eks = new PKCS8EncodedKeySpec(privKeyBytes);
    PrivateKey privKey = null;
    KeyFactory keyFactory = null;
    try {
      keyFactory = KeyFactory.getInstance("RSA");
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Bad key factory algorithm", nsae);
      return null;
    }
    try {
      privKey = keyFactory.generatePrivate(eks);
    } catch (InvalidKeySpecException ikse) {
      Log.error("Bad privkey specification", ikse);
      return null;
    }
    return privKey;
  }

  // the VS# is taken from the cert's SubjAltName rfc822Name
  public static String getVSNumFromCert(X509Certificate cert) {
    // Returns the value of the first rfc822Name entry. It returns null when the certificate has no
    // subject alternative names, no rfc822Name entry, or an extension that fails to parse.
    Collection<List<?>> nameExts = null;
    try {
      nameExts = cert.getSubjectAlternativeNames();
    } catch (CertificateParsingException cpe) {
      Log.error("error getting VS# from cert", cpe);
      return null;
    }
    if (nameExts == null) { Log.error("VS# not found in certificate"); return null; }
    Iterator<List<?>> nameIt = nameExts.iterator();
    String vsNum = null;
    while (nameIt.hasNext()) {
      List<?> nameExt = nameIt.next();
      // Each entry is a list whose first element is the Integer name type and whose second is the
      // value, a String for rfc822Name.
      Integer nameType = (Integer)nameExt.get(0);
      if (nameType.intValue() == M_rfc822Name) {
        vsNum = (String)nameExt.get(1);
        break;
      }
    }
    if (vsNum == null) { Log.error("VS# not found in certificate"); }
    return vsNum;
  }

  // for encrypting data with a server pubkey for the server to decrypt
  public static String makeBase64PubkeyEncStr(String data, PublicKey key) {
    if (data == null || data.isEmpty() || key == null) { return null; }
    Cipher pubkeyCipher = null;
    boolean gotErr = false;
    try {
      pubkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      pubkeyCipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Unable to encrypt string with pubkey", nsae); gotErr = true;
    } catch (NoSuchPaddingException nspe) {
      Log.error("Unable to encrypt string with pubkey", nspe); gotErr = true;
    } catch (InvalidKeyException ike) {
      Log.error("Bad pubkey for encrypting string", ike); gotErr = true;
    }
    if (gotErr) { return null; }
    // Example: 500 bytes of data are read as chunks of 245, 245 and 10, giving three cipher blocks
    // that are joined in order before base64 encoding.
    ByteArrayInputStream encInput = new ByteArrayInputStream(data.getBytes());
    ByteArrayOutputStream encOutput = new ByteArrayOutputStream(1024);
    byte []ibuff = new byte[M_EncBlockSz];
    for (int cnt = encInput.read(ibuff, 0, M_EncBlockSz); cnt != -1;
         cnt = encInput.read(ibuff, 0, M_EncBlockSz)) {
      byte []obuff = null;
      gotErr = false;
      try {
        // The whole 245-byte buffer is encrypted whatever cnt is, so a short last chunk carries
        // trailing zero bytes, which getStrFromBase64PubkeyEnc later cuts off. doFinal resets the
        // cipher, so it can be reused for the next chunk.
        obuff = pubkeyCipher.doFinal(ibuff);
      } catch (IllegalBlockSizeException ibse) {
        Log.error("Bad block size encrypting string", ibse); gotErr = true;
      } catch (BadPaddingException bpe) {
        Log.error("Bad padding encrypting string", bpe); gotErr = true;
      }
      if (gotErr) { return null; }
      encOutput.write(obuff, 0, obuff.length);
      // A fresh, zero-filled buffer each round keeps bytes of the previous chunk out of the tail
      // of a shorter last chunk.
      ibuff = new byte[M_EncBlockSz];
    }
    byte[] encBlob = encOutput.toByteArray();
    return Base64.encodeBytes(encBlob, Base64.DONT_BREAK_LINES);
  }

  // for encrypting payloads with a 3DES key
  public static String makeBase64DESkeyEncStr(String data, byte[] secKey) {
    if (data == null || data.isEmpty() || secKey == null ||
 secKey.length == 0) { return null; }
    // Keys shorter than 24 bytes are padded with zero bytes and longer ones are cut to their first
    // 24; a 16-byte key becomes those 16 bytes followed by 8 zeros. getStrFromBase64DESEnc uses
    // the same rule, so the same key bytes decrypt.
    byte []encKey = new byte[24];  // DES has 8-char key; 3DES has 24 chars
    int len = secKey.length > 24 ? 24 : secKey.length;
    System.arraycopy(secKey, 0, encKey, 0, len);
    SecretKeySpec key = new SecretKeySpec(encKey, "DESede");
    Cipher passphraseCipher = null;
    boolean gotErr = false;
    try {
      passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      passphraseCipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Unable to encrypt string with 3DES", nsae); gotErr = true;
    } catch (NoSuchPaddingException nspe) {
      Log.error("Unable to encrypt string with 3DES", nspe); gotErr = true;
    } catch (InvalidKeyException ike) {
      Log.error("Bad key for encrypting string with 3DES", ike); gotErr =
 true;
    }
    if (gotErr) { return null; }
    byte[] encBlob = null;
    gotErr = false;
    try {
      // ECB with PKCS5 padding encrypts the whole payload in one call, giving ciphertext that is a
      // multiple of 8 bytes long.
      encBlob = passphraseCipher.doFinal(data.getBytes());
    } catch (IllegalBlockSizeException ibse) {
      Log.error("Bad block size 3DES encrypting string", ibse); gotErr = true;
    } catch (BadPaddingException bpe) {
      Log.error("Bad padding 3DES encrypting string", bpe); gotErr = true;
    }
    if (gotErr) { return null; }
    return Base64.encodeBytes(encBlob, Base64.DONT_BREAK_LINES);
  }

  /**
   * The key string is base64-decoded to raw bytes before the 24-byte key is formed, so callers
   * must pass base64 text, not a passphrase.
   */
  public static String makeBase64DESkeyEncStr(String data, String secKey) {
    if (data == null || data.isEmpty() || secKey == null ||
 secKey.isEmpty()) { return null; }
    return makeBase64DESkeyEncStr(data, Base64.decode(secKey));
  }

  // for decrypting payloads encrypted with a 3DES key
  public static String getStrFromBase64DESEnc(String encData, byte[] secKey) {
    if (encData == null || encData.isEmpty() || secKey == null ||
 secKey.length == 0) { return null; }
    byte []decKey = new byte[24];  // DES has 8-char key; 3DES has 24 chars
    int len = secKey.length > 24 ? 24 : secKey.length;
    System.arraycopy(secKey, 0, decKey, 0, len);
    SecretKeySpec key = new SecretKeySpec(decKey, "DESede");
    Cipher passphraseCipher = null;
    boolean gotErr = false;
    try {
      passphraseCipher = Cipher.getInstance("DESede/ECB/PKCS5Padding");
      passphraseCipher.init(Cipher.DECRYPT_MODE, key);
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Unable to decrypt string with 3DES", nsae); gotErr = true;
    } catch (NoSuchPaddingException nspe) {
      Log.error("Unable to decrypt string with 3DES", nspe); gotErr = true;
    } catch (InvalidKeyException ike) {
      Log.error("Bad key for decrypting string with 3DES", ike); gotErr =
 true;
    }
    if (gotErr) { return null; }
    byte[] clearBlob = null;
    gotErr = false;
    try {
      // A wrong key or corrupted ciphertext shows up as BadPaddingException; it returns null like
      // the logged failures, so callers cannot tell the cases apart.
      clearBlob = passphraseCipher.doFinal(Base64.decode(encData));
    } catch (IllegalBlockSizeException ibse) {
      Log.error("Bad block size 3DES decrypting string", ibse); gotErr =
 true;
    } catch (BadPaddingException bpe) {
      gotErr = true;  // wrong key: fail without logging
    }
    if (gotErr) {
      return null;
    }
    // Clear bytes become text in the platform default charset, the same charset the encrypt side's
    // getBytes used.
    return new String(clearBlob);
  }

  public static String getStrFromBase64DESEnc(String encData, String secKey) {
    if (encData == null || encData.isEmpty() || secKey == null || secKey.isEmpty()) { return null; }
    return getStrFromBase64DESEnc(encData, Base64.decode(secKey));
  }

  // decrypts a pubkey-encrypted payload with our private key
  public static String getStrFromBase64PubkeyEnc(String encData,
 PrivateKey privKey) {
    if (encData == null || encData.isEmpty() || privKey == null) { return null; }
    Cipher privkeyCipher = null;
    try {
      privkeyCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
      privkeyCipher.init(Cipher.DECRYPT_MODE, privKey);
    } catch (NoSuchAlgorithmException nsae) {
      Log.error("Unable to decrypt string with private key", nsae);
      return null;
    } catch (NoSuchPaddingException nspe) {
      Log.error("Unable to decrypt string with private key", nspe);
      return null;
    } catch (InvalidKeyException ike) {
      Log.error("Bad private key for decrypting string", ike);
      return null;
    }
    // Ciphertext is read back in 256-byte blocks, each decrypted on its own, mirroring the
    // chunking in makeBase64PubkeyEncStr; the buffer is reallocated each round, so a short
    // trailing read is zero-filled.
    byte[] encDataBytes = Base64.decode(encData);
    if (encDataBytes == null) { return null; }
    ByteArrayInputStream decInput = new ByteArrayInputStream(encDataBytes);
    ByteArrayOutputStream decOutput = new
 ByteArrayOutputStream(encDataBytes.length/2);
    byte []ibuff = new byte[M_DecBlockSz];
    for (int cnt = decInput.read(ibuff, 0, M_DecBlockSz); cnt != -1;
         cnt = decInput.read(ibuff, 0, M_DecBlockSz)) {
      byte []obuff = null;
      try {
        obuff = privkeyCipher.doFinal(ibuff);
      } catch (IllegalBlockSizeException ibse) {
        Log.error("Bad block size decrypting with privkey", ibse);
        return null;
      } catch (BadPaddingException bpe) {
        // payload not decryptable with our key: fail without logging
        return null;
      }
      decOutput.write(obuff, 0, obuff.length);
      ibuff = new byte[M_DecBlockSz];
    }
    byte[] decBytes = decOutput.toByteArray();
    String rawDecStr = new String(decBytes);
    // Cuts at the first NUL character, dropping the zero fill the encrypt side left in its last
    // chunk; a payload that itself contains a NUL is truncated there.
    int trailIdx = rawDecStr.indexOf(0);
    if (trailIdx != -1) {
      return rawDecStr.substring(0, trailIdx);
    } else {
      return rawDecStr;
    }
  }

  // parses an XML string and returns its root element
  public static final Element buildElement(String xmlStr) {
    // Returns the document's root element, or null for null or empty input or when any of the
    // three parse errors below is caught.
    if (xmlStr == null || xmlStr.isEmpty()) { return null; }
    boolean builtOk = true;
    XPP3Reader reader = new XPP3Reader();
    Document doc = null;
    try {
      doc = reader.read(xmlStr.toCharArray());
    } catch (DocumentException de) {
      Log.error("parse error", de); builtOk = false;
    } catch (IOException ioe) {
      Log.error("parse error", ioe); builtOk = false;
    } catch (XmlPullParserException xppe) {
      Log.error("parse error", xppe); builtOk = false;
    }
    if (builtOk) {
      return doc.getRootElement();
    } else {
      return null;
    }
  }

}
