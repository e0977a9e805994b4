package com.melnelor.dasc.helper.jwt;

import com.melnelor.bdf.base.common.exception.BusinessException;
import com.melnelor.bdf.util.base.FileUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.jose4j.json.JsonUtil;
import org.jose4j.jwa.AlgorithmConstraints;
import org.jose4j.jwk.JsonWebKey;
import org.jose4j.jwk.JsonWebKeySet;
import org.jose4j.jwk.RsaJsonWebKey;
import org.jose4j.jwk.RsaJwkGenerator;
import org.jose4j.jws.JsonWebSignature;
import org.jose4j.jwt.JwtClaims;
import org.jose4j.jwt.NumericDate;
import org.jose4j.jwt.consumer.InvalidJwtException;
import org.jose4j.jwt.consumer.JwtConsumer;
import org.jose4j.jwt.consumer.JwtConsumerBuilder;
import org.jose4j.lang.JoseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * @description: 创建与解析JWT的工具类，支持秘钥对或秘钥库的方式。
 *  1. 秘钥对, 使用了共享秘钥非对称加密方式，一方拥有公钥与私钥，他方仅有公钥。
 *  2. 公钥与私钥用Base64编码以字符串传值，以下简称加密密钥。
 *  3. 一方应用持有私钥，另一方应用持有公钥，便能实现一方发起令牌，另一方解析令牌。
 *  4. 基于这样的设计，可以将外部签发的令牌交由本应用解析，或将本应用签发令牌交由外部解析。
 */
public class JoseJwtHelper {
    /**
     * logger
     */
    private static final Logger logger = LoggerFactory.getLogger(JoseJwtHelper.class);

    /**
     * 密钥库中生成的密钥长度
     */
    private static final int DEFAULT_KEYSTORE_BITS = 2048;

    private String issuer;
    private String audience;
    private long expirationSeconds;
    public static final String DEFAULT_ALGORITHM = "RS256";
    private String algorithm = DEFAULT_ALGORITHM;

    /**
     * 缓存 JwtConsumer
     * JwtConsumer should be created and reused
     */
    private JwtConsumer jwtConsumer;

    /**
     * 可以从密钥库中加载秘钥
     */
    private PrivateKey privateKey = null;
    private PublicKey publicKey = null;

    /**
     * 构建JwtHelper
     *
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param base64KeyStore    秘钥库，内嵌了公钥与/或私钥
     * @throws JoseException 处理JWT异常
     */
    public JoseJwtHelper(String issuer, String audience, long expirationSeconds, String base64KeyStore) throws JoseException {
        this.issuer = issuer;
        this.audience = audience;
        this.expirationSeconds = expirationSeconds;
        // Fails on an empty or malformed keystore. A public-only keystore leaves privateKey null,
        // so only verification works.
        RsaJsonWebKey rsaJsonWebKey = loadKeyFromBase64KeyStore(base64KeyStore);
        if (rsaJsonWebKey != null) {
            publicKey = rsaJsonWebKey.getPublicKey();
            privateKey = rsaJsonWebKey.getRsaPrivateKey();
        }
        logger.debug("create JwtHelper instance : issuer=[{}], audience=[{}], expirationSeconds=[{}], publicKey loaded={}, privateKey loaded={}", issuer, audience, expirationSeconds, publicKey != null, privateKey != null);
    }

    /**
     * 生成令牌
     *
     * @param privateKey        用于生成令牌的秘钥
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param subject           令牌主题
     * @return 令牌
     */
    public static String generateJwt(PrivateKey privateKey, String issuer, String audience, long expirationSeconds, String subject) {
        // Turns checked failures into an unchecked BusinessException, so callers of this variant
        // need no throws clause.
        try {
            // Always signs with DEFAULT_ALGORITHM, so the key must be an RSA private key.
            return createJwt(privateKey, issuer, audience, expirationSeconds, subject);
        } catch (Exception e) {
            throw new BusinessException(e, "创建令牌失败，请联系管理员");
        }
    }

