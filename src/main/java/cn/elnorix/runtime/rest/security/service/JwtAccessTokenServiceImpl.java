/*
 * Issues and checks HS256 JWTs signed with Security.signingKey(). The subject is the user id,
 * appId is a claim, and the token expires Security.TOKEN_LIFE milliseconds after issue.
 */
package cn.elnorix.runtime.rest.security.service;

import cn.elnorix.common.util.Security;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.ExpiredJwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Date;

import org.springframework.stereotype.Service;

/**
 * rest 接口的 accessToken (JWT, 主题为用户id, 含 appId)
 */
@Service("jwtAccessTokenService")
public class JwtAccessTokenServiceImpl implements AccessTokenService {

    @Override
    public String generateAccessToken(String userId, String appId) {
        return Jwts.builder().setSubject(userId).claim("appId", appId)
                .setExpiration(new Date(System.currentTimeMillis() + Security.TOKEN_LIFE))
                .signWith(SignatureAlgorithm.HS256, Security.signingKey()).compact();
    }

    @Override
    public Boolean checkAccessToken(String accessToken, String appId) throws ExpiredJwtException, Exception {
        // A bad signature or a malformed token throws, and an expired one throws
        // ExpiredJwtException. A false result therefore only means the appId is null or differs
        // from the token's claim.
        Claims claims = Jwts.parser().setSigningKey(Security.signingKey())
                .parseClaimsJws(accessToken).getBody();
        return appId != null && appId.equals(claims.get("appId"));
    }
}
