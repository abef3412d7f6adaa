/*
 * Parses a command element into a CommandMessageExtension for Smack: on a matching start tag it
 * copies the service and method attributes, then passes each child element's name and text to
 * setValue until the closing tag. Any other element name yields an empty extension, and the parser
 * is not advanced.
 */
package com.lanrerio.android.dragonball.xmpp;

import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.provider.PacketExtensionProvider;
import org.xmlpull.v1.XmlPullParser;

public class CommandMessageExtensionProvider implements PacketExtensionProvider {

    @Override
    public PacketExtension parseExtension(XmlPullParser parser) throws Exception {
        // 解析命令消息扩展
        CommandMessageExtension command = new CommandMessageExtension();
        if (parser.getName().equalsIgnoreCase(command.getElementName())) {
            // 解析属性
            command.service = parser.getAttributeValue(null, "service");
            command.method = parser.getAttributeValue(null, "method");

            // 解析item
            for (; ; ) {
                int eventType = parser.nextTag();
                if (eventType == XmlPullParser.END_TAG) {
                    // 全部解析完成
                    break;
                } else {
                    String tname = parser.getName();
                    // nextText consumes the child's text and its end tag, so the next nextTag
                    // lands on the following child or on the command's closing tag.
                    String tvalue = parser.nextText();
                    command.setValue(tname, tvalue);
                }
            }
            return command;
        } else {
            // 返回空的命令消息
            return command;
        }
    }
}
