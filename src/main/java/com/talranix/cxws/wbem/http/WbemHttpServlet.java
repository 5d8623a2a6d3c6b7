/*
 * Serves CIM operations over HTTP. GET returns a fixed HTML page, while POST checks that the
 * request is a CIM method call and passes the body to WbemHttp.process along with a ResponseImpl
 * that collects the reply. The CIMOperation header is read either directly or, when it is absent,
 * under a namespace prefix taken from a Man header that names the CIM HTTP mapping extension; that
 * fallback also turns off chunking. ResponseImpl buffers the reply in memory, so an error can
 * discard partial output, and it sends Content-Length when chunking is off.
 */
package com.talranix.cxws.wbem.http;

import com.talranix.cxws.LoggingSymbols;
import com.talranix.cxws.context.CimomContext;
import com.talranix.log.TalraNixLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WbemHttpServlet extends HttpServlet implements LoggingSymbols
{

    private final static String HTTP_HEADER_X_CXWS_INTEROP_WARNING = "X-Cxws-Interop-Warning";

    private final static String HTTP_HEADER_MAN = "Man";

    private final static String HTTP_HEADER_HOST = "Host";

    private final static String HTTP_HEADER_CIMERROR = "CIMError";

    private final static String HTTP_HEADER_CIMOPERATION = "CIMOperation";

    private final static String HTTP_HEADER_CONTENT_LENGTH = "Content-Length";

    private final static String HTTP_HEADER_TRANSFER_ENCODING = "Transfer-Encoding";

    private final static String TRANSFER_ENCODING_CHUNKED = "Chunked";

    protected static TalraNixLogger logger = TalraNixLogger.getLogger(WbemHttpServlet.class.getName());

    /**
     * Matches one "key=value" parameter, trimming whitespace around both; the lazy value group
     * keeps trailing spaces out of the value.
     */
    private static Pattern nsPattern = Pattern.compile(
            "\\s*(\\w+)\\s*=\\s*(.*?)\\s*");

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response)
            throws
                ServletException,
                IOException
    {
        // The query is the dial tone test
        response.setContentType("text/html");
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head>");
        out.println("<title>You've Reached WbemHttpServlet</title>");
        out.println("</head>");
        out.println("<body>");
        out.println("<H1>Thank you for trying WbemHttpServlet</H1>");
        out.println("</body>");
        out.println("</html>");
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse rawResponse)
            throws
                ServletException,
                IOException
    {
        // Setup Response
        rawResponse.setContentType("text/xml; charset=utf-8");
        rawResponse.setHeader(HTTP_HEADER_CIMOPERATION, "MethodResponse");

        String cimOperation = request.getHeader(HTTP_HEADER_CIMOPERATION);

        // Boolean.getBoolean is true only when the property equals "true", ignoring case, so
        // chunking stays on for any other value or when the property is missing.
        boolean chunking = !Boolean.getBoolean("cxws.http.disableChunking");

        String ns = null;

        //
        // If there is no regular CIMOperation
        //
        if (cimOperation == null)
        {
            // if you send an illegal man header with your post then we let
            // you get away with it
            String extension = "http://www.dmtf.org/cim/mapping/http/v1.0";
            // For example, a Man header of the extension followed by "; ns=73" yields "73"; the
            // code below turns it into "73-" and then reads the "73-CIMOperation" header.
            ns = getMandatoryExtensionNamespace(extension, request);
            if (ns != null)
            {
                rawResponse.addHeader(HTTP_HEADER_X_CXWS_INTEROP_WARNING,
                        "Looks like you are running an early pegasus "
                                + "build that supplies an illegal Man header with a POST"
                                + " request - see DSP0201.  For now, we'll let you get away "
                                + "with it.");
                if (!ns.endsWith("-"))
                {
                    rawResponse.addHeader(HTTP_HEADER_X_CXWS_INTEROP_WARNING,
                            "The internet draft that defines mandatory "
                                    + "extensions implies that the namespace defined in "
                                    + "the Man header must include the trailing '-'.  "
                                    + "Yours doesn't. We'll let you get away with this too.");
                    ns += "-";
                }
                // Chunking is forced off for these clients, so ResponseImpl.close sends a
                // Content-Length header.
                chunking = false;
                rawResponse.addHeader(
                        HTTP_HEADER_X_CXWS_INTEROP_WARNING,
                        "You probably can't handle chunked transfer encoding "
                                + "either, so we'll disable that too");
                cimOperation = request.getHeader(ns + HTTP_HEADER_CIMOPERATION);
            }
        }

        //
        // Anything but a method call is unsupported
        //
        if (!"MethodCall".equalsIgnoreCase(cimOperation))
        {
            // equalsIgnoreCase returns false for null, so a request lacking the header in both
            // forms also gets 400 with CIMError unsupported-operation, and the body is never read.
            rawResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            rawResponse.addHeader(
                    HTTP_HEADER_CIMERROR,
                    "unsupported-operation");
            return;
        }

        String hostHeader = request.getHeader(HTTP_HEADER_HOST);
        // The remote user is null when no realm is installed; the context is set before processing
        // begins.
        CimomContext.setContext(new CimomContext(request.getRemoteUser()));
        // streaming is false, so the whole reply is buffered and written only on close.
        WbemHttp.Response response = new ResponseImpl(rawResponse, false, chunking);

        WbemHttp.process(request.getReader(), response, hostHeader);
    }

    private String getMandatoryExtensionNamespace(String extension,
            HttpServletRequest request)
    {
        // Scans every Man header and returns the NS value from the first header whose first field
        // equals the extension; returns null if none matches.
        for (Enumeration manHeaders = request.getHeaders(HTTP_HEADER_MAN); manHeaders.hasMoreElements();)
        {
            String manHeader = (String)manHeaders.nextElement();
            // Splits on ';' plus any following whitespace: "X; ns=12 ;foo" becomes "X", "ns=12 "
            // and "foo", and nsPattern then takes "12" from the second field.
            String[] fields = manHeader.split(";\\s*");
            if (fields[0].equals(extension))
            {
                // this man header applies to us. Look for NS= (mandatory)
                for (int inx = 1; inx < fields.length; inx++)
                {
                    Matcher matcher = nsPattern.matcher(fields[inx]);
                    if (matcher.matches()
                            && matcher.group(1).equalsIgnoreCase("NS"))
                    {
                        String ns = matcher.group(2);
                        return ns;
                    }
                }
            }
        }
        return null;
    }

    private static class ResponseImpl implements WbemHttp.Response
    {

        private HttpServletResponse response;

        private ByteArrayOutputStream ostream;

        private boolean chunking;

        public ResponseImpl(HttpServletResponse response, boolean streaming,
                boolean chunking)
        {
            this.response = response;
            this.chunking = chunking;
            ostream = streaming ? null : new ByteArrayOutputStream();
        }

        public PrintWriter getWriter()
                throws
                    IOException
        {
            // Each call wraps a new PrintWriter around the same buffer, so a caller must flush it
            // before close, or the characters it holds never reach ostream.
            return ostream == null
                    ? response.getWriter()
                    : new PrintWriter(new OutputStreamWriter(ostream, "UTF-8"));
        }

        public PrintWriter getErrorWriter()
                throws
                    IOException
        {
            // reset for the error
            if (ostream != null)
            {
                // A fresh buffer drops anything already written, so the error reply is not
                // appended to partial output; in streaming mode nothing can be taken back.
                ostream = new ByteArrayOutputStream();
            }

            return getWriter();
        }

        public void close()
                throws
                    IOException
        {
            if (ostream != null)
            {
                // With chunking on, no length is set and the framing is left to the container.
                if (!chunking)
                {
                    response.addIntHeader(
                            HTTP_HEADER_CONTENT_LENGTH,
                            ostream.size());
                }
                // In streaming mode nothing is written here, because the output has already gone
                // to the servlet writer.
                response.getOutputStream().write(ostream.toByteArray());
            }
        }

        public void ok()
        {
            response.setStatus(HttpServletResponse.SC_OK);
        }

        public void fail(String why)
        {
            if (why != null)
            {
                // The reason is only logged; the client receives just the 400 status.
                logger.getLogger().warn(" !! bad request: " + why);
            }
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
        }
    }

}
