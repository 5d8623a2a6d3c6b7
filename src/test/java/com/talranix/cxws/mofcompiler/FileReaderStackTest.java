/*
 * Checks that FileReaderStack splices a pushed file into the character stream at the current read
 * position, and that it returns -1 only after both the included text and the rest of the outer
 * file are used up.
 */
package com.talranix.cxws.mofcompiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileReaderStackTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.close();
        return f;
    }

    @Test
    public void includedTextComesInPlaceAndTheEndIsMinusOne() throws Exception {
        write("inc.mof", "B\n");
        FileReaderStack r = new FileReaderStack(write("main.mof", "A\nC"));
        char[] buf = new char[100];
        assertEquals(2, r.read(buf, 0, buf.length));
        assertTrue(r.where(), r.where().endsWith("main.mof:1"));
        r.push("inc.mof");
        StringBuffer rest = new StringBuffer();
        // Every count must be positive until -1, so the switch from inc.mof back to main.mof never
        // shows up as an empty read, and "B\nC" shows B lands before the remaining C.
        for (int n; (n = r.read(buf, 0, buf.length)) != -1; ) {
            assertTrue(n > 0);
            rest.append(buf, 0, n);
        }
        assertEquals("B\nC", rest.toString());
    }
}