    /**
     * 创建 JwtClaims
     *
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param subject           主题
     * @return JwtClaims
     */
    public static JwtClaims createClaims(String issuer, String audience, long expirationSeconds, String subject) {
        logger.debug("create JwtClaims : issuer=[{}], audience=[{}], expirationSeconds=[{}], subject=[{}]", issuer, audience, expirationSeconds, subject);
        JwtClaims jwtClaims = new JwtClaims();
        jwtClaims.setIssuer(issuer);
        jwtClaims.setAudience(audience);
        NumericDate now = NumericDate.now();
        jwtClaims.setIssuedAt(now);
        // The expiry is the issue time plus expirationSeconds. For example, 3600 makes the token
        // valid for one hour from now.
        now.addSeconds(expirationSeconds);
        jwtClaims.setExpirationTime(now);
        jwtClaims.setSubject(subject);
        return jwtClaims;
    }

    /**
     * 使用BASE64形式的安全密钥以及基本JWT 令牌属性创建jwt。
     *
     * @param algorithm         签名加密方式
     * @param base64PrivateKeyStore BASE64形式的私钥，算法需要与加密方式匹配
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param subject           主题
     * @return jwt token
     * @throws JoseException       处理JWT异常
     * @throws CompactJwtException 处理JWT异常
     */
    public static String createJwt(String algorithm, String base64PrivateKeyStore, String issuer, String audience, long expirationSeconds, String subject) throws JoseException, CompactJwtException {
        // The string is read as a base64 JSON Web Key Set, not a bare key. The first key in the
        // set must be RSA and must carry its private part, or signing has no key.
        return createJwt(algorithm, loadKeyFromBase64KeyStore(base64PrivateKeyStore).getRsaPrivateKey(), issuer, audience, expirationSeconds, subject);
    }

    /**
     * 使用秘钥以及基本JWT 令牌属性创建jwt。
     *
     * @param privateKey        私钥
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param subject           主题
     * @return jwt token
     * @throws CompactJwtException 处理JWT异常
     */
    public static String createJwt(PrivateKey privateKey, String issuer, String audience, long expirationSeconds, String subject) throws CompactJwtException {
        return createJwt(DEFAULT_ALGORITHM, privateKey, createClaims(issuer, audience, expirationSeconds, subject));
    }

    /**
     * 使用秘钥以及基本JWT 令牌属性创建jwt。
     *
     * @param algorithm         签名加密方式
     * @param privateKey        私钥
     * @param issuer            签发令牌的应用
     * @param audience          令牌受众
     * @param expirationSeconds 令牌多少秒后过期
     * @param subject           主题
     * @return jwt token
     * @throws CompactJwtException 处理JWT异常
     */
    public static String createJwt(String algorithm, PrivateKey privateKey, String issuer, String audience, long expirationSeconds, String subject) throws CompactJwtException {
        return createJwt(algorithm, privateKey, createClaims(issuer, audience, expirationSeconds, subject));
    }

    /**
     * 创建 Jwt
     *
     * @param algorithm  签名加密方式
     * @param privateKey 私钥
     * @param jwtClaims  JwtClaims
     * @return jwt token
     * @throws CompactJwtException 处理JWT异常
     */
    public static String createJwt(String algorithm, Key privateKey, JwtClaims jwtClaims) throws CompactJwtException {
        // 添加 body
        String payload = jwtClaims.toJson();
        logger.debug("create jwt : payload=[{}]", payload);

        JsonWebSignature jws = new JsonWebSignature();
        // The whitelist holds only the requested algorithm, so the header set on the next line is
        // the only one the signature step accepts.
        jws.setAlgorithmConstraints(new AlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithm));
        jws.setAlgorithmHeaderValue(algorithm);
        // 设置签名秘钥
        jws.setKey(privateKey);
        jws.setPayload(payload);

