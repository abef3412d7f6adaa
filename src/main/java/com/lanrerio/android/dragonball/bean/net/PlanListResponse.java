/*
 * Carries one list of PlanItem rows; PlanItem is static and Serializable, so a row can be handled
 * without an enclosing response.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.io.Serializable;
import java.util.List;

public class PlanListResponse extends DBHttpResponse {
	public List<PlanItem> rows;

	public static class PlanItem implements Serializable {
		public String packid;
		public String vname;
		public String pname;
		public String picaddr;
		public String sdate;
		public String edate;
		public String price;
		public String orderid;
		public int priority;
	}
}
