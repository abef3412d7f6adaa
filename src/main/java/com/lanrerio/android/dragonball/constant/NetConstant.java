/*
 * Collects server addresses and endpoint URLs for the HTTP interface, plus the one-letter success
 * and failure status values. Each endpoint is INTERFACE_HOST followed by a fixed interface name.
 * Every URL is a compile-time constant built from HOST. The URLs are grouped by feature: account,
 * courses, chat groups, plans, events, group events, teams, games and files.
 */
package com.lanrerio.android.dragonball.constant;

/**
 * 网络常量
 * 
 */
public class NetConstant {
	/**
	 * Status values are kept as one-letter strings, so a comparison must match "S" or "F" exactly,
	 * including case.
	 */
	public static final String REQUEST_SUCCESS = "S";
	public static final String REQUEST_FAILED = "F";

	/**
	 * Every URL below is a constant expression built from HOST, so Java inlines the finished
	 * strings into the classes that use them. After HOST changes, those classes must be recompiled
	 * too, or they keep the old address.
	 */
	public static final String HOST = "203.0.113.10";
	public static final String HTTP_HOST = "http://" + HOST;
	public static final String RESOURCE_HOST = "http://" + HOST + "/golf/";
	public static final String INTERFACE_HOST = "http://" + HOST
			+ "/golf/interface/";
	/**
	 * None of the URLs here include a port, so HTTP requests use the scheme's default. PORT is a
	 * separate value and is not joined into any URL in this class.
	 */
	public static final int PORT = 5222; // server port

	public static final String LOGIN_URL = INTERFACE_HOST + "loginInterface"; // 登录
	public static final String REGISTE_URL = INTERFACE_HOST
			+ "registerInterface"; // 注册
	public static final String GET_UPDATE_INFO_URL = INTERFACE_HOST
			+ "getUpdateInfo";
	public static final String GET_PROFILE_URL = INTERFACE_HOST
			+ "getPersonalProfile";
	public static final String SET_PROFILE_URL = INTERFACE_HOST
			+ "setPersonalProfile";
	public static final String SMS_URL = INTERFACE_HOST + "smsInterface";

	/**
	 * The value, not the constant name, is what gets requested, so it must match the path the
	 * server exposes. For example, GET_LOCATION_URL ends in "getLocByLonAndLatInterface".
	 */
	public static final String GET_LOCATION_URL = INTERFACE_HOST
			+ "getLocByLonAndLatInterface";

	public static final String NEAR_URL = INTERFACE_HOST + "getBearbyInterface"; // 附近的人
	public static final String FOLLOW_URL = INTERFACE_HOST + "followInterface"; // 加为好友
	public static final String SET_NICKNAME_URL = INTERFACE_HOST
			+ "updateNickNameInterface"; // set nickname
	public static final String UPLOAD_AVATAR_URL = INTERFACE_HOST
			+ "uploadOneFileInterface"; // 上传头像
	public static final String UPDATE_PWD_URL = INTERFACE_HOST
			+ "updatepwdInterface";

	public static final String CONTACTS_URL = INTERFACE_HOST
			+ "getContactsInterface"; // 通讯录好友列表

	// ====================================================================================
	// 球场信息
	// ====================================================================================
	public static final String COURSE_LIST_URL = INTERFACE_HOST
			+ "courselistInterface"; // 球场信息列表
	public static final String COURSE_DETAIL_URL = INTERFACE_HOST
			+ "coursedetailInterface"; // 球场信息详细
	public static final String COURSE_INTRO_URL = INTERFACE_HOST
			+ "courseintroInterface"; // 球场信息简介
	public static final String COURSE_TEE_TIMES_URL = INTERFACE_HOST
			+ "courseTeeTimesInterface"; // 球场的tee time
	public static final String SUBMIT_COURSE_ORDER_URL = INTERFACE_HOST
			+ "submitCourseOrderInterface"; // 提交球场订单
	public static final String MY_COURSE_ORDER_URL = INTERFACE_HOST
			+ "myOrderInterface"; // 我的球场订单
	
	//取消球场订单
	public static final String CANCEL_COURSE_ORDER_URL
			= INTERFACE_HOST + "cancelCourseOrderInterface";
	