        // Get the JWS Compact Serialization which is a dot separated string value with the signature
        try {
            // Fails with a CompactJwtException if the key does not match the algorithm or is
            // missing.
            return jws.getCompactSerialization();
        } catch (JoseException e) {
            throw new CompactJwtException("序列化Jwt失败", e);
        }
    }

    /**
     * 转换 JWS Token 为 JwtClaims
     *
     * @param key              秘钥
     * @param algorithm        签名加密方式
     * @param expectedIssuer   令牌发布者
     * @param expectedAudience 令牌受众
     * @param skewSeconds      允许服务器时钟差异 允许 rpc调用双方之间存在一定的时间差 这里取秒来演示，实际生产时需要实际测试设置
     * @param jwt              令牌
     * @return JwtClaims
     * @throws InvalidJwtException 验证令牌异常
     */
    public static JwtClaims tokenToClaims(Key key, String algorithm, String expectedIssuer, String expectedAudience, int skewSeconds, String jwt) throws InvalidJwtException {
        logger.trace("convert jwt to JwtClaims : jwt=[{}]", jwt);
        // A fresh consumer is built on every call. Rejection happens if exp or sub is missing, if
        // iss or aud differ from the expected values, if the signature fails, or if the header
        // names another algorithm.
        return createJwtConsumer(key, algorithm, expectedIssuer, expectedAudience, skewSeconds).processToClaims(jwt);
    }

    /**
     * 转换 JWS Token 为 JwtClaims
     *
     * @param key            秘钥
     * @param expectedIssuer 令牌发布者
     * @param audience       令牌受众
     * @param skewSeconds    允许服务器时钟差异 允许 rpc调用双方之间存在一定的时间差 这里取秒来演示，实际生产时需要实际测试设置
     * @param jwt            令牌
     * @return JwtClaims
     * @throws InvalidJwtException 验证令牌异常
     */
    public static JwtClaims tokenToClaims(Key key, String expectedIssuer, String audience, int skewSeconds, String jwt) throws InvalidJwtException {
        logger.trace("convert jwt to JwtClaims : jwt=[{}]", jwt);
        return createJwtConsumer(key, expectedIssuer, audience, skewSeconds).processToClaims(jwt);
    }

    /**
     * 创建 JwtConsumer
     *
     * @param publicKey        秘钥
     * @param expectedIssuer   令牌发布者
     * @param expectedAudience 令牌受众
     * @param skewSeconds      允许服务器时钟差异 允许 rpc调用双方之间存在一定的时间差 这里取秒来演示，实际生产时需要实际测试设置
     * @return JwtConsumer
     */
    public static JwtConsumer createJwtConsumer(Key publicKey, String expectedIssuer, String expectedAudience, int skewSeconds) {
        return createJwtConsumer(publicKey, DEFAULT_ALGORITHM, expectedIssuer, expectedAudience, skewSeconds);
    }

    /**
     * 创建 JwtConsumer
     *
     * @param key              公钥
     * @param algorithm        签名加密方式
     * @param expectedIssuer   token发布者
     * @param expectedAudience 令牌受众
     * @param skewSeconds      允许服务器时钟差异 允许 rpc调用双方之间存在一定的时间差 这里取秒来演示，实际生产时需要实际测试设置
     * @return JwtConsumer
     */
    public static JwtConsumer createJwtConsumer(Key key, String algorithm, String expectedIssuer, String expectedAudience, int skewSeconds) {
        logger.debug("create JwtConsumer : algorithm=[{}], issuer=[{}], audience=[{}], skewSeconds=[{}]", algorithm, expectedIssuer, expectedAudience, skewSeconds);
        // The skew widens both the expiry check and the not-before check by skewSeconds. For
        // example, 30 lets a token that expired 20 seconds ago still pass.
        return new JwtConsumerBuilder()
                .setAllowedClockSkewInSeconds(skewSeconds) // 允许服务器时钟差异 允许 rpc调用双方之间存在一定的时间差 这里取秒来演示，实际生产时需要实际测试设置
                .setRequireExpirationTime() // 令牌必须新设置到期时间
                .setRequireSubject() // 令牌必须设置主题
                .setExpectedIssuer(expectedIssuer) // 校验签发令牌的应用
                .setExpectedAudience(expectedAudience) // 检验受众
                .setVerificationKey(key) // 验证签名
                .setJwsAlgorithmConstraints(AlgorithmConstraints.ConstraintType.WHITELIST, algorithm) // 只允许指定的算法
                .build();
    }

    /**
     * 通过base64形式的公钥或私钥加载 key
     *
     * @param base64Key base64形式的公钥或私钥
     * @return JsonWebKey
     * @throws JoseException                JSON相关操作的异常
     * @throws UnsupportedEncodingException 不支持的编码解码
     */
    public static RsaJsonWebKey loadKeyFromBase64Key(String base64Key) throws JoseException, UnsupportedEncodingException {
        String json = new String(Base64.decodeBase64(base64Key), "UTF-8");
        Map<String, Object> parsed = JsonUtil.parseJson(json);
        // The cast fails with ClassCastException when the decoded JWK is not an RSA key.
        return (RsaJsonWebKey) JsonWebKey.Factory.newJwk(parsed);
    }


    /**
     * 通过base64形式加密的密钥库加载key
     *
     * @param base64KeyStore base64形式加密的密钥库
     * @throws JoseException JSON网络操作的异常
     */
    public static RsaJsonWebKey loadKeyFromBase64KeyStore(String base64KeyStore) throws JoseException {
        // The keystore may contain private key material, which is why only a fixed message is
        // logged below.
        String jwks = new String(Base64.decodeBase64(base64KeyStore));
        // 密钥库可能含有私钥，不输出其内容
        logger.debug("loaded jwks");
        return loadKeyFromKeyStore(jwks);
    }

    /**
     * 通过JSON WEB KEY SET加载密钥
     *
     * @param jwks JSON WEB KEY SET 密钥库，内嵌了公钥与/或私钥
     * @throws JoseException JSON网络操作的异常
     */
    public static RsaJsonWebKey loadKeyFromKeyStore(String jwks) throws JoseException {
        JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(jwks);
        // 运行时我们仅能使用jwks中的第一个秘钥
        return (RsaJsonWebKey) jsonWebKeySet.getJsonWebKeys().get(0);
    }

    /**
     * 通过文件形式的JSON WEB KEY SET加载密钥
     *
     * @param jwksFile 文件形式的JSON WEB KEY SET 密钥库文件，内嵌了公钥与/或私钥。
     * @throws IOException   IoException
     * @throws JoseException JSON对象操作的异常
     */
    public static RsaJsonWebKey loadKeyFromKeyStoreFile(String jwksFile) throws JoseException, IOException {
        // The path is resolved on the classpath, not the file system.
        ClassPathResource classPathResource = new ClassPathResource(jwksFile);
        String jwks = FileUtil.toString(classPathResource.getInputStream(), StandardCharsets.UTF_8);
        // The file content may include the private key, so only the file name is logged.
        logger.debug("read jwks from file {}", jwksFile);

        // Encoded only so the value can be copied from the log for use with the base64 loaders.
        // The parse below uses the raw JSON.
        String base64KeyStore = Base64.encodeBase64String(jwks.getBytes(StandardCharsets.UTF_8));
        logger.debug("base64 encoded jwks :\n{}\n\n", base64KeyStore);

        return loadKeyFromKeyStore(jwks);
    }


    /**
     * 生成RSA公钥与私钥对
     *
     * @return RSA JSON WEB KEY
     * @throws JoseException 处理JWT异常
     */
    public static RsaJsonWebKey generateKeys() throws JoseException {
        // Generate an RSA key pair, which will be used for signing and verification of the JWT, wrapped in a JWK
        return generateKeys(DEFAULT_KEYSTORE_BITS);
    }

    /**
     * 生成RSA公钥与私钥对, 并打印 base64加密后的公钥和私钥
     *
     * @return RSA JSON WEB KEY
     * @throws JoseException 处理JWT异常
     */
    public static RsaJsonWebKey generateKeys(int keyStoreBits) throws JoseException {
        RsaJsonWebKey jsonWebKey = RsaJwkGenerator.generateJwk(keyStoreBits);
        logger.debug("generate jwk");
        // The returned strings are discarded. These calls exist to log both encodings, including
        // the private key.
        getBase64PublicKey(jsonWebKey);
        getBase64PrivateKey(jsonWebKey);

        return jsonWebKey;
    }

    /**
     * 生成公钥与私钥对, 并分别打印 base64加密后的公钥和私钥库, JSON WEB KEY SET
     *
     * @return JSON WEB KEY SET
     * @throws JoseException 密钥的创建、验证和处理的JOSE操作的异常
     */
    public static JsonWebKeySet generateKeyStore(int keyStoreBits) throws JoseException {
        logger.debug("generate json web key set");
        RsaJsonWebKey jsonWebKey = RsaJwkGenerator.generateJwk(keyStoreBits);

        JsonWebKeySet jsonWebKeySet = new JsonWebKeySet(jsonWebKey);

        // The default toJson output leaves out the private part, so this string is the one to give
        // to token consumers.
        String base64PublicJwks = Base64.encodeBase64String(jsonWebKeySet.toJson().getBytes(StandardCharsets.UTF_8));
        logger.debug("base64 jwks include public key for consumer : {}", base64PublicJwks);
        // This string includes the private key and belongs only to the side that signs tokens.
        String base64PrivateJwks = Base64.encodeBase64String(jsonWebKeySet.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE).getBytes(StandardCharsets.UTF_8));
        logger.debug("base64 jwks include private key and public key for consumer : {}", base64PrivateJwks);

        return jsonWebKeySet;
    }


    /**
     * 生成 base64 加密后的公钥
     *
     * @param jsonWebKey jsonWebKey
     * @return base64 字符串
     */
    public static String getBase64PublicKey(JsonWebKey jsonWebKey) {
        String base64PublicKey = Base64.encodeBase64String(jsonWebKey.toJson().getBytes(StandardCharsets.UTF_8));
        logger.debug("base64 public key : {}", base64PublicKey);
        return base64PublicKey;
    }

    /**
     * 生成 base64 加密后的私钥
     *
     * @param jsonWebKey jsonWebKey
     * @return base64 字符串
     */
    public static String getBase64PrivateKey(JsonWebKey jsonWebKey) {
        String base64PrivateKey = Base64.encodeBase64String(jsonWebKey.toJson(JsonWebKey.OutputControlLevel.INCLUDE_PRIVATE).getBytes(StandardCharsets.UTF_8));
        logger.debug("base64 private key : {}", base64PrivateKey);
        return base64PrivateKey;
    }

    public JwtConsumer getJwtConsumer() throws SecretKeyNotFoundException {
        // The consumer is built once and reused afterwards. If the public key is missing, the
        // exception repeats on every call because nothing is cached.
        if (jwtConsumer == null) {
            jwtConsumer = createJwtConsumer(getPublicKey(), algorithm);
        }
        return jwtConsumer;
    }

    public JwtClaims createClaims(String subject) {
        return createClaims(issuer, audience, expirationSeconds, subject);
    }

    public PrivateKey getPrivateKey() throws SecretKeyNotFoundException {
        if (privateKey == null) {
            // Reached when the keystore held only a public key, so this instance cannot sign
            // tokens.
            throw new SecretKeyNotFoundException("密钥库中未找到私钥");
        }
        return privateKey;
    }

    public PublicKey getPublicKey() throws SecretKeyNotFoundException {
        if (publicKey == null) {
            throw new SecretKeyNotFoundException("密钥库中未找到公钥");
        }
        return publicKey;
    }

    public String createJwt(JwtClaims jwtClaims) throws SecretKeyNotFoundException, CompactJwtException {
        // Signs with this instance's algorithm, which stays RS256 because no setter changes it.
        return createJwt(algorithm, getPrivateKey(), jwtClaims);
    }

    public String createJwt(String subject) throws CompactJwtException, SecretKeyNotFoundException {
        return createJwt(createClaims(subject));
    }

    /**
     * The audience override applies to this token only. The cached consumer still expects the
     * configured audience, so this instance rejects its own token unless the two match.
     */
    public String createJwt(String audience, String subject) throws SecretKeyNotFoundException, CompactJwtException {
        return createJwt(createClaims(issuer, audience, expirationSeconds, subject));
    }

    public String createJwt(String issuer, String audience, long expirationSeconds, String subject) throws SecretKeyNotFoundException, CompactJwtException {
        return createJwt(createClaims(issuer, audience, expirationSeconds, subject));
    }

    public JwtClaims tokenToClaims(String jwt) throws InvalidJwtException, SecretKeyNotFoundException {
        logger.trace("convert jwt to JwtClaims : jwt=[{}]", jwt);
        // Validates against the configured issuer and audience with a 30-second clock skew.
        return getJwtConsumer().processToClaims(jwt);
    }

    public JwtConsumer createJwtConsumer() throws SecretKeyNotFoundException {
        return createJwtConsumer(getPublicKey(), algorithm);
    }

    public JwtConsumer createJwtConsumer(Key publicKey, String algorithm) {
        // Fixed 30-second clock skew for consumers built from this instance's issuer and audience.
        return createJwtConsumer(publicKey, algorithm, issuer, audience, 30);
    }


}
