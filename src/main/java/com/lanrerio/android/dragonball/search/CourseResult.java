package com.lanrerio.android.dragonball.search;

import java.io.Serializable;

/**
 * One course of the course_list asset, as a search result. Results sort by index, the position
 * of the query in the name, so earlier matches come first.
 */
public class CourseResult implements Serializable, Comparable<CourseResult> {
    private static final long serialVersionUID = 1L;

    public String courseId;
    public String courseName;
    public int index;

    /**
     * From one course_list line "courseId|courseName".
     */
    public static CourseResult newInstance(String courseId, String courseName) {
        CourseResult result = new CourseResult();
        result.courseId = courseId;
        result.courseName = courseName;
        return result;
    }

    public String getCourseId() {
        return courseId;
    }

    public String getCourseName() {
        return courseName;
    }

    @Override
    public int compareTo(CourseResult another) {
        return Integer.compare(index, another.index);
    }
}
