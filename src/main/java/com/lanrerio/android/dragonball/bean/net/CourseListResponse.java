/*
 * Holds a course list response: the shared result and msg fields plus a rows list of course items.
 */
package com.lanrerio.android.dragonball.bean.net;

import java.util.List;

public class CourseListResponse extends DBHttpResponse {
    public List<CourseListItem> rows;
}
