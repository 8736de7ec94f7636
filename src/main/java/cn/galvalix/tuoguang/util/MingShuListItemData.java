/*
 * Holds one list row of question data, mostly as strings, plus flags for title, expandable and
 * expanded rows, and text to wrap around the answer.
 */
package cn.galvalix.tuoguang.util;

public class MingShuListItemData {
	public String pkId;
	public String totalNum;
	public String questionNo;
	public String questionName;
	public String cost;
	public String jsMethod;
	public String updateDate;
	public String viewCount;
	public String category;
	public String roleLevel;
	public String status;
	public boolean isCostUse=false;
	public String append="";
	public String prepend="";
	public boolean isTitle=false;
	public boolean isExpandable=false;
	public boolean isExpand=false;
	
	public String querstionAnswer=null;
	
	public String toString(){
		return pkId+","+totalNum+","+questionNo+",questionName="+questionName+",const="+cost+",jsMethod="+jsMethod+",updateDate="
				+updateDate+",viewCount="+viewCount+",category="+category+",roleLevel="+roleLevel+",status="+status+" : querstionAnswer:"+querstionAnswer;
	}
	public MingShuListItemData() {
		questionName=null;
		questionNo=null;
		querstionAnswer=null;
		cost="";
	}
	/**
	 * Wraps the answer in prepend and append; a null answer gives just prepend+append, so prepend
	 * "A", append "B" and no answer yield "AB".
	 */
	public String getAnswer(){
		String ret="";
		if(querstionAnswer==null){
			ret=prepend+append;
		}else{
			ret=prepend+querstionAnswer+append;
		}
		return ret;
	}
}
