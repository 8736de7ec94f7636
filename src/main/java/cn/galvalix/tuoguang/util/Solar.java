/*
 * Holds a Gregorian date as year, month from 1 to 12, and day. It is built from a Date, a
 * Calendar, a LunarCalendar, or strings with 年/月/日 suffixes. It converts to a lunar date, to the
 * next day, and to plain or yyyy-MM-dd strings.
 */
package cn.galvalix.tuoguang.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Solar {
	
	
	private int mYear;
	private int mMonth;
	private int mDay;

	public int getYear() {
		return mYear;
	}

	public void setYear(int mYear) {
		this.mYear = mYear;
	}

	public int getMonth() {
		return mMonth;
	}

	public void setMonth(int mMonth) {
		this.mMonth = mMonth;
	}

	public int getDay() {
		return mDay;
	}

	public void setDay(int mDay) {
		this.mDay = mDay;
	}

	public Solar(){
		this(new Date());
	}
	private static Calendar toCalendar(Date date){
		Calendar calendar=Calendar.getInstance();
		calendar.setTime(date);
		return calendar;
	}
	public Solar(Date date){
		this(toCalendar(date));
	}
	
	public Solar(Calendar calendar){
		mYear=calendar.get(Calendar.YEAR);
		// Calendar months start at 0, so January (0) is stored as 1.
		mMonth=calendar.get(Calendar.MONTH)+1;
		mDay=calendar.get(Calendar.DATE);
	}
	public Solar(LunarCalendar lunarCalendar) {
		this(lunarCalendar.toSolar());
	}
	//从带"年""月""日"后缀的字符串中获取日期
	public Solar(String year,String month,String day){
		
		// Only the suffix is removed, so "12年" gives 12; any other non-digit text throws
		// NumberFormatException.
		mYear=Integer.parseInt(year.replace("年", ""));
		mMonth=Integer.parseInt(month.replace("月", ""));
		mDay=Integer.parseInt(day.replace("日", ""));
	
	}
	public LunarCalendar toLunar(){
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth-1);
		cal.set(Calendar.DATE, mDay);
		return new LunarCalendar(cal);
	}
	
	/**
	 * Calendar.add carries past month and year ends, so day 31 of month 1 becomes day 1 of month
	 * 2.
	 */
	public Solar getNextDay() {
		Calendar cal=Calendar.getInstance();
		cal.set(Calendar.YEAR, mYear);
		cal.set(Calendar.MONTH, mMonth-1);
		cal.set(Calendar.DATE, mDay);
		cal.add(Calendar.DATE, 1);
		return new Solar(cal);
	}

	public Solar getNextMonth() {
		return null;
	}

	public Solar getNextYear() {
		return null;
	}
	public String toString(){
		return toSpitString(",");
	}
	/**
	 * No zero padding: year 5, month 3, day 7 with "," gives "5,3,7".
	 */
	public String toSpitString(String separator){
		return ""+mYear+separator+mMonth+separator+mDay;
	}
	public String toSpitNumberString(String separator){
		return null;
	}
	/**
	 * Takes a month from 1 to 12 and stores month-1; the time of day is left at the moment of the
	 * call.
	 */
	public  static Calendar toCalendar(int year,int month,int day){
		Calendar ret=Calendar.getInstance();
		ret.set(Calendar.YEAR, year);
		ret.set(Calendar.MONTH, month-1);
		ret.set(Calendar.DATE, day);
		return ret;
	}
	/**
	 * Zero-padded form of the same fields, so month 3 and day 7 become "-03-07".
	 */
	public String toFormatHttp() {
		SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(toCalendar(mYear, mMonth, mDay).getTime());
	}
	
	
}
