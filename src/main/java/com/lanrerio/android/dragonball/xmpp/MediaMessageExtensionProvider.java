/*
 * Parses a media element into a MediaMessageExtension: on a matching start tag it maps the type
 * attribute to a numeric code, then feeds each child element's name and text to setValue until the
 * closing tag. Any other element name returns an unfilled extension.
 */
package com.lanrerio.android.dragonball.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class MediaMessageExtensionProvider implements PacketExtensionProvider {

    final static String TYPE_IMAGE = "img";
    final static String TYPE_AUDIO = "audio";

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        MediaMessageExtension extension = new MediaMessageExtension();
        if (parser.getName().equalsIgnoreCase(extension.getElementName())) {
            // 解析属性
            String type = parser.getAttributeValue(null, "type");
            // For example, type="img" sets 1 and type="audio" sets 2, while a missing or different
            // value leaves type unassigned here.
            if (TYPE_IMAGE.equals(type)) {
                extension.type = 1;
            } else if (TYPE_AUDIO.equals(type)) {
                extension.type = 2;
            }

            // 解析item
            for (; ; ) {
                // An END_TAG reached here is the media element's own, because nextText has already
                // consumed each child's end tag.
                int eventType = parser.nextTag();
                if (eventType == XmlPullParser.END_TAG) {
                    // 全部解析完成
                    break;
                } else {
                    String tname = parser.getName();
                    String tvalue = parser.nextText();
                    extension.setValue(tname, tvalue);
                }
            }
            return extension;
        } else {
            // 返回空的媒体消息
            return extension;
        }
    }
}
