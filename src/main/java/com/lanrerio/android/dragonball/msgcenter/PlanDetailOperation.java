/*
 * Opens the plan info screen for the "packid" in a system message's JSON params. operation wraps
 * the id in an otherwise empty PlanItem, so the screen receives only the pack id. initParams
 * returns false if params is not valid JSON or has no "packid".
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.PlanInfoActivity;
import com.lanrerio.android.dragonball.bean.net.PlanListResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 套餐详情操作
 * 
 * 
 */
public class PlanDetailOperation implements ISysMsgOperation {

	private String packid;

	@Override
	public boolean initParams(SysMessage message) {
		try {
			JSONObject json = new JSONObject(message.params);
			packid = json.getString("packid");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void operation(Context context) {
		PlanListResponse.PlanItem item = new PlanListResponse.PlanItem();
		item.packid = packid;
		Intent intent =new Intent(context, PlanInfoActivity.class);
		intent.putExtra("plan_item", item);
		context.startActivity(intent);
	}

}
