/*
 * Converts passwords between plain text and a "lopw:"-prefixed hex form, using AES keys read per
 * NpwskType from npwsk.properties in the box configuration directory. Keys are cached in
 * secretKeyMap by initPasswordProvider. In product mode they are loaded in the constructor;
 * otherwise they are loaded under a lock the first time a type has no key. In product mode
 * decodePassword accepts only prefixed values, while elsewhere unprefixed values pass through
 * unchanged. encode writes the ciphertext as a signed BigInteger in hex, and decode reverses that.
 */
package cn.talreren.common.security;

import cn.talreren.common.CommonConstants;
import cn.talreren.common.util.LogUtil;
import cn.talreren.exception.PasswordProviderException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultPasswordProvider implements PasswordProvider {
	private static Logger logger = LoggerFactory
			.getLogger(DefaultPasswordProvider.class);

	private final String DEFAULT_NPWSK_CFGFILE = "npwsk.properties";
	private boolean isProduct = false;
	/**
	 * A type with no usable entry in the file has no key here.
	 */
	private ConcurrentHashMap<NpwskType, SecretKeySpec> secretKeyMap = new ConcurrentHashMap<NpwskType, SecretKeySpec>();
	private String prefix = "lopw:";
	private ReentrantLock lock = new ReentrantLock();
	
	private String boxCfgPath;
	
	public DefaultPasswordProvider(String boxCfgPath) {
		this.boxCfgPath = boxCfgPath;
		
		//产品模式下预先加载密钥，且只接受加密后的密码
		String isProduct = System.getProperty(CommonConstants.SYSTEM_KEY_ISPRODUCT, "false");
		if (isProduct.equalsIgnoreCase("true")) {
			this.isProduct = true;
			try {
				initPasswordProvider();
			} catch (PasswordProviderException e) {
				//密钥文件缺失或无法读取时忽略
			}
		}
	}
	
	private void initPasswordProvider() throws PasswordProviderException {
		String npwskPath = String.format("%s/%s", boxCfgPath,
				DEFAULT_NPWSK_CFGFILE);
		File npwskFile = new File(npwskPath);
		Properties npwsk = new Properties();
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(npwskFile);
			npwsk.load(fis);
			// All types are reread on every call and existing entries are overwritten; a missing
			// or blank value is warned about and leaves that type without a key.
			for (NpwskType sk : NpwskType.values()) {
				String sk_value = npwsk.getProperty(sk.name());
				if (null == sk_value || sk_value.trim().isEmpty()) {
					String message = String
							.format("Can not find the key %s. And please check the value for the following keys: %s",
									sk.name(), Arrays.toString(NpwskType.values()));
					LogUtil.warn(logger,message);
				} else {
					sk_value = sk_value.trim();
					int key_length = sk_value.getBytes().length;
					// A length other than 16 bytes in the platform charset is only warned about
					// and still stored; Cipher.init judges the key when it is used.
					if (key_length != 16) {
						String message = String
								.format("Invalid key<%s> value. And please check the value for the following keys: %s",
										sk.name(), Arrays.toString(NpwskType.values()));
						LogUtil.warn(logger,message);
					}
					
					SecretKeySpec secretKey = new SecretKeySpec(
							sk_value.getBytes(), "AES");
					secretKeyMap.put(sk, secretKey);
				}
			}
		} catch (FileNotFoundException e) {
			String message = String.format("Can not find  %s in path %s.",
					DEFAULT_NPWSK_CFGFILE, npwskPath);
			throw new PasswordProviderException(message, e);
		} catch (IOException e) {
			String message = String.format("Can not read file %s.",
					npwskPath);
			throw new PasswordProviderException(message, e);
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public String decodePassword(String encodePassWD, NpwskType type) throws PasswordProviderException {
		if (encodePassWD == null) {
			return null;
		}
		
		// Product mode never loads keys lazily, so if the constructor's load failed, every
		// prefixed value ends in PasswordProviderException.
		if (isProduct) {
			if (encodePassWD.startsWith(prefix)) {
				return invokeDecode(encodePassWD, type);
			} else {
				String msg = "Illegal passwd";
				throw new PasswordProviderException(msg);
			}
		}
		
		// Outside product mode, "secret" is returned as is, while "lopw:<hex>" is decrypted,
		// loading the file first if this type has no key. The second check under the lock stops
		// concurrent callers from loading it twice.
		if (encodePassWD.startsWith(prefix)) {
			if (secretKeyMap.get(type) == null) {
				try {
					lock.lock();
					if (secretKeyMap.get(type) == null) {
						initPasswordProvider();
					}
				} finally {
					lock.unlock();
				}
			}
			return invokeDecode(encodePassWD, type);
		} else {
			return encodePassWD;
		}
	}

	private String invokeDecode(String encodePassWD, NpwskType type)
			throws PasswordProviderException {
		String encodePasswd = encodePassWD.substring(prefix.length());
		try {
			// A missing key or bad hex surfaces as a PasswordProviderException that carries only
			// the original message, not the cause.
			return decode(secretKeyMap.get(type), encodePasswd);
		} catch (Exception e) {
			String msg = String.format(
					"Encoded password decode fail, cause: %s", e.getMessage());
			throw new PasswordProviderException(msg);
		}
	}

	private String decode(SecretKey key, String datas) throws Exception {
		// Accepts the leading minus sign that encode emits when the ciphertext's first byte has
		// its top bit set.
		BigInteger n = new BigInteger(datas, 16);
		// toByteArray 会去掉密文开头多余的符号字节(0x00或0xFF)，按AES块长补回
		byte[] bytes = n.toByteArray();
		// Rounds up to whole 16-byte blocks and refills the front with the sign byte. A 32-byte
		// ciphertext starting 0x00 0x7A comes back as 31 bytes; (31+15)/16*16 = 32 restores its
		// length and the first byte becomes 0x00 again.
		byte[] encoding = new byte[(bytes.length + 15) / 16 * 16];
		Arrays.fill(encoding, (byte) (n.signum() < 0 ? -1 : 0));
		System.arraycopy(bytes, 0, encoding, encoding.length - bytes.length, bytes.length);
		// Same transformation string as encode, so both sides get the same provider default mode
		// and padding.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] decode = cipher.doFinal(encoding);
		// Uses the platform default charset, as encode's getBytes does.
		return new String(decode);
	}
	
	@Override
	public String encodePassword(String passwd, NpwskType type)
			throws PasswordProviderException {
		if (passwd == null) {
			return null;
		}

		// Unlike decodePassword, this lazy load also runs in product mode.
		if (secretKeyMap.get(type) == null) {
			try {
				lock.lock();
				if (secretKeyMap.get(type) == null) {
					initPasswordProvider();
				}
			} finally {
				lock.unlock();
			}
		}

		try {
			return prefix + encode(secretKeyMap.get(type), passwd);
		} catch (Exception e) {
			throw new PasswordProviderException(
					"PasswordEncode error,cause:" + e.getMessage(), e);
		}
	}
	
	private static String encode(SecretKey key, String datas) throws Exception {
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] encoding = cipher.doFinal(datas.getBytes());
		// Reads the ciphertext as signed two's complement, so the hex may begin with '-' and
		// leading redundant sign bytes are dropped until decode pads them back.
		BigInteger n = new BigInteger(encoding);
		return n.toString(16);
	}
}
