/*
 * Checks JoseJwtHelper end to end with one RSA key store generated once for the whole class. Its
 * private and public JSON forms, Base64-encoded, feed the instance helpers, while the bare
 * RsaJsonWebKey feeds the static calls. Tests cover key round trips, loading from classpath,
 * issuing and verifying, rejection of mismatched tokens, and the errors raised for bad keys or
 * algorithms. The static fields are only read after setup, so the tests can run in any order.
 */
package com.melnelor.dasc.helper.jwt;

import com.melnelor.bdf.base.common.exception.BusinessException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.lang.JoseException;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class JoseJwtHelperTest {
    private static final String ISSUER = "issuer";
    private static final String AUDIENCE = "audience";

    private static JsonWebKeySet keyStore;
    private static RsaJsonWebKey key;
    private static String base64PrivateKeyStore;
    private static String base64PublicKeyStore;

    @BeforeAll
    static void generateKeyStore() throws Exception {
        keyStore = JoseJwtHelper.generateKeyStore(2048);
        // The tests treat this first key as the signing key, so its public key must verify
        // whatever the private store signs.
        key = (RsaJsonWebKey) keyStore.getJsonWebKeys().get(0);
        base64PrivateKeyStore = base64(keyStore.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE));
        // The default JSON output level leaves out the RSA private parts, so this store can verify
        // but not sign.
        base64PublicKeyStore = base64(keyStore.toJson());
    }

    private static String base64(String json) {
        return Base64.encodeBase64String(json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void generatedKeysRoundTripThroughBase64() throws Exception {
        RsaJsonWebKey generated = JoseJwtHelper.generateKeys();
        assertNotNull(generated.getPrivateKey());
        assertEquals(generated.getPublicKey(), JoseJwtHelper.loadKeyFromBase64Key(JoseJwtHelper.getBase64PrivateKey(generated)).getPublicKey());
        assertNull(JoseJwtHelper.loadKeyFromBase64Key(JoseJwtHelper.getBase64PublicKey(generated)).getPrivateKey());
    }

    @Test
    void generatedKeyStoreKeepsPrivateKeyOnlyInPrivateJson() throws Exception {
        assertNull(JoseJwtHelper.loadKeyFromKeyStore(keyStore.toJson()).getPrivateKey());
        assertEquals(key.getPrivateKey(), JoseJwtHelper.loadKeyFromBase64KeyStore(base64PrivateKeyStore).getPrivateKey());
    }

    @Test
    void loadsKeyStoreFileFromClasspath() throws Exception {
        // The logger writes to System.err, so it is swapped for a buffer, and the finally block
        // restores it even if loading throws.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
        RsaJsonWebKey loaded;
        try {
            loaded = JoseJwtHelper.loadKeyFromKeyStoreFile("jwks-public.json");
        } finally {
            System.setErr(err);
        }
        // simplelogger.properties turns debug on: the file is named, its key set is not written out
        String logged = log.toString(StandardCharsets.UTF_8);
        assertTrue(logged.contains("read jwks from file jwks-public.json"));
        assertFalse(logged.contains("\"kty\""));
        assertEquals("test-key", loaded.getKeyId());
        assertNotNull(loaded.getPublicKey());
        assertNull(loaded.getPrivateKey());
    }

    @Test
    void staticCallsIssueAndVerify() throws Exception {
        String jwt = JoseJwtHelper.createJwt(JoseJwtHelper.DEFAULT_ALGORITHM, base64PrivateKeyStore, ISSUER, AUDIENCE, 600, "subject");
        // A skew of zero is enough here, since the token was issued a moment ago with 600 seconds
        // to live.
        JwtClaims claims = JoseJwtHelper.tokenToClaims(key.getPublicKey(), ISSUER, AUDIENCE, 0, jwt);
        assertEquals(ISSUER, claims.getIssuer());
        assertEquals(List.of(AUDIENCE), claims.getAudience());
        assertEquals("subject", claims.getSubject());
        // Expiry is issue time plus the lifetime: issued at 1000, the token expires at 1600.
        assertEquals(claims.getIssuedAt().getValue() + 600, claims.getExpirationTime().getValue());
    }

    @Test
    void configuredHelperIssuesAndPublicOnlyHelperVerifies() throws Exception {
        String jwt = new JoseJwtHelper(ISSUER, AUDIENCE, 600, base64PrivateKeyStore).createJwt("subject");
        assertEquals("subject", new JoseJwtHelper(ISSUER, AUDIENCE, 600, base64PublicKeyStore).tokenToClaims(jwt).getSubject());
    }

    @Test
    void verificationRejectsWrongTokens() throws Exception {
        JoseJwtHelper helper = new JoseJwtHelper(ISSUER, AUDIENCE, 600, base64PrivateKeyStore);
        String jwt = helper.createJwt("subject");
        // Each case changes one thing: issuer, overload-built token, a foreign key, age, a null
        // subject.
        assertThrows(InvalidJwtException.class, () -> JoseJwtHelper.tokenToClaims(key.getPublicKey(), "other", AUDIENCE, 0, jwt));
        assertThrows(InvalidJwtException.class, () -> helper.tokenToClaims(helper.createJwt("other", "subject")));
        assertThrows(InvalidJwtException.class, () -> JoseJwtHelper.tokenToClaims(JoseJwtHelper.generateKeys().getPublicKey(), ISSUER, AUDIENCE, 0, jwt));
        assertThrows(InvalidJwtException.class, () -> helper.tokenToClaims(expiredToken(helper, 60)));
        // The helper accepts a token that expired 10 seconds ago but rejects one 60 seconds old,
        // so its allowed skew lies between the two.
        assertEquals("subject", helper.tokenToClaims(expiredToken(helper, 10)).getSubject());
        assertThrows(InvalidJwtException.class, () -> helper.tokenToClaims(helper.createJwt((String) null)));
        String rs384 = JoseJwtHelper.createJwt("RS384", key.getRsaPrivateKey(), ISSUER, AUDIENCE, 600, "subject");
        assertEquals("subject", JoseJwtHelper.tokenToClaims(key.getPublicKey(), "RS384", ISSUER, AUDIENCE, 0, rs384).getSubject());
        // A consumer built without an algorithm rejects the RS384 token that the
        // explicit-algorithm overload just accepted.
        assertThrows(InvalidJwtException.class, () -> JoseJwtHelper.createJwtConsumer(key.getPublicKey(), ISSUER, AUDIENCE, 0).processToClaims(rs384));
    }

    private static String expiredToken(JoseJwtHelper helper, long secondsAgo) throws Exception {
        // A negative lifetime puts expiry in the past: with lifetime -60 at time T, expiry is
        // T-60, and the issue time is then moved to T-60 as well.
        JwtClaims claims = JoseJwtHelper.createClaims(ISSUER, AUDIENCE, -secondsAgo, "subject");
        // jose4j refuses an expiry before the issue time, so the token is issued when it expires
        claims.setIssuedAt(claims.getExpirationTime());
        return helper.createJwt(claims);
    }

    @Test
    void signingFailures() {
        JwtClaims claims = JoseJwtHelper.createClaims(ISSUER, AUDIENCE, 600, "subject");
        // An ES256 header needs an elliptic-curve key, so signing with the RSA key fails.
        assertThrows(CompactJwtException.class, () -> JoseJwtHelper.createJwt("ES256", key.getRsaPrivateKey(), claims));
        // A null key store makes generateJwt fail with the unchecked BusinessException rather than
        // a checked one.
        assertThrows(BusinessException.class, () -> JoseJwtHelper.generateJwt(null, ISSUER, AUDIENCE, 600, "subject"));
    }

    @Test
    void keyStoreLimitsTheHelper() throws Exception {
        JoseJwtHelper verifier = new JoseJwtHelper(ISSUER, AUDIENCE, 600, base64PublicKeyStore);
        assertThrows(SecretKeyNotFoundException.class, () -> verifier.createJwt("subject"));
        // The constructor parses the key store at once, so text that is not a JWKS fails at
        // construction, not at first use.
        assertThrows(JoseException.class, () -> new JoseJwtHelper(ISSUER, AUDIENCE, 600, base64("not a key store")));
    }
}
