package jp.co.velralio.advop.personalization.common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys, encryption and hashes of the stored personal data. A package's key is made from its name
 * and install time, so it stays the same while the package stays installed.
 */
public class Encryptor {
	private static final String HASH_ALGORITHM = "SHA-256";
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
	private static final int IV_LENGTH = 16;
	private static final int SAFE_BASE64 = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

	private static Encryptor mInstance = new Encryptor();

	private final SecureRandom mRandom = new SecureRandom();

	private Encryptor() {
	}

	public static Encryptor getInstance() {
		return mInstance;
	}

	/** The key of an installed package; NameNotFoundException for one that is not installed. */
	public String generatePassword(Context context, String pkg) throws PackageManager.NameNotFoundException {
		PackageInfo info = context.getPackageManager().getPackageInfo(pkg, 0);
		return createSafeHash(pkg + "/" + info.firstInstallTime);
	}

	/** Encrypts value with the package's key: Base64 of a random IV and the AES ciphertext. */
	public String execEncode(Context context, String pkg, String value)
			throws PackageManager.NameNotFoundException, GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		mRandom.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, createKey(context, pkg), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
		byte[] stored = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
		System.arraycopy(encrypted, 0, stored, IV_LENGTH, encrypted.length);
		return Base64.encodeToString(stored, Base64.NO_WRAP);
	}

	/** The value that execEncode encrypted with the same package's key. */
	public String execDecode(Context context, String pkg, String stored)
			throws PackageManager.NameNotFoundException, GeneralSecurityException {
		byte[] data = Base64.decode(stored, Base64.NO_WRAP);
		Cipher cipher = Cipher.getInstance(CIPHER);
		cipher.init(Cipher.DECRYPT_MODE, createKey(context, pkg), new IvParameterSpec(data, 0, IV_LENGTH));
		return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
	}

	private SecretKeySpec createKey(Context context, String pkg) throws PackageManager.NameNotFoundException {
		return new SecretKeySpec(Arrays.copyOf(digest(generatePassword(context, pkg)), 16), "AES");
	}

	/** One-way hash, as Base64. */
	public String createHash(String value) {
		return Base64.encodeToString(digest(value), Base64.NO_WRAP);
	}

	/** One-way hash, as URL-safe Base64 that can be used in a file name. */
	public String createSafeHash(String value) {
		return Base64.encodeToString(digest(value), SAFE_BASE64);
	}

	/** The entry id as URL-safe Base64: usable as a folder name. */
	public String encodeEntryId2BASE64(Context context, long entryId) {
		return Base64.encodeToString(String.valueOf(entryId).getBytes(StandardCharsets.UTF_8), SAFE_BASE64);
	}

	/** The entry id that encodeEntryId2BASE64 gave; IllegalArgumentException for anything else. */
	public long decodeEntryIdFromBASE64(Context context, String encoded) {
		long entryId = Long.parseLong(new String(Base64.decode(encoded, SAFE_BASE64), StandardCharsets.UTF_8));
		if (!encodeEntryId2BASE64(context, entryId).equals(encoded)) {
			throw new IllegalArgumentException("not an encoded entry id:" + encoded);
		}
		return entryId;
	}

	private byte[] digest(String value) {
		try {
			return MessageDigest.getInstance(HASH_ALGORITHM).digest(value.getBytes(StandardCharsets.UTF_8));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
