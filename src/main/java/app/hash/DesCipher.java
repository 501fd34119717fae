/*
 * Derives a DES key from a password and runs DES in CBC mode with PKCS5 padding, either encrypting
 * a string to bytes or wrapping an input stream for decryption. Both paths take the first 8 bytes
 * of the password's MD5 digest as the key and the IV string's bytes as the IV. Output from encrypt
 * can only be read back through decryptStream with the same password and IV.
 */
package app.hash;

import java.io.DataInputStream;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DesCipher
{

	/**
	 * Returns the first len bytes of the MD5 digest of the input's default-charset bytes; len must
	 * not exceed 16, the digest length, and an empty input throws IllegalArgumentException.
	 */
	public static byte[] digestPrefix( String input, int len )
	{
		byte[] digest = null;
		try
		{
			if ( input.length() == 0 )
				throw new IllegalArgumentException("String to encript cannot be null or zero length");

			MessageDigest md = MessageDigest.getInstance( "MD5" );
			md.update(input.getBytes());
			digest = md.digest();
		}
		catch ( NoSuchAlgorithmException e )
		{
			e.printStackTrace();			
		}
		byte[] prefixDigest = new byte[len];
		for ( int i=0; i<len; i++ )
		{
			prefixDigest[i] = digest[i];
		}
		return prefixDigest;
	}

	/**
	 * InputStream으로 부터 암호화 스트림을 읽어서 DataInputStream 변환하여
	 * 리턴한다.
	 * 
	 * @param passwd	암호화 하는데 사용할 패스워드 문자열
	 * @param istream	암호화 스트림 
	 * @param iv		IV 문자열
	 * @return			복호화된 dataInputStream 을 리턴한다.
	 * @throws InvalidKeyException
	 * @throws NoSuchAlgorithmException
	 * @throws NoSuchPaddingException
	 */
	public static DataInputStream decryptStream( String passwd, 
			InputStream istream , String iv ) 
			throws InvalidKeyException, NoSuchAlgorithmException,
			NoSuchPaddingException
	{
		if ( passwd == null || iv == null )
		{
			throw new IllegalArgumentException();
		}

		if ( passwd.equals("") || iv.equals("") )
		{
			throw new IllegalArgumentException();
		}

		// DES takes an 8-byte key, so only the first half of the 16-byte digest is used.
		byte[] keyArray = digestPrefix( passwd , 8 );
		SecretKeySpec key = new SecretKeySpec( keyArray, "DES" );
		Cipher cipher = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
		// The IV must encode to exactly 8 bytes, the DES block size, in the platform default
		// charset.
		byte[] ivBytes = iv.getBytes();
		IvParameterSpec iparam = new IvParameterSpec( ivBytes );
		try {
			cipher.init( Cipher.DECRYPT_MODE, key, iparam );
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		
		// Decryption is lazy: bytes are decrypted only as the caller reads from the returned
		// stream.
		CipherInputStream cipherInputStream = new CipherInputStream(istream, cipher);      
		DataInputStream dis = new DataInputStream(cipherInputStream);
		return dis;
	}

	public static byte[] encrypt( String passwd, String str,String iv ) 
			throws InvalidKeyException, 
			NoSuchAlgorithmException,
			BadPaddingException, 
			IllegalBlockSizeException,
			NoSuchPaddingException
	{
		if ( passwd == null || str == null || iv == null )
		{
			throw new IllegalArgumentException();
		}

		if ( passwd.equals("") || iv.equals("") )
		{
			throw new IllegalArgumentException();
		}

		byte[] keyArray = digestPrefix( passwd , 8 );
		
		SecretKeySpec key = new SecretKeySpec( keyArray, "DES" );
		Cipher cipher = Cipher.getInstance( "DES/CBC/PKCS5Padding" );
		byte[] ivBytes = iv.getBytes();
		IvParameterSpec iparam = new IvParameterSpec( ivBytes);
		try {
			cipher.init( Cipher.ENCRYPT_MODE, key, iparam );
		} catch (InvalidAlgorithmParameterException e) {
			e.printStackTrace();
		}
		// PKCS5 always adds padding, so the output length is the next multiple of 8 above the
		// input length: a 5-byte string gives 8 bytes, and an 8-byte string gives 16.
		return cipher.doFinal( str.getBytes() );
	}
}
