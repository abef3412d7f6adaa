/*
 * A response whose rows carry CourseIntro items.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class CourseIntroResponse extends DBHttpResponse {
	
	public List<CourseIntro> rows;
}
