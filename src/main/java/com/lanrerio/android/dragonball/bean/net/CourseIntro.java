/*
 * Holds a course introduction: descriptive text fields plus a list of fairway pictures, each with
 * an address and an order value.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

import java.util.List;

public class CourseIntro implements UnProguardable {
	public String buildtime;// 建造年份
	public String courseaddr;// 球场位置
	public String coursearea;// 球场面积
	public String coursedata;// 球场数据
	public String courseest;// 球场心得
	public String coursemode;// 球场类型
	public String coursename;// 球场名称
	public String coursetel;// 球场电话
	public String fairwaygrass;// 球道草种
	public String fairwaylen;// 球洞长度
	public String greengrass;// 果岭草种
	public String courseid;// 球场id
	/**
	 * These top-level picture fields are separate from the ones inside each coursepic item.
	 */
	public String picadrr;
	public String picorder;

	public static class FairwayPic {
		public String picadrr;// 球道图片地址
		public String picorder;// 球道图片顺序
	}
	
	public List<FairwayPic> coursepic;
	
	public String courseintro;
}
