/*
 * A response whose rows carry CourseDetail items.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class CourseDetailResponse extends DBHttpResponse {

	public List<CourseDetail> rows;
}
