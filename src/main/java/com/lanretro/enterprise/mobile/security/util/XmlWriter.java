/*
 * Builds an XML string in memory through Android's pull serializer. The constructor connects the
 * serializer to a UTF-8 writer over a byte buffer. The tag, attribute, text and CDATA methods
 * write through it with an empty namespace, and finish ends the document and returns the buffer's
 * text. finish closes the writer, so it has to be the last call. appendRawCdata writes straight to
 * the writer after flushing the serializer.
 */
package com.lanretro.enterprise.mobile.security.util;

import android.util.Xml;

import com.lanretro.enterprise.mobile.security.log.PolicyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

public final class XmlWriter {
    private XmlSerializer serializer = null;
    private OutputStreamWriter writer = null;
	private ByteArrayOutputStream buffer = null;


    /**
     * By default no XML declaration is written.
     */
    public XmlWriter() throws IOException {
        this(false);
    }  
    
    /**
     * All output goes to an in-memory UTF-8 buffer. With withDeclaration true, an XML declaration
     * naming UTF-8 is written first, with no standalone attribute.
     */
    public XmlWriter(final boolean withDeclaration) throws IOException {
        this.serializer = Xml.newSerializer();
        this.buffer = new ByteArrayOutputStream();
        this.writer = new OutputStreamWriter(this.buffer, "UTF-8");
        this.serializer.setOutput(this.writer);
        if (withDeclaration) {
            this.serializer.startDocument("UTF-8", null);
        }
    }

    public final String finish() {
        String result;
    	try {
            // endDocument closes any tags still open before the output is read.
            this.serializer.endDocument();
            this.serializer.flush();
            // The writer holds encoded bytes until flushed, so the buffer is complete only after
            // this.
            this.writer.flush();
            result = this.buffer.toString("UTF-8");
        }
        catch (IOException e) {
            PolicyLog.logDebug(e.getMessage());
            // On an I/O error the caller gets an empty string, not partial XML.
            result = "";
        }
        finally {
            if (this.writer != null) {
                try {
                    this.writer.flush();
                    this.writer.close();
                }
                catch (IOException e) {
                    PolicyLog.logDebug(e.getMessage());
                }
            }
        }
    	return result;
    }

    public final void startTag(final String name) throws IOException {
        this.serializer.startTag("", name);
    }

    public final void startTagWithAttributes(final String name, final HashMap attributes) throws IOException {
        this.serializer.startTag("", name);
        // Attribute values are cast to String, so other value types throw ClassCastException.
        // Attributes must be written before any content of the tag.
        for (final Map.Entry entry : (Set<Map.Entry>) attributes.entrySet()) {
            this.serializer.attribute("", (String) entry.getKey(), (String) entry.getValue());
        }
    }

    public final void endTag(final String name) throws IOException {
        this.serializer.endTag("", name);
    }

    public final void text(final String text) throws IOException {
        // text escapes markup characters such as '<' and '&'.
        this.serializer.text(text);
    }

    public final void cdata(final String data) throws IOException {
        this.serializer.cdsect(data);
    }

    public final void appendRawCdata(final String data) throws IOException {
        // Flushing pushes the serializer's pending output into the writer first, so the raw text
        // lands after it and not ahead of it.
        this.serializer.flush();
        // This bypasses the serializer's escaping. data goes out as is, while the brackets around
        // it appear in escaped form.
        this.writer.append("&lt;![CDATA[" + data + "]]&gt;");
    }
}
