/*
 * Encrypts and decrypts strings with a 256-bit key that is generated once, stored byte by byte in
 * private shared preferences, and rebuilt on every call. encrypt pads the text with spaces,
 * creates the stored key parts if the flag entry says they are missing, derives the key and passes
 * the padded text to AES. decrypt derives the same key, decrypts and trims trailing spaces. All
 * methods share the one preferences file named by KEY_STORAGE, and clearKeys resets the flag so
 * the next encrypt writes a fresh set of parts.
 */
package com.renvavia.foreandroidapp.crypto;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class Crypto {
	private static final String AES_CIPHER = "AES";
	private static final String SHA256_HASH = "SHA-256";
	private static final int AES_BLOCK_SIZE = 16;
	private static final int AES_ENCRYPTION_KEY_LENGHT_BITS = 256;
	/**
	 * 256 / 8 = 32, the byte count of each generated part and of each loop over stored entries.
	 */
	private static final int AES_ENCRYPTION_KEY_LENGHT_BYTES = AES_ENCRYPTION_KEY_LENGHT_BITS / 8; 
	
	/**
	 * Each part string is used as a preferences-key prefix with the byte index appended, so byte 5
	 * of part 1 lives under KEY_PART_1 followed by "5".
	 */
	private static final String KEY_PART_1 = "droghwa9ur4hb9wbr3r32tq54ewtg";
	private static final String KEY_PART_2 = "ehsr9eghse9r7gh7eshg8r7hesg0sre";
	private static final String KEY_PART_3 = "sdhzibfoiyeswroiy3wvriyvisfbvozyhisdvf";
	private static final String KEY_PART_4 = "wpebtgrtiyvbryvy3v4y8q2vdyv3ydovy3vydrv";
	private static final String KEY_PART_5 = "kljdrsgti4lugizg74ct7i4g7cg74sgc7sgc";
	private static final String KEYS_INITIALIZED = "sep48h9swt4g93swtgsp9340rtgs9ew";
	private static final String KEY_STORAGE = "dpsogh0esryhg89asegfer8h4g89asbf";
	
	private Context context;
	
	/**
	 * Only the context is kept here; preferences are first read or written when encrypt, decrypt
	 * or clearKeys runs.
	 */
	public Crypto(Context context) throws InvalidKeyException, UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		this.context=context;
	}
	
	/**
	 * Five random 256-bit AES keys from KeyGenerator supply the raw bytes of the parts. putInt
	 * widens each byte with its sign, so 0xFF is stored as -1, and getKey's cast back to byte
	 * restores it. The flag goes into the same commit as the parts, so both are present once
	 * commit returns.
	 */
	private void initKeys() throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{
		KeyGenerator keyGenerator = KeyGenerator.getInstance(AES_CIPHER);
		keyGenerator.init(AES_ENCRYPTION_KEY_LENGHT_BITS);
		byte[] keyPart1 = keyGenerator.generateKey().getEncoded();
		byte[] keyPart2 = keyGenerator.generateKey().getEncoded();
		byte[] keyPart3 = keyGenerator.generateKey().getEncoded();
		byte[] keyPart4 = keyGenerator.generateKey().getEncoded();
		byte[] keyPart5 = keyGenerator.generateKey().getEncoded();
		
		SharedPreferences preferences = context.getSharedPreferences(KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		for(int i=0; i<AES_ENCRYPTION_KEY_LENGHT_BYTES; i++)
		{
			editor.putInt(KEY_PART_1+Integer.toString(i), keyPart1[i]);
			editor.putInt(KEY_PART_2+Integer.toString(i), keyPart2[i]);
			editor.putInt(KEY_PART_3+Integer.toString(i), keyPart3[i]);
			editor.putInt(KEY_PART_4+Integer.toString(i), keyPart4[i]);
			editor.putInt(KEY_PART_5+Integer.toString(i), keyPart5[i]);
		}
		editor.putBoolean(KEYS_INITIALIZED, true);
		editor.commit();
	}
	
	public String encrypt(String cleartext) throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		// A null cleartext throws NullPointerException at the length call, before any key work.
		StringBuilder sb = new StringBuilder();
		
		// pad with spaces up to a whole number of AES blocks
		int spaces = AES_BLOCK_SIZE-(cleartext.length()%AES_BLOCK_SIZE);
		// A 20-character text gives 20 % 16 = 4, so 12 spaces are added for 32 in total. A length
		// that is already a multiple of 16, including zero, gets a full extra block of 16 spaces.
		for(int i=0; i<spaces; i++)
		{
			sb.append(" ");
		}
		String data = cleartext+sb.toString();
		
		SharedPreferences preferences = context.getSharedPreferences(KEY_STORAGE, Context.MODE_PRIVATE);
		// Parts are generated only on the first encrypt after install or after clearKeys, so later
		// calls reuse them and earlier ciphertext keeps decrypting.
		if(preferences.getBoolean(KEYS_INITIALIZED, false) == false)
		{
			initKeys();
		}
		
		AES aes = new AES();
		aes.setKey(getKey());
		return aes.Encrypt(data);
	}
	
	public String decrypt(String ciphertext) throws UnsupportedEncodingException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		// No flag check is made here, so this relies on an earlier encrypt having written the
		// parts.
		AES aes = new AES();
		aes.setKey(getKey());
		StringBuilder sb = new StringBuilder(aes.Decrypt(ciphertext));
		
		// strip the space padding added by encrypt
		while(sb.length() > 0 && sb.charAt(sb.length()-1) == ' ')
		{
			sb.deleteCharAt(sb.length()-1);
		}
		
		return sb.toString();
	}
	
	/**
	 * MessageDigest.digest() resets the hash, so the chain computes k = H(p1‖p2), then k =
	 * H(k‖p3), H(k‖p4) and H(k‖p5). The final 32-byte SHA-256 digest matches the 256-bit AES key
	 * length.
	 */
	private byte[] getKey() throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] keyPart1 = new byte[AES_ENCRYPTION_KEY_LENGHT_BYTES];
		byte[] keyPart2 = new byte[AES_ENCRYPTION_KEY_LENGHT_BYTES];
		byte[] keyPart3 = new byte[AES_ENCRYPTION_KEY_LENGHT_BYTES];
		byte[] keyPart4 = new byte[AES_ENCRYPTION_KEY_LENGHT_BYTES];
		byte[] keyPart5 = new byte[AES_ENCRYPTION_KEY_LENGHT_BYTES];
		SharedPreferences preferences = context.getSharedPreferences(KEY_STORAGE, Context.MODE_PRIVATE);
		for(int i=0; i<AES_ENCRYPTION_KEY_LENGHT_BYTES; i++)
		{
			keyPart1[i] = (byte) preferences.getInt(KEY_PART_1+Integer.toString(i), 0);
			keyPart2[i] = (byte) preferences.getInt(KEY_PART_2+Integer.toString(i), 0);
			keyPart3[i] = (byte) preferences.getInt(KEY_PART_3+Integer.toString(i), 0);
			keyPart4[i] = (byte) preferences.getInt(KEY_PART_4+Integer.toString(i), 0);
			keyPart5[i] = (byte) preferences.getInt(KEY_PART_5+Integer.toString(i), 0);
		}
		
		// chain the stored parts through SHA-256 to derive the final key
		MessageDigest hash = MessageDigest.getInstance(SHA256_HASH);
		hash.update(keyPart1);
		hash.update(keyPart2);
		byte[] key = hash.digest();
		hash.update(key);
		hash.update(keyPart3);
		key = hash.digest();
		hash.update(key);
		hash.update(keyPart4);
		key = hash.digest();
		hash.update(key);
		hash.update(keyPart5);
		key = hash.digest();

		return key;
	}
	
	/**
	 * Every part entry is overwritten with 0 and the flag is cleared in one commit, rather than
	 * removing the entries. The next encrypt's initKeys then overwrites those same entries.
	 */
	public void clearKeys()
	{
		SharedPreferences preferences = context.getSharedPreferences(KEY_STORAGE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(KEYS_INITIALIZED, false);
		for(int i=0; i<AES_ENCRYPTION_KEY_LENGHT_BYTES; i++)
		{
			editor.putInt(KEY_PART_1+Integer.toString(i), 0);
			editor.putInt(KEY_PART_2+Integer.toString(i), 0);
			editor.putInt(KEY_PART_3+Integer.toString(i), 0);
			editor.putInt(KEY_PART_4+Integer.toString(i), 0);
			editor.putInt(KEY_PART_5+Integer.toString(i), 0);
		}
		editor.commit();
	}
}
