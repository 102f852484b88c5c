package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import com.ellefen.mongodbcloud.sql.DriverException;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements the client side of a SCRAM-SHA-1 authentication conversation
 * as defined in RFC5802.
 *
 */
public class ScramClient {
    /**
     * Each public step checks this state first; a call out of order sets errorMessage and returns
     * null or -1 without moving the state.
     */
    private int state = STATE_INITIAL;

    private static int STATE_INITIAL              = 0;
    private static int STATE_CLIENT_FIRST_SENT    = 1;
    private static int STATE_SERVER_FIRST_RECEIVED= 2;
    private static int STATE_CLIENT_FINAL_SENT    = 3;
    private static int STATE_COMPLETE             = 4;

    String  user;            // user name passed to constructor
    String  escapedUser;     // escaped user name built in buildClientFirst
    String  password;        // password passed to constructor
    String  clientNonce;     // client nonce generated in buildClientFirst
    String  serverNonce;
    byte[]  salt;            // salt from server
    String  clientProof;
    byte[]  serverSignature;

    private Mac hmac;
    private String clientFirstBare;
    private String serverFirstMessage;
    private boolean authenticated;

    private SecureRandom random;

    int iterationCount;

    private String errorMessage;

    private static String invalidSequenceMessage    = "Invalid call sequence to the SCRAM algorithm";
    private static String invalidInputMessage       = "Invalid inputs have been specified for the SCRAM algorithm";
    private static String invalidPayloadMessage     = "Invalid payload format";
    private static String badNonceMessage           = "Incorrect client nonce returned from server";
    private static String decodeErrorMessage        = "Error decoding server response";
    private static String serverErrorMessage        = "Error in server response";
    private static String hmacLoadErrorMessage      = "Error loading HMAC-SHA1";
    private static String hmacKeyErrorMessage       = "Error in key used for HMAC-SHA1";
    private static String pbkdf2LoadErrorMessage    = "Error loading PBKDF2WithHmacSHA1";
    private static String sha1LoadErrorMessage      = "Error loading SHA1";
    private static String md5LoadErrorMessage       = "Error loading MD5";
    private static String serverErrorPrefix         = "Server SCRAM Error: ";
    private static String invalidServerSignatureMessage = "Invalid server signature received.";
    private static String utf8ErrorMessage          = "Error encoding string as UTF-8";

    private static int NONCE_LENGTH = 32;

    private static final String MONGO_SEPARATOR = ":mongo:";
    private static final String HEX_DIGITS = "0123456789abcdef";

    /**
     * Constructor for user authentication.
     * @param user      String user name for authentication.
     * @param password  String password for user authentication.
     */
    public ScramClient(String user, String password, SecureRandom random) {
        this.user = user;
        this.password = password;
        this.random   = random;
    }

    public boolean isAuthenticated()    { return authenticated;    }
    public String  getErrorMessage()    { return errorMessage;     }

    /**
     * '=' must be replaced before ','; otherwise the '=' in "=2C" would be escaped again into
     * "=3D2C".
     */
    private final String escape(String unescapedName) {
        return unescapedName.replace("=", "=3D").replace(",", "=2C");
    }

    /**
     * The nonce is made once and reused, so later steps see the same value. nextInt(93) gives
     * 0..92, and adding '!' (0x21) maps that to 0x21..0x7D, e.g. 0 -> '!' and 92 -> '}'.
     */
    private final String generateClientNonce() {
        if (null == clientNonce) {
            char[] nonceBytes = new char[NONCE_LENGTH];
            // offset of ',' from '!', which may not appear in the nonce
            int commaOffset = 0x0b;
            int nextChar;
            for (int i=0;i<NONCE_LENGTH;i++) {
                // Only the value that maps to ',' is drawn again, because ',' separates SCRAM
                // attributes and would split the nonce.
                while (commaOffset == (nextChar = random.nextInt(93))) {
                }
                nonceBytes[i]=(char)(nextChar + '!');
            }
            clientNonce = new String(nonceBytes);
        }
        return clientNonce;
    }

