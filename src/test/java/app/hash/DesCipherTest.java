/*
 * Checks DesCipher against the key the app builds with HeatmapStore.decrementChars: a request body
 * must encrypt to different bytes and decrypt back to the same text, and an empty key must be
 * refused.
 */
package app.hash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class DesCipherTest {

	/** Every server request is a body encrypted with the key the app derives from its config literal. */
	@Test
	public void requestBodyRoundTripsWithTheAppKey() throws Exception {
		String key = HeatmapStore.decrementChars("jflobTovcnjiT");
		String body = "pkg=jp.co.norretra.norretra_shimbun&devtype=3&locale=ja_JP";

		byte[] sent = DesCipher.encrypt(key, body, "00000000");
		// Reading the ciphertext as ISO-8859-1 maps each byte to one char, so any byte sequence
		// turns into a string that can be compared.
		assertNotEquals(body, new String(sent, StandardCharsets.ISO_8859_1));

		DataInputStream in = DesCipher.decryptStream(key, new ByteArrayInputStream(sent), "00000000");
		assertEquals(body, new String(in.readAllBytes(), StandardCharsets.UTF_8));
	}

	@Test(expected = IllegalArgumentException.class)
	public void emptyKeyIsRefused() throws Exception {
		// The expected IllegalArgumentException has to come from the key check, since body and
		// third argument are ordinary values.
		DesCipher.encrypt("", "agreedver=1", "00000000");
	}
}
