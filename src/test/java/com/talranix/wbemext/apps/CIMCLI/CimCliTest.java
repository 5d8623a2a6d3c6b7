package com.talranix.wbemext.apps.CIMCLI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.wbem.client.FixedReplyServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CimCliTest {

    private FixedReplyServer server;
    private PrintStream stdout;
    private ByteArrayOutputStream captured = new ByteArrayOutputStream();

    @Before
    public void start() throws Exception {
        server = new FixedReplyServer();
        stdout = System.out;
        System.setOut(new PrintStream(captured, true));
    }

    @After
    public void stop() {
        System.setOut(stdout);
        server.stop();
    }

    private String[] args(String... more) {
        String[] common = { "-host", "127.0.0.1", "-port", String.valueOf(server.getPort()), "-rns", "root/cimv2" };
        String[] all = new String[common.length + more.length];
        System.arraycopy(common, 0, all, 0, common.length);
        System.arraycopy(more, 0, all, common.length, more.length);
        return all;
    }

    /** EnumInstNames connects to -host/-port and prints each name, as text and as CIM-XML. */
    @Test
    public void enumInstNames() throws Exception {
        server.reply = FixedReplyServer.message("<IMETHODRESPONSE NAME=\"EnumerateInstanceNames\"><IRETURNVALUE>"
                + "<INSTANCENAME CLASSNAME=\"CIM_S\"><KEYBINDING NAME=\"Name\"><KEYVALUE VALUETYPE=\"string\">a</KEYVALUE>"
                + "</KEYBINDING></INSTANCENAME></IRETURNVALUE></IMETHODRESPONSE>");
        EnumInstNames.main(args("-className", "CIM_S"));
        assertEquals("root/cimv2:CIM_S.Name=\"a\"", captured.toString().trim());
        captured.reset();
        EnumInstNames.main(args("-className", "CIM_S", "-outformat", "xml"));
        String out = captured.toString();
        assertTrue(out, out.contains("<LOCALINSTANCEPATH>"));
        assertTrue(out, out.contains("<KEYVALUE VALUETYPE=\"string\">a</KEYVALUE>"));
    }

    /** GetProperty prints the value of the property read for the keyed instance. */
    @Test
    public void getProperty() throws Exception {
        server.reply = FixedReplyServer.message("<IMETHODRESPONSE NAME=\"GetInstance\"><IRETURNVALUE>"
                + "<INSTANCE CLASSNAME=\"CIM_S\"><PROPERTY NAME=\"Caption\" TYPE=\"string\"><VALUE>first disk</VALUE>"
                + "</PROPERTY></INSTANCE></IRETURNVALUE></IMETHODRESPONSE>");
        GetProperty.main(args("-className", "CIM_S", "-key", "Name=a", "-prop", "Caption"));
        assertEquals("\"first disk\"", captured.toString().trim());
        assertTrue(server.lastBody, server.lastBody.contains("<KEYBINDING NAME=\"Name\"><KEYVALUE VALUETYPE=\"string\">a</KEYVALUE>"));
    }
}
