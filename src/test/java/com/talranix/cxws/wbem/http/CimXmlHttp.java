package com.talranix.cxws.wbem.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talranix.cxws.authenticator.AuthenticationFactory;
import com.talranix.cxws.client.GatekeeperImpl;
import com.talranix.cxws.main.ServerProcess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.mortbay.http.HttpServer;

/**
 * Test client side of CIM-XML over HTTP, and an in-process server started the way Main does it on
 * Linux: StartJetty with the stand-in authenticator wrapped by -credentials user:secret.
 */
class CimXmlHttp {

	private List servers = new ArrayList();
	int port;

	CimXmlHttp() {
	}

	/** Client of a server already listening on port. */
	CimXmlHttp(int port) {
		this.port = port;
	}

	static class Reply {
		int status;
		String body;
		HttpURLConnection con;

		String code() {
			Matcher m = Pattern.compile("<ERROR CODE=\"(\\d+)\"").matcher(body);
			return m.find() ? m.group(1) : null;
		}
	}

	static void linuxSettings() {
		System.setProperty("cxws.noAuthorization", "true");
		System.setProperty("cxws.eventloggingFactory", "com.talranix.cxws.eventlogging.standin.Log4jEventloggerFactory");
		System.setProperty("cxws.authenticationFactory", "com.talranix.cxws.authenticator.standin.RefusingAuthenticatorFactory");
		System.setProperty("org.mortbay.util.ThreadPool.daemon", "true");
	}

	static GatekeeperImpl.Authenticator authenticator() {
		// the stand-in refuses everyone; BaseMain's -credentials user:secret wraps it like this
		final GatekeeperImpl.Authenticator refusing = AuthenticationFactory.createFactory().makeAuthenticator();
		return new GatekeeperImpl.Authenticator() {
			public boolean authenticate(String u, String p) {
				return "user".equals(u) && "secret".equals(p) || refusing.authenticate(u, p);
			}
		};
	}

	/** Starts HTTP on a free port. */
	static CimXmlHttp startHttp() throws Exception {
		linuxSettings();
		CimXmlHttp h = new CimXmlHttp();
		h.port = ServerProcess.freePort();
		System.setProperty(StartJetty.HTTPPORTPROP, String.valueOf(h.port));
		h.start(true, false);
		return h;
	}

	void start(boolean http, boolean https) throws Exception {
		List before = new ArrayList(HttpServer.getHttpServerList());
		StartJetty.start(http, https, authenticator());
		List now = new ArrayList(HttpServer.getHttpServerList());
		now.removeAll(before);
		servers.addAll(now);
	}

	void stop() throws Exception {
		for (Iterator it = servers.iterator(); it.hasNext();)
			((HttpServer) it.next()).stop();
	}

	static String namespace(String ns) {
		String[] parts = ns.split("/");
		StringBuffer sb = new StringBuffer("<LOCALNAMESPACEPATH>");
		for (int i = 0; i < parts.length; i++)
			sb.append("<NAMESPACE NAME=\"" + parts[i] + "\"/>");
		return sb.append("</LOCALNAMESPACEPATH>").toString();
	}

	static String envelope(String call) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><CIM CIMVERSION=\"2.0\" DTDVERSION=\"2.0\">"
				+ "<MESSAGE ID=\"42\" PROTOCOLVERSION=\"1.0\"><SIMPLEREQ>" + call + "</SIMPLEREQ></MESSAGE></CIM>";
	}

	static String imethod(String ns, String name, String params) {
		return envelope("<IMETHODCALL NAME=\"" + name + "\">" + namespace(ns) + params + "</IMETHODCALL>");
	}

	static String p(String name, String content) {
		return "<IPARAMVALUE NAME=\"" + name + "\">" + content + "</IPARAMVALUE>";
	}

	static String v(String text) {
		return "<VALUE>" + text + "</VALUE>";
	}

	static String cls(String name) {
		return "<CLASSNAME NAME=\"" + name + "\"/>";
	}

	/** INSTANCENAME with string keys: name, value, name, value... */
	static String instanceName(String cls, String[] keys) {
		StringBuffer sb = new StringBuffer("<INSTANCENAME CLASSNAME=\"" + cls + "\">");
		for (int i = 0; i < keys.length; i += 2)
			sb.append("<KEYBINDING NAME=\"" + keys[i] + "\"><KEYVALUE VALUETYPE=\"string\">" + keys[i + 1]
					+ "</KEYVALUE></KEYBINDING>");
		return sb.append("</INSTANCENAME>").toString();
	}

	Reply post(String body) throws Exception {
		return post("http://127.0.0.1:" + port + "/cimom", body, "user", "secret", "MethodCall");
	}

	/** POST answered 200 without an ERROR. */
	Reply ok(String body) throws Exception {
		Reply r = post(body);
		assertEquals(r.body, 200, r.status);
		assertNull(r.body, r.code());
		return r;
	}

	static Reply post(String url, String body, String user, String pw, String cimOperation) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		if (con instanceof HttpsURLConnection) {
			// the test's self-signed certificate
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] c, String a) {}
				public void checkServerTrusted(X509Certificate[] c, String a) {}
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			((HttpsURLConnection) con).setSSLSocketFactory(ctx.getSocketFactory());
			((HttpsURLConnection) con).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String h, SSLSession s) { return true; }
			});
		}
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/xml; charset=utf-8");
		con.setRequestProperty("CIMOperation", cimOperation);
		con.setRequestProperty("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((user + ":" + pw).getBytes("UTF-8")));
		OutputStream os = con.getOutputStream();
		os.write(body.getBytes("UTF-8"));
		os.close();
		Reply r = new Reply();
		r.con = con;
		r.status = con.getResponseCode();
		InputStream in = r.status < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				bytes.write(buf, 0, n);
			in.close();
		}
		r.body = bytes.toString("UTF-8");
		return r;
	}
}