    /**
     * Builds the first set of SCRAM credentials that are sent to the server.
     *
     * The resulting byte array is constructed in UTF-8 encoding.
     *
     * The function must be called first.
     *
     * If the function is successful, a byte array containing SCRAM client
     * credentials is returned. If an error occurs, the byte array is null
     * and the errorMessage is set with additional information.
     */
    public byte[] buildClientFirst() {
        byte[] clientFirst;

        if (STATE_INITIAL != state) {
            errorMessage = invalidSequenceMessage;
            return null;
        }

        if (null == user || null == password) {
            errorMessage = invalidInputMessage;
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // The "n,," header is kept out of clientFirstBare because AuthMessage uses only the bare
        // part.
        sb.append("n,,");   // no channel binding used

        escapedUser = escape(user);

        StringBuilder msg = new StringBuilder();
        msg.append("n="+escapedUser);
        msg.append(",r="+generateClientNonce());

        // Stored for computeClientProof, which builds AuthMessage from it.
        clientFirstBare = msg.toString();

        sb.append(clientFirstBare);

        try {
            state = STATE_CLIENT_FIRST_SENT;
            clientFirst = sb.toString().getBytes("UTF-8");
            return clientFirst;
        } catch (UnsupportedEncodingException e) {
            errorMessage = utf8ErrorMessage;
            return null;
        }
    }

    /**
     * Reads the r,s and i attributes from the decoded server response.
     * If all three attributes are not successfully parsed, the
     * function returns -1 and sets the errorMessage field.
     */
    public int parseServerFirst(String serverFirstPayload) {
        if (STATE_CLIENT_FIRST_SENT != state) {
            errorMessage = invalidSequenceMessage;
            return -1;
        }

        if (null == serverFirstPayload) {
            errorMessage = invalidInputMessage;
            return -1;
        }

        iterationCount = 0;
        serverFirstMessage = serverFirstPayload;

        // Attribute names must be exactly one character. Unknown names are ignored.
        String[] parms = serverFirstMessage.split(",");
        String[] values;
        for (int i=0;i<parms.length;i++) {
            // The limit of 2 keeps '=' padding inside base64 values such as the salt.
            values = parms[i].split("=",2);
            if ((2 != values.length) || (1 != values[0].length())) {
                errorMessage = invalidPayloadMessage;
                return -1;
            }
            switch (values[0].charAt(0)) {
                case 'r':   // server nonce
                    // The server nonce must start with the client nonce. Only the suffix is kept,
                    // and buildClientFinal joins the two again for "r=".
                    if (!values[1].startsWith(clientNonce)) {
                        errorMessage = badNonceMessage;
                        return -1;
                    }
                    serverNonce = values[1].substring(clientNonce.length());
                    break;
                case 's':   // salt
                    try {
                        salt = Base64.decodeBase64(values[1].toCharArray(), values[1].length());
                    }
                    catch (DriverException e) {
                        errorMessage = decodeErrorMessage;
                        return -1;
                    }
                    break;
                case 'i':
                    iterationCount = Integer.parseInt(values[1]);
                    break;
            }
        }

        // All of r, s and i are required. An iteration count of 0 counts as missing, which is why
        // it is reset above.
        if ((null == serverNonce) || (null == salt) || (0 == iterationCount)) {
            errorMessage = serverErrorMessage;
            return -1;
        }

        state = STATE_SERVER_FIRST_RECEIVED;
        return 0;
    }

    /**
     * Sends the final set of SCRAM credentials to the server.
     *
     * The resulting byte array is constructed in UTF-8 encoding.
     */
    public byte[] buildClientFinal() {
        byte[] clientFinal;

        if (STATE_SERVER_FIRST_RECEIVED != state) {
            errorMessage = invalidSequenceMessage;
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // "biws" is the base64 form of "n,,", the header sent by buildClientFirst, and it must
        // match it.
        sb.append("c=biws,r=");
        sb.append(clientNonce);
        sb.append(serverNonce);

        // This is client-final-message-without-proof. It goes into AuthMessage before the proof is
        // appended.
        String channelAndNonce = sb.toString();

        // On failure clientProof stays null and the helper that failed has set errorMessage.
        computeClientProof(channelAndNonce);

        if (null == clientProof) {
            return null;
        }

        sb.append(",p="+clientProof);

        try {
            state = STATE_CLIENT_FINAL_SENT;
            clientFinal = sb.toString().getBytes("UTF-8");
            return clientFinal;
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Returns the hexdigest of the MD5 hash of user + ":mongo:" + password
     */
    private final String hashCredentials() {
        String credentials = user + MONGO_SEPARATOR + password;
        byte[] digest = md5(credentials.getBytes(StandardCharsets.UTF_8));
        return toHex(digest, 0, digest.length);
    }

    /**
     * Returns the hexadecimal string representation of the byte array.
     */
    public static final String toHex(byte[] b, int offset, int len) {
        if (0 == len){
          return "";
        }

        int digit;
        char[] str = new char[len << 1];
        int destIndex = 0;
        while (len > 0) {
          --len;
          digit = b[offset++];
          str[destIndex++] = HEX_DIGITS.charAt((digit & 0xF0) >> 4);
          str[destIndex++] = HEX_DIGITS.charAt((digit & 0x0F));
        }
        return new String(str);
    }

    /*
     * This function takes the clientFirstBare value, the serverFirst
     * value and the channel and computes the clientProof required in
     * the SCRAM protocol.
     *
     * Pseudocode from RFC
     *   SaltedPassword  := Hi(Normalize(password), salt, i)
     *   ClientKey       := HMAC(SaltedPassword, "Client Key")
     *   StoredKey       := H(ClientKey)
     *   AuthMessage     := client-first-message-bare + "," +
     *                      server-first-message + "," +
     *                      client-final-message-without-proof
     *   ClientSignature := HMAC(StoredKey, AuthMessage)
     *   ClientProof     := ClientKey XOR ClientSignature
     *   ServerKey       := HMAC(SaltedPassword, "Server Key")
     *   ServerSignature := HMAC(ServerKey, AuthMessage)
     */
    private final String computeClientProof(String channel) {
        byte[] SaltedPassword;
        byte[] ClientSignature;

        SaltedPassword = pbkdf2(hashCredentials(), salt, iterationCount);
        if (null == SaltedPassword) {
            return null;
        }

        ClientSignature = hmacSha1(SaltedPassword, "Client Key");
        if (null == ClientSignature) {
            return null;
        }

        // The first HMAC result is ClientKey. Reassigning ClientSignature later does not change
        // the array ClientKey refers to.
        byte[] ClientKey = ClientSignature;
        byte[] StoredKey = sha1(ClientKey);
        if (null == StoredKey) {
            return null;
        }

        String AuthMessage = clientFirstBare + "," + serverFirstMessage + "," + channel;

        ClientSignature = hmacSha1(StoredKey, AuthMessage);
        if (null == ClientSignature) {
            return null;
        }

        // Computed now, before the final message is sent, so the server's reply can be checked
        // later.
        serverSignature = hmacSha1(SaltedPassword, "Server Key");
        serverSignature = hmacSha1(serverSignature, AuthMessage);

        byte[] ClientProof = xor(ClientKey, ClientSignature);
        if (null == ClientProof) {
            return null;
        }

        char[] clientProofEncoded = Base64.encodeBase64(ClientProof, ClientProof.length);
        clientProof = new String(clientProofEncoded);

        return clientProof;
    }

    /**
     * Bytes past the shorter array are copied unchanged from the longer one. Here both inputs are
     * 20-byte SHA-1 outputs.
     */
    private final byte[] xor(byte [] a, byte [] b) {
        byte[] longer;
        int maxlength;
        int minlength;

        if (a.length == b.length) {
            maxlength = minlength = a.length;
            longer = a;
        } else if (a.length > b.length) {
            maxlength = a.length;
            minlength = b.length;
            longer = a;
        } else {
            maxlength = b.length;
            minlength = a.length;
            longer = b;
        }
        byte [] c = new byte[maxlength];
        for (int i=0; i < minlength; i++) {
            c[i]=(byte)(a[i]^b[i]);
        }
        System.arraycopy(longer, minlength, c, minlength, maxlength - minlength);
        return c;
    }

    /**
     * Calls the PBKDF2 algorithm using the given parameter.
     * @param password  Password to be used in the PBKDF2 algorithm.
     * @param salt  Salt to be used in the PBKDF2 algorithm.
     * @param iterationCount The iteration count used in the PBKDF2 algorithm.
     */
    final byte[] pbkdf2(
          String password,
          byte[] salt,
          int iterationCount){

        // 160 bits is 20 bytes, the SHA-1 output size. The encoded key is the SaltedPassword.
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(), salt, iterationCount, 160);

        SecretKeyFactory secretKeyFactory = null;
        try {
            secretKeyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        } catch (NoSuchAlgorithmException e) {
            errorMessage = pbkdf2LoadErrorMessage;
            return null;
        }

        SecretKey secretKey = null;

        try {
            secretKey = secretKeyFactory.generateSecret(pbeKeySpec);
        } catch (InvalidKeySpecException e) {
            errorMessage = hmacKeyErrorMessage;
            return null;
        }

        return secretKey.getEncoded();
    }

    /**
     * Computes the HMAC_SHA1 algorithm using the given parameters.
     * @param key   Key to be used in the HMAC-SHA1 calculation.
     * @param text  String to be used in the HMAC-SHA1 calculation.
     */
    private final byte[] hmacSha1(byte[] key, String text) {
        // The Mac instance is created once and initialised again with each new key.
        if (null == hmac) {
            try {
                hmac = Mac.getInstance("HmacSHA1");
            } catch (NoSuchAlgorithmException e) {
                errorMessage = hmacLoadErrorMessage;
                return null;
            }
        }

        try {
            SecretKeySpec skey = new SecretKeySpec(key, "HmacSHA1");
            hmac.init(skey);
        } catch (InvalidKeyException e) {
            errorMessage = hmacKeyErrorMessage;
            return null;
        }

        return hmac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private final byte[] sha1(byte[] text) {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            errorMessage = sha1LoadErrorMessage;
            return null;
        }
        return sha1.digest(text);
    }

    private final byte[] md5(byte[] text) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            errorMessage = md5LoadErrorMessage;
            return null;
        }
        return md5.digest(text);
    }

    /**
     * Any "e" attribute fails at once with the server's text. authenticated becomes true only when
     * "v" matches serverSignature.
     */
    public int parseServerFinal(String serverFinalPayload) {
        byte[] v = null;

        if (STATE_CLIENT_FINAL_SENT != state) {
            errorMessage = invalidSequenceMessage;
            return -1;
        }

        if (null == serverFinalPayload) {
            errorMessage = invalidInputMessage;
            return -1;
        }

        String[] parms = serverFinalPayload.split(",");
        String[] values;
        for (int i=0;i<parms.length;i++) {
            values = parms[i].split("=",2);
            if ((2 != values.length) || (1 != values[0].length())) {
                errorMessage = invalidPayloadMessage;
                return -1;
            }
            switch (values[0].charAt(0)) {
                case 'v':   // server signature
                    try {
                        v = Base64.decodeBase64(values[1].toCharArray(), values[1].length());
                    }
                    catch (DriverException e) {
                        errorMessage = decodeErrorMessage;
                        return -1;
                    }
                    break;
                case 'e':   // server error
                    errorMessage = serverErrorPrefix+values[1];
                    return -1;
            }
        }

        if (null == v) {
            errorMessage = serverErrorMessage;
            return -1;
        }

        if (!Arrays.equals(v, serverSignature)) {
            errorMessage = invalidServerSignatureMessage;
            return -1;
        }

        authenticated = true;
        state = STATE_COMPLETE;
        return 0;
    }
}
