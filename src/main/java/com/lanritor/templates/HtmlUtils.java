/*
 * Cleans possibly malformed HTML into well-formed markup with TagSoup, then runs a named XSLT
 * template from a TemplateFactory over it and sends the output as SAX events to the caller's
 * ContentHandler. transformHtml asks the factory whether the named transform needs cleaning. If it
 * does, the input stream is read in full through getTagSoupHtml and replaced by the UTF-8 bytes of
 * the cleaned text before the transformer reads it.
 */
package com.lanritor.templates;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.ccil.cowan.tagsoup.Parser;
import org.ccil.cowan.tagsoup.XMLWriter;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HtmlUtils {
    private static final Log log = LogFactory.getLog(HtmlUtils.class);

    /**
     * Only static helpers are offered, so instances are never created.
     */
    private HtmlUtils() {}

    /**
     * The whole stream is parsed into memory: XMLWriter serializes the parser's SAX events into
     * the StringWriter. A SAXException is rethrown as an IOException with the original as its
     * cause, so callers handle one exception type.
     */
    public static String getTagSoupHtml(String systemId, InputStream in) throws IOException {
        Parser parser = new Parser();
        StringWriter writer = new StringWriter();
        parser.setContentHandler(new XMLWriter(writer));

        try {
            InputSource source = new InputSource(in);
            // The system id lets the parser resolve relative references and name the source in
            // error messages.
            source.setSystemId(systemId);
            parser.parse(source);
        } catch (SAXException e) {
            IOException io = new IOException("Cannot parse input.");
            io.initCause(e);
            throw io;
        }

        return writer.getBuffer().toString();
    }

    public static void transformHtml(String systemId,
                                     InputStream in,
                                     String transformName,
                                     TemplateFactory factory,
                                     ContentHandler handler) throws IOException, TransformerException {
        // Passes null params, which the full overload takes to mean that no parameters are set.
        transformHtml(systemId, in, transformName, factory, null, handler);
    }

    public static void transformHtml(String systemId,
                                     InputStream in,
                                     String transformName,
                                     TemplateFactory factory,
                                     Map<String, Object> params,
                                     ContentHandler handler) throws IOException, TransformerException {
        // If requested, clean up the input using tagsoup...
        if (factory.isCleanRequired(transformName)) {
            if (log.isInfoEnabled())
                log.info("Cleaning input..." + systemId);
            String cleaned = getTagSoupHtml(systemId, in);
            in = new ByteArrayInputStream(cleaned.getBytes("UTF-8"));
        }

        Source source = new StreamSource(in);
        if (log.isInfoEnabled())
            log.info("Transforming contents using " + factory.getTemplateFile(transformName));

        // Each call gets a fresh Transformer, so parameters set here do not carry over into other
        // transforms.
        Transformer transformer = factory.newTransformer(transformName);
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                transformer.setParameter(param.getKey(), param.getValue());
            }
        }

        transformer.transform(source, new SAXResult(handler));
    }

}
