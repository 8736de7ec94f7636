/*
 * Maps a day index from 0 to 6, starting at Sunday, to its English name; any value outside that
 * range prints a note and becomes 0, Sunday.
 */
package cn.galvalix.tuoguang.util;

class Week {
	private String[] sWeek = {"Sunday","Monday","Tuesday", "Wednesday","Thursday","Friday", "Saturday"};
	
	int iWeek;
	
	public Week(){
		iWeek = 0;
	}
	
	public Week(int week){
		if(week<=6 && week>=0)
			this.iWeek = week;
		else{
			System.out.println("Week out of range, I think you want Sunday");
			iWeek = 0;
		}
	}
	
	public String toString(){
		return sWeek[iWeek];
	}

}
