/*
 * Turns a string into Base64 ciphertext and back with one AES key, which setKey must install
 * before either call. Each call builds a fresh Cipher, so an instance keeps only the key between
 * calls.
 */
package com.renvavia.foreandroidapp.crypto;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES with the key Crypto derives; the ciphertext is kept as Base64 text in a string preference.
 */
public class AES {
	/**
	 * Both directions must use the same transformation. PKCS5 padding lets any string length be
	 * encrypted, and ciphertext whose padding doesn't check out fails with BadPaddingException.
	 */
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";
	private static final String CHARSET = "UTF-8";

	private SecretKeySpec key;

	public void setKey(byte[] key)
	{
		// SecretKeySpec doesn't check the length; a key that isn't 16, 24 or 32 bytes long is
		// rejected later, by cipher.init, with InvalidKeyException.
		this.key = new SecretKeySpec(key, "AES");
	}

	public String Encrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// NO_WRAP keeps the Base64 text on one line, matching the NO_WRAP decode in Decrypt.
		return Base64.encodeToString(cipher.doFinal(data.getBytes(CHARSET)), Base64.NO_WRAP);
	}

	public String Decrypt(String data) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key);
		// Text that isn't valid Base64 makes Base64.decode throw IllegalArgumentException, which
		// this method doesn't declare.
		return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), CHARSET);
	}
}
