/*
 * Holds a course id together with its name.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

public class CourseInfo implements UnProguardable {
	public String cid;
	public String cname;// 球场名称
}
