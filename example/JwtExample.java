import com.melnelor.dasc.helper.jwt.JoseJwtHelper;
import com.melnelor.dasc.helper.jwt.SecretKeyNotFoundException;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwt.JwtClaims;

/**
 * A caller of JoseJwtHelper: one side signs with the private key store, the other verifies with
 * the public-only one. Issues and verifies a token for each subject given on the command line.
 */
public class JwtExample {

    /**
     * Each argument is a subject; with none, only the refusal below runs.
     */
    public static void main(String[] subjects) throws Exception {
        JsonWebKeySet keyStore = JoseJwtHelper.generateKeyStore(2048);
        String base64PrivateKeyStore = toBase64(keyStore.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE));
        // Without private parts, this store lets the verifier check signatures but not make them.
        String base64PublicKeyStore = toBase64(keyStore.toJson(JsonWebKey.OutputControlLevel.PUBLIC_ONLY));

        JoseJwtHelper signer = new JoseJwtHelper("example-issuer", "example-audience", 3600, base64PrivateKeyStore);
        JoseJwtHelper verifier = new JoseJwtHelper("example-issuer", "example-audience", 3600, base64PublicKeyStore);

        for (String subject : subjects) {
            // Issuer and audience must match on both helpers, or verification throws.
            JwtClaims claims = verifier.tokenToClaims(signer.createJwt(subject));
            System.out.println("verified subject=" + claims.getSubject() + ", expires=" + claims.getExpirationTime());
        }

        try {
            // Throws, since the public-only store holds no key to sign with.
            verifier.createJwt("anyone");
        } catch (SecretKeyNotFoundException e) {
            System.out.println("public-only helper refuses to sign: " + e.getMessage());
        }
    }

    private static String toBase64(String json) {
        return Base64.encodeBase64String(json.getBytes(StandardCharsets.UTF_8));
    }
}
