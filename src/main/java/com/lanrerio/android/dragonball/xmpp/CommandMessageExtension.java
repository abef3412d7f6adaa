/*
 * Serializes a command between users as a Smack packet extension. toXML writes the same element
 * name and namespace that getElementName and getNamespace report, then only the attributes that
 * are set, then the stored values in the order they were first added.
 */
package com.lanrerio.android.dragonball.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Command between users, {@code <n xmlns="sd:push:n"><operation>A</operation></n>}: optional
 * service and method attributes and text-only children.
 */
public class CommandMessageExtension implements PacketExtension {

    public String service;

    public String method;

    /**
     * Sender and receiver user ids, filled by the app; not part of the XML.
     */
    public String from;

    public String to;

    /**
     * Insertion-ordered, so children come out in the order their names were first set; setting an
     * existing name again replaces its value but keeps its place.
     */
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    public String getValue(String name) {
        return values.get(name);
    }

    @Override
    public String getElementName() {
        return "n";
    }

    @Override
    public String getNamespace() {
        return "sd:push:n";
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder("<n xmlns=\"sd:push:n\"");
        // A null attribute is left out entirely rather than written as empty.
        if (service != null) {
            sb.append(" service=\"").append(StringUtils.escapeForXML(service)).append('"');
        }
        if (method != null) {
            sb.append(" method=\"").append(StringUtils.escapeForXML(method)).append('"');
        }
        sb.append('>');
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Keys become element names exactly as given, and only the values are escaped.
            sb.append('<').append(entry.getKey()).append('>')
                    .append(StringUtils.escapeForXML(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        return sb.append("</n>");
    }
}
