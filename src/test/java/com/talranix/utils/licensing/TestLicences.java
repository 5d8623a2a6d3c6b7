/*
 * Test licences come from a fresh DSA key pair. writePublicKey stores the public half as its
 * standard encoded bytes, write signs licence lines with the private half, and alter changes a
 * signed file's text afterwards.
 */
package com.talranix.utils.licensing;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.util.Base64;

/**
 * Licence files for tests, signed with a key pair made by the test itself (never a product key):
 * "NAME = value" lines, then the Base64 SHA1withDSA signature of those lines, each ended by CR LF.
 */
class TestLicences {

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("DSA");
		g.initialize(1024);
		return g.generateKeyPair();
	}

	static void writePublicKey(File file, PublicKey key) throws Exception {
		// The file needs a parent path; missing directories are created.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), key.getEncoded());
	}

	static File write(File file, PrivateKey key, String... lines) throws Exception {
		StringBuilder content = new StringBuilder();
		for (String l : lines) {
			content.append(l).append("\r\n");
		}
		Signature dsa = Signature.getInstance("SHA1withDSA");
		dsa.initSign(key);
		// The signed bytes are exactly the lines with their CR LF ends in ISO-8859-1. These are
		// also the bytes that open the written file, so a reader can check the signature against
		// everything before the last line.
		dsa.update(content.toString().getBytes(StandardCharsets.ISO_8859_1));
		String signature = Base64.getEncoder().encodeToString(dsa.sign());
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), (content + signature + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
		return file;
	}

	/** Replaces text in a licence file after it was signed. */
	static void alter(File file, String from, String to) throws Exception {
		// ISO-8859-1 maps every byte to one char and back, so all bytes outside the replaced text
		// survive unchanged; every occurrence of from is replaced.
		String s = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
		Files.write(file.toPath(), s.replace(from, to).getBytes(StandardCharsets.ISO_8859_1));
	}
}
