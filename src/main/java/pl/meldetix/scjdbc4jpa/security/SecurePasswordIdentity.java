/*
 * Encrypts a password with AES in ECB mode with PKCS5 padding under a fixed key and writes the
 * result as lowercase hexadecimal. decode reverses both steps, and main prints the encoding of its
 * first argument. A new Cipher is created and initialised for every call.
 */
package pl.meldetix.scjdbc4jpa.security;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Kodowanie hasla bazy danych w pliku konfiguracyjnym (AES, zapis szesnastkowy).
 * Uruchomienie z haslem jako argumentem wypisuje jego postac zakodowana.
 */
public final class SecurePasswordIdentity {

	private static final String ALGORITHM = "AES/ECB/PKCS5Padding";
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"scjdbc4jpa-pwd-k".getBytes(StandardCharsets.UTF_8), "AES");

	private SecurePasswordIdentity() {
	}

	public static String encode(String password) throws InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		// Padding rounds the ciphertext up to whole 16-byte blocks. A 5-byte password gives 16
		// bytes, which become 32 hex characters.
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(password.getBytes(StandardCharsets.UTF_8));
		StringBuilder out = new StringBuilder();
		for (byte b : data) {
			out.append(String.format("%02x", b));
		}
		return out.toString();
	}

	public static String decode(String encoded) throws InvalidKeyException, NoSuchPaddingException,
			NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
		// Each byte is read from two hex characters, so an odd trailing character is ignored. A
		// pair that is not hex throws NumberFormatException.
		byte[] data = new byte[encoded.length() / 2];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) Integer.parseInt(encoded.substring(2 * i, 2 * i + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
	}

	private static Cipher cipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException,
			InvalidKeyException {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, KEY);
		return cipher;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(encode(args[0]));
	}
}
