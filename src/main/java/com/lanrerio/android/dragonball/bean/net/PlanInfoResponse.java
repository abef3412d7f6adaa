/*
 * Holds a plan's detail together with its course, event picture and user lists, next to the fields
 * inherited from DBHttpResponse.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class PlanInfoResponse extends DBHttpResponse {
	public PlanInfo detail;
	public List<CourseInfo> course;
	public List<EventPic> epic;
	public List<User> users;

	/**
	 * As a non-static inner class, each PlanInfo instance is tied to an enclosing
	 * PlanInfoResponse.
	 */
	public class PlanInfo {
		public String packid;
		public String vname;
		public String pname;
		public String cid;
		public String cname;
		public String tel;
		public String intro;
		public String sdate;
		public String edate;
		public String pnum;
		public String anum;
		public String plan;
		public float hprice;
		public float holprice;
		public float wprice;
		public float wolprice;
	}
}
