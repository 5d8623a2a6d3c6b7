/*
 * Encrypts a 41-byte UTF-8 text with one 16-character key, then checks that decrypting with a
 * different key throws and leaves the encrypted file in place. Decrypting with the right key, and
 * the same final argument true, then restores the exact bytes and removes the encrypted file.
 */
package com.talranix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FSRMEncryptDecryptTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decryptWithAnotherKeyFailsAndKeepsTheEncryptedFile() throws Exception {
		TalraNixLogger log = TalraNixLogger.getLogger(FSRMEncryptDecryptTest.class.getName());
		File plain = tmp.newFile("plain.txt");
		File crypt = new File(tmp.getRoot(), "plain.crypt");
		File back = new File(tmp.getRoot(), "back.txt");
		byte[] text = "volume report, forty-one bytes in all....".getBytes("UTF-8");
		Files.write(plain.toPath(), text);
		assertTrue(FSRMEncryptDecrypt.encryptFile(plain.getPath(), crypt.getPath(), "0123456789abcdef", log));

		try {
			FSRMEncryptDecrypt.decryptFile(crypt.getPath(), back.getPath(), "fedcba9876543210", log, true);
			fail("decrypted with the wrong key");
		} catch (Exception expected) {
		}
		// The failed decrypt must not remove the only encrypted copy.
		assertTrue(crypt.exists());

		assertTrue(FSRMEncryptDecrypt.decryptFile(crypt.getPath(), back.getPath(), "0123456789abcdef", log, true));
		assertArrayEquals(text, Files.readAllBytes(back.toPath()));
		assertTrue(!crypt.exists());
	}
}
