/*
 * Holds the details of one course. Public fields cover the name, address, phone, coordinates and
 * tee date and time, with nested item types for price rows, pictures and vendors.
 */
package com.lanrerio.android.dragonball.bean.net;

import com.lanrerio.android.dragonball.build.UnProguardable;

import java.io.Serializable;
import java.util.List;

public class CourseDetail implements UnProguardable {

	public List<VendorItem> vendor;
	public List<CourseDetailPriceItem> price;
	public List<CourseDetailPic> coursepic;

	public String courseid;
	public String coursename;
	public String courseaddr;
	public String coursetel;

	/**
	 * These coordinates are doubles, unlike the string lon and lat in MultiChatInfo.
	 */
	public double lon;
	public double lat;

	public String tdate;
	public String ttime;

	public static class CourseDetailPriceItem {
		public String d;
		public String c;
		public String p;
		public String n;
		public String f;

	}

	public static class CourseDetailPic {
		public String picadrr;
		public String picorder;
	}

	/**
	 * VendorItem is the only nested type here that implements Serializable.
	 */
	public static class VendorItem implements Serializable {
		public String vid;
		public String vname;

		public String vtel;
		public String spe;
		public String pid;
		public String paytype;
		public String tp1;
		public String tp2;
		public String tp1i;
		public String tp2i;
		public String op1;
		public String op2;
		public String c;
		public String f;
		public String n;
		
		/**
		 * Names the value 1 of the official field.
		 */
		public static final int OFFICIAL = 1;
		
		public int official;
	}
}
