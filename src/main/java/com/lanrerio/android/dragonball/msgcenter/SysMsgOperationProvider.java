/*
 * Maps a message's btype to the operation that handles it, building a new instance on every call.
 * Types with no case, such as group or team name changes, member quits and TYPE_PLAN_FAILED's
 * neighbours not listed, return null, so callers must check before use.
 */
package com.lanrerio.android.dragonball.msgcenter;

public class SysMsgOperationProvider {

	public static ISysMsgOperation getOperation(int btype) {
		ISysMsgOperation operation = null;
		// The boolean argument is true only for the cancellation types of games, events and group
		// events. For ChatOperation it is true for group members and false for team members.
		// Several types share one operation, so the operation itself cannot tell them apart by
		// class alone.
		switch (btype) {
		case SysMessage.TYPE_RESERVE_SUCCESS:
		case SysMessage.TYPE_RESERVE_FAILED:
		case SysMessage.TYPE_EVENT_SUCCESS:
			operation = new OrderDetailOperation();//预约成功
			break;
			
		case SysMessage.TYPE_EVENT_FAILED:
			operation = new EventDetailOperation(false);//活动
			break;
			
		case SysMessage.TYPE_JOIN_GAME:
			operation = new GameDetailOperation(false);//比赛
			break;

		case SysMessage.TYPE_CANCEL_GAME:
			operation = new GameDetailOperation(true);//比赛
			break;
			
		case SysMessage.TYPE_QUIT_GAME:
			operation = new GameDetailOperation(false);
			break;

		case SysMessage.TYPE_NEW_GROUP_MEMBER:
			operation = new ChatOperation(true);
			break;

		case SysMessage.TYPE_APPROVE_GROUP_MEMBER:
		case SysMessage.TYPE_APPROVE_TEAM_MEMBER:
			operation = new ProfileDetailOperation();//通过加入群/比赛
			break;

		case SysMessage.TYPE_EVENT_CANCEL:
			operation = new EventDetailOperation(true);//活动取消
			break;
			
		case SysMessage.TYPE_NEW_TEAM_MEMBER:
			operation = new ChatOperation(false);
			break;
			
		case SysMessage.TYPE_PLAN_FAILED:
			operation = new PlanDetailOperation();
			break;
			
		case SysMessage.TYPE_PLAN_SUCCESS:
			operation = new OrderDetailOperation();
			break;
			
		case SysMessage.TYPE_MULTICHAT_EVENT_JOIN:
		case SysMessage.TYPE_MULTICHAT_EVENT_QUIT:
			operation = new GroupEventDetailOperation(false);
			break;
			
		case SysMessage.TYPE_MULTICHAT_EVENT_CANCEL:
			operation = new GroupEventDetailOperation(true);
			break;
		}
		return operation;
	}
}
