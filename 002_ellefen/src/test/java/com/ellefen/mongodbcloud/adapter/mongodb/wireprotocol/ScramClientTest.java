/*
 * Drives ScramClient through a full SCRAM-SHA-1 exchange with fixed inputs. The calls must come in
 * order: buildClientFirst, parseServerFirst, buildClientFinal, then parseServerFinal. Each parse
 * returns 0 when it accepts the server's message and -1 when it does not. Other tests check a
 * wrong server signature, a server error, a server nonce that does not start with the client
 * nonce, and escaping of the user name.
 */
package com.ellefen.mongodbcloud.adapter.mongodb.wireprotocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.junit.jupiter.api.Test;

/**
 * The SCRAM-SHA-1 exchange against the published example of MongoDB's SCRAM-SHA-1 (user "user",
 * password "pencil", the password digested as hex(MD5("user:mongo:pencil"))).
 */
class ScramClientTest {
    /**
     * Fixing the client nonce makes the client-final proof predictable, so it can be compared with
     * an exact string.
     */
    private static final String CLIENT_NONCE = "fyko+d2lbbFgONRv9qkxdawL";
    private static final String SERVER_FIRST =
            "r=fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE,s=rQ9ZY3MntBeuP3E1TDVC4w==,i=10000";

    private static ScramClient client(String user) {
        ScramClient client = new ScramClient(user, "pencil", new SecureRandom());
        // Assigning the field directly replaces the nonce the client would otherwise draw, which
        // is why the expected messages hold.
        client.clientNonce = CLIENT_NONCE;
        return client;
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Test
    void exchangeGivesTheKnownProofAndAcceptsTheServerSignature() {
        ScramClient client = client("user");
        assertEquals("n,,n=user,r=" + CLIENT_NONCE, text(client.buildClientFirst()));
        assertEquals(0, client.parseServerFirst(SERVER_FIRST));
        assertEquals("c=biws,r=fyko+d2lbbFgONRv9qkxdawLHo+Vgk7qvUOKUwuWLIWg4l/9SraGMHEE,p=MC2T8BvbmWRckDw8oWl5IVghwCY=",
                text(client.buildClientFinal()));
        assertEquals(0, client.parseServerFinal("v=UMWeI25JD1yNYZRMpZ4VHvhZ9e0="));
        assertTrue(client.isAuthenticated());
    }

    @Test
    void wrongServerSignatureOrServerErrorFailsTheLogin() {
        ScramClient client = client("user");
        client.buildClientFirst();
        client.parseServerFirst(SERVER_FIRST);
        client.buildClientFinal();
        // A server signature that does not match gives -1 and leaves the client not authenticated.
        assertEquals(-1, client.parseServerFinal("v=AAAAAAAAAAAAAAAAAAAAAAAAAAA="));
        assertFalse(client.isAuthenticated());
        // A server-final of the form "e=..." is an error. Its text is kept, with a prefix, for
        // getErrorMessage.
        assertEquals(-1, client.parseServerFinal("e=invalid-proof"));
        assertEquals("Server SCRAM Error: invalid-proof", client.getErrorMessage());
    }

    @Test
    void serverNonceMustExtendTheClientNonce() {
        ScramClient client = client("user");
        client.buildClientFirst();
        // The server nonce has to begin with the client nonce. Once it is refused,
        // buildClientFinal returns null.
        assertEquals(-1, client.parseServerFirst("r=someoneElse,s=rQ9ZY3MntBeuP3E1TDVC4w==,i=10000"));
        // Out of sequence: without an accepted server-first there is no final message.
        assertNull(client.buildClientFinal());
    }

    @Test
    void userNameIsEscaped() {
        // In the user name, "=" becomes "=3D" and "," becomes "=2C", so neither can be confused
        // with the message's separators.
        assertEquals("n,,n=a=3Db=2Cc,r=" + CLIENT_NONCE, text(client("a=b,c").buildClientFirst()));
    }
}
