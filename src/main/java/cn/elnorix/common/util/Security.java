/*
 * Issues and checks HS256 JWTs whose subject is a user id and which last two hours, and reads them
 * from the accessToken or debugToken cookie. The signing key and the AES key both come from the
 * jwt.secret setting, or from a built-in default when it is unset. Changing that setting therefore
 * invalidates issued tokens and stored encrypted passwords. parseToken turns a blank token, a bad
 * signature, a parse error or an expiry into null. The cookie helpers then report a null user id
 * or an expiry of zero.
 */
package cn.elnorix.common.util;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.symmetric.AES;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * 登录令牌(JWT, 放在 cookie accessToken / debugToken 中)与加解密
 */
public class Security {

    /** 令牌有效期: 2 小时 */
    public static final long TOKEN_LIFE = 2 * 60 * 60 * 1000L;

    public static String secret() {
        String secret = PropertyUtil.get("jwt.secret");
        return secret != null ? secret : "myapps-jwt-secret";
    }

    /** 令牌(登录令牌与 rest 接口的 accessToken)的签名密钥 */
    public static byte[] signingKey() {
        return secret().getBytes(StandardCharsets.UTF_8);
    }

    public static String getToken(String userId) {
        return Jwts.builder().setSubject(userId).setIssuedAt(new Date())
                .setExpiration(new Date(System.currentTimeMillis() + TOKEN_LIFE))
                .signWith(SignatureAlgorithm.HS256, signingKey()).compact();
    }

    /** 校验令牌, 无效或过期时为 null */
    public static Claims parseToken(String token) {
        if (StringUtil.isBlank(token)) {
            return null;
        }
        try {
            return Jwts.parser().setSigningKey(signingKey()).parseClaimsJws(token).getBody();
        } catch (Exception e) {
            return null;
        }
    }

    private static Claims fromCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    // The first cookie with that name decides the result; a later cookie with the
                    // same name is never checked.
                    return parseToken(cookie.getValue());
                }
            }
        }
        return null;
    }

    public static String getUserIdFromToken(HttpServletRequest request) {
        Claims claims = fromCookie(request, "accessToken");
        return claims == null ? null : claims.getSubject();
    }

    public static long getUserExpiresAtFromToken(HttpServletRequest request) {
        Claims claims = fromCookie(request, "accessToken");
        // The expiry is in epoch milliseconds; 0 means there is no valid token.
        return claims == null ? 0 : claims.getExpiration().getTime();
    }

    public static String getDebugUserIdFromToken(HttpServletRequest request) {
        Claims claims = fromCookie(request, "debugToken");
        return claims == null ? null : claims.getSubject();
    }

    public static long getDebugUserExpiresAtFromToken(HttpServletRequest request) {
        Claims claims = fromCookie(request, "debugToken");
        return claims == null ? 0 : claims.getExpiration().getTime();
    }

    public static String decodeBASE64(String s) {
        // The decoded bytes are read as UTF-8; malformed Base64 throws IllegalArgumentException.
        return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
    }

    private static AES aes() {
        // The AES key is the first 16 hex characters of the secret's SHA-256 digest. Those 16
        // characters give 16 bytes, so AES-128 is used.
        return SecureUtil.aes(SecureUtil.sha256(secret()).substring(0, 16).getBytes(StandardCharsets.UTF_8));
    }

    /** 可还原的加密(签章密码) */
    public static String encryptPassword(String password) {
        // The output is hex text; decryptPassword reverses it with the same derived key.
        return aes().encryptHex(password);
    }

    public static String decryptPassword(String encrypted) {
        return aes().decryptStr(encrypted);
    }
}
