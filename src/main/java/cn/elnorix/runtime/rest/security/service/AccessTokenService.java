package cn.elnorix.runtime.rest.security.service;

import io.jsonwebtoken.ExpiredJwtException;

/**
 * AccessToken生成和校验服务接口
 */
public interface AccessTokenService {

    /**
     * 生成AccessToken
     * @return
     */
    public String generateAccessToken(String userId, String appId);

    /**
     * 验证AccessToken
     * @param accessToken
     * @return
     */
    public Boolean checkAccessToken(String accessToken,  String appId) throws ExpiredJwtException, Exception;
}
