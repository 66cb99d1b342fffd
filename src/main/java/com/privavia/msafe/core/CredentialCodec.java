/*
 * Turns credentials into pipe-joined text, encrypts it with AES under a key taken from
 * SessionManager, and tags the result with a format prefix. decodeAny reads that prefix and sends
 * the rest to the matching decoder. Version 0 and version 1 use the salted key, version 2 uses the
 * encryption key, and untagged data uses the master password. All keys are read from
 * SessionManager when the call runs, so the master password must be set before encoding or
 * decoding, and it must match the value used when the data was written.
 */
package com.privavia.msafe.core;

import android.util.Base64;
import android.util.Log;

import com.privavia.msafe.credentials.Credential;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class CredentialCodec {
	private static final String tag = CredentialCodec.class.getSimpleName();
		
	/**
	 * The output is "0|" followed by one Base64 layer. Base64.DEFAULT may put line breaks inside
	 * this string.
	 */
	public static String encodeVersion0(Credential credential) {
		String title = credential.getTitle();
		String username = credential.getUsername();
		String password = credential.getPassword();
		return "0|"+encryptAes(SessionManager.getSaltedKey(), title+"|"+username+"|"+password);
	}
	
	/**
	 * Without a URL, the plaintext is "Mail|bob|pw"; with one it is "Mail|bob|pw|note". The outer
	 * NO_WRAP Base64 layer turns the line-broken DEFAULT ciphertext into a single line, which is
	 * why it is used for one-credential-per-line exports.
	 */
	public static String encodeVersion2(Credential credential, boolean includeUrl) {
		String title = credential.getTitle();
		String username = credential.getUsername();
		String password = credential.getPassword();
		String url = credential.getUrl();
		StringBuilder sb = new StringBuilder();
		sb.append(title);
		sb.append("|");
		sb.append(username);
		sb.append("|");
		sb.append(password);
		if(includeUrl && url!=null) {
			sb.append("|");
			sb.append(url);
		}
		return "2|"+base64Encode(encryptAes(SessionManager.getEncryptionKey(), sb.toString())); 
	}
	
	/**
	 * Encodes the UTF-8 bytes without line breaks. It logs and returns null if encoding fails.
	 */
	public static String base64Encode(String plainText) {
		String encoded = null;
		try {
			encoded = Base64.encodeToString(plainText.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e(tag, "error encoding to base64", e);
		}
		return encoded;
	}
	
	/**
	 * The "AES" transformation uses the provider's default mode and padding. Any exception is
	 * printed and gives null.
	 */
	private static String encryptAes(String key, String plainText) {
		String encrypted = null;
		try {
			Key k = deriveAesKey(key);
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, k);
			encrypted = Base64.encodeToString(cipher.doFinal(plainText.getBytes("UTF-8")), Base64.DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encrypted;		
	}
	
	/**
	 * Decodes to bytes and builds a String with the platform default charset. It logs and returns
	 * null on failure.
	 */
	public static String base64Decode(String encoded) {
		String decoded = null;
		try {
			byte[] dec = Base64.decode(encoded, Base64.DEFAULT);
			decoded = new String(dec);
		} catch (Exception e) {
			Log.e(tag, "error decoding from base64", e);
		}
		return decoded;
	}	
	
	/**
	 * Unlike encryptAes, every failure here is thrown to the caller. The input must be the Base64
	 * text of the ciphertext.
	 */
	private static String decryptAes(String key, String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Key k = deriveAesKey(key);
		Cipher cipher = Cipher.getInstance("AES");		
		cipher.init(Cipher.DECRYPT_MODE, k);
		byte[] enc = Base64.decode(encrypted, Base64.DEFAULT);
		byte[] ret = cipher.doFinal(enc);
		return new String(ret);
	}
	
	/**
	 * The tag is always two characters long, so substring(2) removes it. For example, "2|abc"
	 * calls decodeVersion2("abc"). Text with no known prefix is treated as untagged data.
	 */
	public static Credential decodeAny(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		Credential credential = null;

		if(encrypted.startsWith("2|")) {
			credential = decodeVersion2(encrypted.substring(2, encrypted.length()));
		} else if(encrypted.startsWith("1|")) {
			credential = decodeVersion1(encrypted.substring(2, encrypted.length()));
		} else if(encrypted.startsWith("0|")) {
			credential = decodeVersion0(encrypted.substring(2, encrypted.length()));
		} else {
			credential = decodeUnversioned(encrypted);
		}
		return credential;
	}
	
	/**
	 * Removes the outer Base64 layer first, then decrypts with the salted key. The title ends at
	 * the first pipe, the username at the second, and the password takes the rest. If there are
	 * fewer than two pipes, indexOf returns -1 and substring throws.
	 */
	public static Credential decodeVersion1(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		encrypted = base64Decode(encrypted);
		String content = decryptAes(SessionManager.getSaltedKey(), encrypted);

		int index0 = content.indexOf("|", 0);
		int index1 = content.indexOf("|", index0+1);
		int index2 = content.length();
		
		String title = content.substring(0, index0);
		String username = content.substring(index0+1, index1);
		String password = content.substring(index1+1, index2);
		return new Credential(title, username, password, "");
	}
	
	/**
	 * For "Mail|bob|pw", index0 is 4, index1 is 8 and index2 is -1, which then becomes the length
	 * 11. That gives password "pw" and url null. For "Mail|bob|pw|x", the url is "x", and any
	 * later pipes stay inside the url.
	 */
	public static Credential decodeVersion2(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		encrypted = base64Decode(encrypted);

		String content = decryptAes(SessionManager.getEncryptionKey(), encrypted);

		int index0 = content.indexOf("|", 0);
		int index1 = content.indexOf("|", index0+1);
		int index2 = content.indexOf("|", index1+1);
		String url = null;
		if(index2!=-1) {
			url = content.substring(index2+1, content.length());
		} else {
			index2 = content.length();
		}
		
		String title = content.substring(0, index0);
		String username = content.substring(index0+1, index1);
		String password = content.substring(index1+1, index2);

		return new Credential(title, username, password, url);
	}
	
	/**
	 * There is no outer Base64 step here, because encodeVersion0 emits the ciphertext's Base64
	 * directly.
	 */
	public static Credential decodeVersion0(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String content = decryptAes(SessionManager.getSaltedKey(), encrypted);

		int index0 = content.indexOf("|", 0);
		int index1 = content.indexOf("|", index0+1);
		int index2 = content.length();
		
		String title = content.substring(0, index0);
		String username = content.substring(index0+1, index1);
		String password = content.substring(index1+1, index2);
		return new Credential(title, username, password, "");
	}

	/**
	 * Uses the raw master password as the key material. Plaintext without any pipe becomes a
	 * password-only credential with empty title, username and url.
	 */
	public static Credential decodeUnversioned(String encrypted) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
		String content = decryptAes(SessionManager.getMasterPassword(), encrypted);
		Credential credential = null;

		if(content.contains("|")) {
			int index0 = content.indexOf("|", 0);
			int index1 = content.indexOf("|", index0+1);
			int index2 = content.length();
			
			String title = content.substring(0, index0);
			String username = content.substring(index0+1, index1);
			String password = content.substring(index1+1, index2);
			credential = new Credential(title, username, password, "");
		} else {
			credential = new Credential("", "", content, "");
		}	
		return credential;
	}
		
	/**
	 * BigInteger drops leading zero digits, so the hex string can be shorter than 32 characters. A
	 * digest whose first byte is 0x0a yields 31 characters. The message is read with the default
	 * charset, and the method returns null on failure.
	 */
	public static String md5Hex(String message) {
	  try {
	    MessageDigest md = MessageDigest.getInstance("MD5");
	    return new BigInteger(1, md.digest(message.getBytes())).toString(16);
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return null;
	}
	
	/**
	 * SHA-1 gives 20 bytes, and only the first 16 are kept, which makes an AES-128 key. The same
	 * input string always gives the same key, which is why decoding needs the same SessionManager
	 * value that encoding used.
	 */
	private static Key deriveAesKey(String password) throws UnsupportedEncodingException, NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		byte[] digest = md.digest(password.getBytes("UTF-8"));
		byte[] output = new byte[16];
		System.arraycopy(digest, 0, output, 0, output.length);
		return new SecretKeySpec(output, "AES");		
	}
}
