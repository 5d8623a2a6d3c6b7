package javax.wbem.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.wbem.cim.CIMArgument;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMInstance;
import javax.wbem.cim.CIMNameSpace;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.cim.CIMValue;
import javax.wbem.cim.UnsignedInt32;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CIMClientTest {

    private FixedReplyServer server;

    @Before
    public void start() throws Exception {
        server = new FixedReplyServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    private CIMClient connect() throws CIMException {
        return new CIMClient(new CIMNameSpace("127.0.0.1:" + server.getPort(), "\\root\\x"),
                new UserPrincipal("u"), new PasswordCredential("p"), "CIM-XML");
    }

    /** An unreachable server: XMLERROR with the IOException. */
    @Test
    public void refusedConnection() throws Exception {
        int closedPort;
        try (ServerSocket s = new ServerSocket(0)) {
            closedPort = s.getLocalPort();
        }
        try {
            new CIMClient(new CIMNameSpace("127.0.0.1:" + closedPort, "root/cimv2"),
                    new UserPrincipal("u"), new PasswordCredential("p"), "cim-xml");
            fail();
        } catch (CIMException e) {
            assertEquals("XMLERROR", e.getID());
            assertTrue(e.getParams()[0] instanceof java.io.IOException);
        }
    }

    /** An extrinsic call: typed return value, output parameters put into empty slots. */
    @Test
    public void invokeMethod() throws Exception {
        server.reply = FixedReplyServer.message("<METHODRESPONSE NAME=\"Create\">"
                + "<RETURNVALUE PARAMTYPE=\"uint32\"><VALUE>0</VALUE></RETURNVALUE>"
                + "<PARAMVALUE NAME=\"Paths\" PARAMTYPE=\"string\"><VALUE.ARRAY><VALUE>p1</VALUE><VALUE>p2</VALUE>"
                + "</VALUE.ARRAY></PARAMVALUE></METHODRESPONSE>");
        CIMObjectPath op = new CIMObjectPath("CIM_P");
        op.addKey("Name", new CIMValue("a"));
        CIMArgument[] out = new CIMArgument[1];
        CIMValue r = connect().invokeMethod(op, "Create",
                new CIMArgument[] { new CIMArgument("Address", new CIMValue("h1")) }, out);
        assertEquals(new UnsignedInt32(0), r.getValue());
        assertEquals("Paths", out[0].getName());
        assertEquals("[p1, p2]", out[0].getValue().getValue().toString());
        assertTrue(server.lastBody, server.lastBody.contains("<METHODCALL NAME=\"Create\"><LOCALINSTANCEPATH>"));
        assertTrue(server.lastBody, server.lastBody.contains(
                "<PARAMVALUE NAME=\"Address\" PARAMTYPE=\"string\"><VALUE>h1</VALUE></PARAMVALUE>"));
    }

    /** An export request as the server's CIM-XML event sender writes it reaches the listener. */
    @Test
    public void indicationListener() throws Exception {
        CIMClient cc = connect();
        final BlockingQueue events = new ArrayBlockingQueue(1);
        cc.addCIMListener(new CIMListener() {
            public void indicationOccured(CIMEvent e) {
                events.add(e);
            }
        });
        CIMInstance dest = cc.getIndicationListener(null);
        assertEquals("CIM_ListenerDestinationCIMXML", dest.getClassName());
        URL url = new URL((String) dest.getProperty("Destination").getValue().getValue());
        String body = "<CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\"><MESSAGE ID=\"1001\" PROTOCOLVERSION=\"1.0\">"
                + "<SIMPLEEXPREQ><EXPMETHODCALL NAME=\"ExportIndication\"><EXPPARAMVALUE NAME=\"NewIndication\">"
                + "<INSTANCE CLASSNAME=\"CIM_AlertIndication\"><PROPERTY NAME=\"Description\" TYPE=\"string\">"
                + "<VALUE>disk full</VALUE></PROPERTY></INSTANCE></EXPPARAMVALUE></EXPMETHODCALL>"
                + "</SIMPLEEXPREQ></MESSAGE></CIM>";
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        try (Socket s = new Socket("127.0.0.1", url.getPort())) {
            OutputStream out = s.getOutputStream();
            out.write(("POST / HTTP/1.1\nHost: 127.0.0.1:" + url.getPort() + "\nContent-Length: " + b.length
                    + "\nCIMExport: MethodRequest\nCIMExportMethod: ExportIndication\n\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(b);
            out.flush();
        }
        CIMEvent e = (CIMEvent) events.poll(10, TimeUnit.SECONDS);
        assertNotNull(e);
        assertEquals("CIM_AlertIndication", e.getIndication().getClassName());
        assertEquals("disk full", e.getIndication().getProperty("Description").getValue().getValue());
        cc.close();
    }
}
