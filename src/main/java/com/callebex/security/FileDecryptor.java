package com.callebex.security;

import android.content.Context;

import com.callebex.security.Exception.GameGuardException;
import com.callebex.security.Update.UpdateEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class FileDecryptor {

	private final String filesDir;
	private PublicKey publicKey;
	
	/**
	 * Creates a decryptor for files below the application's files directory.
	 * 
	 * @param context A Valid Android Context.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 */
	public FileDecryptor(Context context) throws NoSuchAlgorithmException, NoSuchPaddingException {
		filesDir = context.getFilesDir().getAbsolutePath() + UpdateEngine.rc4("");
	}

	/**
	 * Sets a trusted public key.
	 * @param publicKey The X.509-encoded public key.
	 * @throws GeneralSecurityException The key is invalid or the algorithm is not supported.
	 * @throws IOException The specified input is corrupted/could not be read.
	 */
	public void setPublicKey(byte[] publicKey) throws GeneralSecurityException, IOException {
		X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKey);
		this.publicKey = KeyFactory.getInstance(UpdateEngine.rc4("")).generatePublic(keySpec);
	}
	
	public byte[] decrypt(byte[] aFile) throws IOException, InvalidKeyException {
		try {
			// Read-in the whole file
			ByteArrayInputStream input = new ByteArrayInputStream(aFile);
			
			// Read the header; only its last four bytes are kept,
			// they hold the little-endian length of the encrypted key.
			byte[] data = new byte[16];
			input.read(data, 0, 3);
			input.read(data, 0, 1);
			input.read(data, 0, 4);
			input.read(data, 0, 4);
			
			int dataLength = (0x000000FF & data[3]) << 24
			               | (0x000000FF & data[2]) << 16
			               | (0x000000FF & data[1]) << 8
			               | (0x000000FF & data[0]);
		
			// Read the encrypted key
			if (dataLength < 0 || dataLength > input.available()) {
				input.close();
				throw new IOException("Invalid encrypted key length: " + dataLength);
			}
			byte[] encryptedKey = new byte[dataLength];
			input.read(encryptedKey);

			// Decrypt the key with the public key
			Cipher cipher = Cipher.getInstance(GameGuardException.unscramble(""));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] decryptedKey = cipher.doFinal(encryptedKey);
			
			// Decrypt the rest of the file
			Cipher payloadCipher = Cipher.getInstance(UpdateEngine.rc4(""));
			SecretKeySpec secretKey = new SecretKeySpec(decryptedKey, GameGuardException.unscramble(""));
			payloadCipher.init(Cipher.DECRYPT_MODE, secretKey);
			
			// Buffer in the data and decrypt
			byte[] buffer = new byte[1024];
			int bytesRead;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((bytesRead = input.read(buffer)) != -1) {
				baos.write(payloadCipher.update(buffer, 0, bytesRead));
			}
			baos.write(payloadCipher.doFinal());
				
			input.close();
			baos.close();
			
			return PayloadDecoder.decode(baos.toByteArray());
		} catch (IllegalBlockSizeException e) {
			e.printStackTrace();
		} catch (BadPaddingException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (NoSuchPaddingException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Decrypts a file into another file.
	 * @param inputFile A valid path to the <b>encrypted</b> file.
	 * @param outputFile A valid path to store the output to.
	 * @throws IOException The input is corrupted/could not be read.
	 */
	public void decryptFile(String inputFile, String outputFile) throws IOException, InvalidKeyException {
		FileInputStream fis = null;
		try {
			// Read-in the whole file
			fis = new FileInputStream(filesDir + inputFile);
			
			// Read the header; only its last four bytes are kept,
			// they hold the little-endian length of the encrypted key.
			byte[] data = new byte[16];
			fis.read(data, 0, 3);
			fis.read(data, 0, 1);
			fis.read(data, 0, 4);
			fis.read(data, 0, 4);
			
			int dataLength = (0x000000FF & data[3]) << 24
			               | (0x000000FF & data[2]) << 16
			               | (0x000000FF & data[1]) << 8
			               | (0x000000FF & data[0]);
		
			// Read the encrypted key
			if (dataLength < 0 || dataLength > fis.available()) {
				fis.close();
				throw new IOException("Invalid encrypted key length: " + dataLength);
			}
			byte[] encryptedKey = new byte[dataLength];
			fis.read(encryptedKey);

			// Prepare the cipher that decrypts the key with the public key
			Cipher cipher = Cipher.getInstance(GameGuardException.unscramble(""));
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			
			// Decrypt the rest of the file
			Cipher payloadCipher = Cipher.getInstance(UpdateEngine.rc4(""));
			SecretKeySpec secretKey = new SecretKeySpec(cipher.doFinal(encryptedKey), GameGuardException.unscramble(""));
			payloadCipher.init(Cipher.DECRYPT_MODE, secretKey);
			
			// Buffer in the data and decrypt
			byte[] buffer = new byte[1024];
			int bytesRead;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((bytesRead = fis.read(buffer)) != -1) {
				baos.write(payloadCipher.update(buffer, 0, bytesRead));
			}
			baos.write(payloadCipher.doFinal());
				
			byte[] decodedData = PayloadDecoder.decode(baos.toByteArray());
				
			// Open a new stream to write to the disk.
			FileOutputStream fos = new FileOutputStream(filesDir + outputFile);
			
			try {
				fos.write(decodedData);
			} finally {
				fos.close();
			}
			
			baos.close();
			fis.close();
		} catch (IllegalBlockSizeException e) {
			throw new IOException(e);
		} catch (BadPaddingException e) {
			throw new IOException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		} catch (NoSuchPaddingException e) {
			throw new IOException(e);
		} finally {
			if (fis != null)
				fis.close();
		}
	}
}
