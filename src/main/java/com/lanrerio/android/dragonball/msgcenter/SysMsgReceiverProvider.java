/*
 * Picks the receiver for a btype. Group changes get MultichatReceiver(true) and team changes get
 * MultichatReceiver(false). Every other value, including unknown ones, gets DataBaseReceiver, so
 * the result is never null.
 */
package com.lanrerio.android.dragonball.msgcenter;

public class SysMsgReceiverProvider {
	
	
	public static ISysMsgReceiver getReceiver(int btype) {
        ISysMsgReceiver receiver = null;
		switch (btype) {
		case SysMessage.TYPE_NEW_GROUP_MEMBER:
		case SysMessage.TYPE_GROUP_ADMIN_CHANGED:
		case SysMessage.TYPE_GROUP_NAME_CHANGED: 
		case SysMessage.TYPE_GROUP_MEMBER_QUIT:
			receiver = new MultichatReceiver(true);
			break;
			
		case SysMessage.TYPE_NEW_TEAM_MEMBER:
		case SysMessage.TYPE_TEAM_MEMBER_QUIT:
		case SysMessage.TYPE_TEAM_NAME_CHANGED:
		case SysMessage.TYPE_TEAM_VCAPTAIN_CHANGED:
			receiver = new MultichatReceiver(false);
			break;
			
		default:
			receiver = new DataBaseReceiver();
			break;
		}
		return receiver;
	}
}
