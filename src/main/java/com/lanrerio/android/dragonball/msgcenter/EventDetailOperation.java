/*
 * Opens an event detail screen from a system message. initParams reads "eventid" and "etype" from
 * the JSON params, and operation picks the activity by etype and passes a minimal EventItem with
 * the canceled flag given to the constructor. initParams returns false if either key is missing or
 * params is not valid JSON.
 */
package com.lanrerio.android.dragonball.msgcenter;

import android.content.Context;
import android.content.Intent;

import com.lanrerio.android.dragonball.activity.EventMatchInfoActivity;
import com.lanrerio.android.dragonball.activity.EventTravelInfoActivity;
import com.lanrerio.android.dragonball.activity.EventTryInfoActivity;
import com.lanrerio.android.dragonball.bean.net.EventListResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 活动详情操作
 * 
 * 
 */
public class EventDetailOperation implements ISysMsgOperation {

	private String eventid;
	private String etype;
	private boolean canceled;
	
	public EventDetailOperation(boolean canceled) {
		this.canceled = canceled;
	}
	
	@Override
	public boolean initParams(SysMessage message) {
		try {
			JSONObject json = new JSONObject(message.params);
			eventid = json.getString("eventid");
			etype = json.getString("etype");
			return true;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public void operation(Context context) {
		EventListResponse.EventItem item = new EventListResponse.EventItem();
		item.eventid = eventid;
		item.etype = etype;
		Intent intent = null;
		// Only etype "3", "4" and "5" map to screens. Any other value leaves intent null, so
		// operation does nothing; for example, etype "2" opens no screen.
		if ("4".equals(item.etype)) {
			intent = new Intent(context, EventTryInfoActivity.class);
		} else if ("3".equals(item.etype)) {
			intent = new Intent(context, EventMatchInfoActivity.class);
		} else if ("5".equals(item.etype)) {
			intent = new Intent(context, EventTravelInfoActivity.class);
		}
		
		if (intent != null) {
			intent.putExtra("canceled", canceled);
			intent.putExtra("event_item", item);
			context.startActivity(intent);
		}
	}

}
