/*
 * Turns passwords into an encoded form and back, with the key chosen by NpwskType.
 */
package cn.talreren.common.security;

import cn.talreren.exception.PasswordProviderException;

public interface PasswordProvider {
	String decodePassword(String encodePassWD , NpwskType type) throws PasswordProviderException;
	String encodePassword(String passwd, NpwskType type) throws PasswordProviderException;
}
