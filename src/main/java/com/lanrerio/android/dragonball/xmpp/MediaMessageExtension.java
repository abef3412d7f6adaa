/*
 * Serializes a media attachment as a Smack packet extension. toXML turns the numeric type into a
 * type attribute using MediaMessageExtensionProvider's constants, then writes each stored value as
 * a child element in first-insertion order.
 */
package com.lanrerio.android.dragonball.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.util.StringUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Image or audio attachment of a chat message, {@code <m xmlns="sd:iccs:m" type="audio">} with
 * text-only children such as mme-shorturl and mme-playduration.
 */
public class MediaMessageExtension implements PacketExtension {

    /**
     * 1 image ("img"), 2 audio ("audio"), 0 none: the mime types of MessageDao.
     */
    public int type;

    /**
     * Insertion-ordered; setting a name again replaces its value but keeps its position.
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
        return "m";
    }

    @Override
    public String getNamespace() {
        return "sd:iccs:m";
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder("<m xmlns=\"sd:iccs:m\"");
        // Any type other than 1 or 2, including 0, writes no type attribute at all.
        if (type == 1) {
            sb.append(" type=\"").append(MediaMessageExtensionProvider.TYPE_IMAGE).append('"');
        } else if (type == 2) {
            sb.append(" type=\"").append(MediaMessageExtensionProvider.TYPE_AUDIO).append('"');
        }
        sb.append('>');
        for (Map.Entry<String, String> entry : values.entrySet()) {
            // Element names are written as given, and only their text is escaped.
            sb.append('<').append(entry.getKey()).append('>')
                    .append(StringUtils.escapeForXML(entry.getValue()))
                    .append("</").append(entry.getKey()).append('>');
        }
        return sb.append("</m>");
    }
}