	// ====================================================================================
	// 聊天室信息
	// ====================================================================================
	public static final String NEW_ROOM_URL = INTERFACE_HOST + "newgroupInterface"; // add a group
	/**
	 * NEW_ROOM_URL and NEW_GROUP_URL are two different endpoints, "newgroupInterface" and
	 * "newgroup2Interface". Picking the wrong constant sends the request to the other one.
	 */
	public static final String NEW_GROUP_URL = INTERFACE_HOST
			+ "newgroup2Interface"; // add a group
	public static final String GROUP_DETAIL_URL = INTERFACE_HOST
			+ "groupdetailInterface"; // mgs of a group
	public static final String ADD_GROUP_USER_URL = INTERFACE_HOST
			+ "addgroupuserInterface"; // invite user
	public static final String DELETE_GROUP_USER_URL = INTERFACE_HOST
			+ "delgroupuserInterface"; // delete user
	public static final String GROUP_USER_URL = INTERFACE_HOST
			+ "groupuserInterface"; // list of user
	public static final String MY_GROUP_LIST_URL = INTERFACE_HOST
			+ "mygrouplistInterface"; // list of my groups
	// ====================================================================================
	// 高尔夫打球套餐信息
	// ====================================================================================
	public static final String PLAN_LIST_URL = INTERFACE_HOST
			+ "packagelistInterface"; // 打球套餐列表
	public static final String PLAN_INFO_URL = INTERFACE_HOST
			+ "packagedetailInterface"; // 打球套餐详细
	public static final String SUBMIT_PLAN_ORDER_URL = INTERFACE_HOST
			+ "reservepackageInterface"; // 预约打球套餐
	/**
	 * CANCEL_PLAN_URL targets "cancelreserveInterface", the cancel counterpart of
	 * SUBMIT_PLAN_ORDER_URL's "reservepackageInterface". The plan constants use "package" and
	 * "reserve" in their paths rather than "plan".
	 */
	public static final String CANCEL_PLAN_URL = INTERFACE_HOST
			+ "cancelreserveInterface"; // 取消预约的打球套餐
	// ====================================================================================
	// 球赛信息
	// ====================================================================================
	public static final String EVENT_LIST_URL = INTERFACE_HOST
			+ "eventlistInterface"; // 球赛信息列表
	public static final String EVENT_INFO_URL = INTERFACE_HOST
			+ "eventdetailInterface"; // 球赛详情
	public static final String SUBMIT_EVENT_ORDER_URL = INTERFACE_HOST
			+ "joineventInterface"; // 预约球赛
	/**
	 * Joining and leaving an event use "joineventInterface" and "exiteventInterface". Group events
	 * below use the separate "joingroupeventInterface" and "exitgroupeventInterface".
	 */
	public static final String CANCEL_EVENT_ORDER_URL = INTERFACE_HOST
			+ "exiteventInterface"; // 取消预约球赛
	// ====================================================================================
	// 组织的赛事
	// ====================================================================================
	public static final String GROUP_EVENT_LIST_URL = INTERFACE_HOST
			+ "groupeventlistInterface"; // 组织的赛事列表
	public static final String GROUP_EVENT_DETAIL_URL = INTERFACE_HOST
			+ "groupeventdetailInterface"; // 组织的赛事详情
	public static final String JOIN_GROUP_EVENT_URL = INTERFACE_HOST
			+ "joingroupeventInterface"; // 参加组织的赛事
	public static final String QUIT_GROUP_EVENT_URL = INTERFACE_HOST
			+ "exitgroupeventInterface"; // 退出组织的赛事
	
	//创建组织的赛事
	public static final String NEW_GROUP_EVENT_URL 	= INTERFACE_HOST
			+ "newgroupeventInterface";
	
	/**
	 * MY_GOURP_EVENT_LIST_URL points to "mygroupeventlistInterface", which is distinct from
	 * GROUP_EVENT_LIST_URL's "groupeventlistInterface".
	 */
	public static final String MY_GOURP_EVENT_LIST_URL	= 
			INTERFACE_HOST + "mygroupeventlistInterface";
	//取消组织的赛事
	public static final String CANCEL_GROUP_EVENT_URL 	=
			INTERFACE_HOST + "cancelgroupeventInterface";
	
	
	// ====================================================================================
	// 团队信息
	// ====================================================================================
	public static final String NEW_TEAM_URL = INTERFACE_HOST
			+ "newteamInterface"; // 创建团队
	public static final String TEAM_DETAIL_URL = INTERFACE_HOST
			+ "teamdetailInterface"; // 团队的信息
	public static final String MY_TEAM_LIST_URL = INTERFACE_HOST
			+ "myteamlistInterface"; // 我所在的团队的列表
	/**
	 * Team membership uses its own endpoints, separate from the chat group ones above such as
	 * ADD_GROUP_USER_URL.
	 */
	public static final String SET_VCAPTAIN_URL = INTERFACE_HOST
			+ "teamvcaptInterface"; // 设置副队长
	public static final String ADD_TEAM_USER_URL = INTERFACE_HOST
			+ "addteamuserInterface"; // 添加成员
	public static final String DELETE_TEAM_USER_URL = INTERFACE_HOST
			+ "delteamuserInterface"; // 删除成员
	// ====================================================================================
	// 附近的游戏
	// ====================================================================================
	public static final String GAME_LIST_URL = INTERFACE_HOST
			+ "ballListInterface"; // 附近的球局列表
	public static final String CREATE_GAME_URL = INTERFACE_HOST
			+ "saveBallInterface"; // 发起游戏
	public static final String GET_GAME_INFO_URL = INTERFACE_HOST
			+ "ballDetailInterface"; // 获取球局信息
	/**
	 * Game endpoints use "Ball" in their paths; for example, JOIN_GAME_URL is INTERFACE_HOST +
	 * "joinBallInterface".
	 */
	public static final String JOIN_GAME_URL = INTERFACE_HOST
			+ "joinBallInterface"; // 加入游戏
	public static final String QUIT_GAME_URL = INTERFACE_HOST
			+ "exitBallInterface"; // 退出球局
	public static final String CANCEL_GAME_URL = INTERFACE_HOST
			+ "cancelBallInterface"; // 取消球局
	/**
	 * ORDER_FILE_URL and ORDER_DETAIL_URL sit in the games section but, by their comments, serve
	 * order data. MY_COURSE_ORDER_URL is the separate order list path "myOrderInterface".
	 */
	public static final String ORDER_FILE_URL = INTERFACE_HOST
			+ "orderFileInterface"; // 获取订单其他信息
	public static final String ORDER_DETAIL_URL = INTERFACE_HOST
			+ "myOrderDetailInterface"; // 获取我的订单信息
	// ====================================================================================
	// 文件
	// ====================================================================================
	public static final String GET_PHOTO_URL = INTERFACE_HOST
			+ "getFilePathInterface"; // 获取图片
}
