package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

/**
 * Prices, distance and hole count are kept as the strings received.
 */
public class CourseListItem implements UnProguardable {
	public String coursename;// 球场名称
	public String picadrr;// 球场头像地址
	public String holenum;// 洞数
	public String courseid;// 球场id
	public String buildtime;// 建造年份
	public String distance;// 距离
	public String courseaddr;// 球场位置
	public String oriprice;// 原价
	public String price;// 价格
	public String ttime;
	public String coursemode;// 球场类型
}
