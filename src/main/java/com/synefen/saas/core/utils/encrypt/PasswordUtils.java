/*
 * Hashes passwords with BCrypt and checks a plain password against a stored hash.
 */
package com.synefen.saas.core.utils.encrypt;

import cn.hutool.crypto.digest.BCrypt;

/**
 * 密码的散列(BCrypt)与比对
 */
public class PasswordUtils {

    public static String encode(String password) {
        return BCrypt.hashpw(password);
    }

    public static boolean isMatched(String encodedPassword, String password) {
        // A null on either side counts as no match.
        if (encodedPassword == null || password == null) {
            return false;
        }
        try {
            return BCrypt.checkpw(password, encodedPassword);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }
}
