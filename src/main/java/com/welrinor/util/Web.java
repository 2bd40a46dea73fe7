/*
 * Each static method packs its arguments into a form map whose sql value names the operation,
 * posts it as UTF-8 through PostToJson.sendPostRequest and returns the raw reply string, letting
 * any exception reach the caller. Most calls take the target URL from the caller; the user insert
 * and password calls build it from IP.IPAdd plus the Users.aspx page. The same sql code is reused
 * across pages, such as 1 for feedback, user and TimeShaft inserts.
 */
package com.welrinor.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Web {
	 static String strResp="";
	 /**
	  * Only sql 4 and the ID are sent, so the page at Urlpath alone decides what that ID names.
	  */
	 public static String delete(String ID,String Urlpath) throws Exception {
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "4");
	        myValues.put("ID", ID);
	        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
	 /**
	  * Logs the URL and Belong value, then sends sql 6 with Belong as the only filter.
	  */
	 public static String getAllUser(String Belong,String Urlpath) throws Exception{
		 	Log.i("TAG", "传入："+Urlpath+"-Belong:"+Belong);
		 	
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "6");
	        myValues.put("Belong", Belong);
	        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
	 /**
	  * Sends seven fields: sql 1 plus the six feedback values, each under its own key.
	  */
	 public static String insertFeedback(String Belong,String Name,String UserName,String Phone,String FeedBack,
		  	String QQ,String Urlpath) throws Exception {
	  	Map<String, String> myValues = new HashMap<String, String>();
        myValues.put("sql", "1");
        myValues.put("Name", Name);
        myValues.put("UserName", UserName);
        myValues.put("Phone", Phone);
        myValues.put("FeedBack", FeedBack);
        myValues.put("QQ", QQ);
        myValues.put("Belong", Belong);
        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
	 /**
	  * Credentials go under UserName and PassWord with sql 2, the same code getList uses on its
	  * own page.
	  */
	 public static String login(String user,String pswd,String Urlpath) throws Exception {
	  	Map<String, String> myValues = new HashMap<String, String>();
         myValues.put("sql", "2");
         myValues.put("UserName", user);
         myValues.put("PassWord", pswd);
         return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }	
		 /**
		  * This three-argument form sends sql 7 with no Belong key, while the four-argument form
		  * below sends sql 1 with Belong; both post to the same Users.aspx URL.
		  */
		 public static String insertUser(String user,String passwd,String powerID) throws Exception {
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "7");
	        myValues.put("UserName", user);
	        myValues.put("PassWord", passwd);
	        myValues.put("PowerID", powerID);
	        String webNameC="SchMasterStar/"+"Users.aspx";
	        return PostToJson.sendPostRequest(IP.IPAdd+webNameC,myValues,"UTF-8");
		 }	
			 public static String insertUser(String Belong,String user,String passwd,String powerID) throws Exception {
			  	Map<String, String> myValues = new HashMap<String, String>();
			  	Log.i("TAG", "传入："+"-Belong:"+Belong+"-user:"+user+"-powerId:"+powerID);
			  	
		        myValues.put("sql", "1");
		        myValues.put("Belong", Belong);
		        myValues.put("UserName", user);
		        myValues.put("PassWord", passwd);
		        myValues.put("PowerID", powerID);
		        String webNameC="SchMasterStar/"+"Users.aspx";
		        return PostToJson.sendPostRequest(IP.IPAdd+webNameC,myValues,"UTF-8");
			 }
				 /**
				  * Picks the row by both Belong and ID and sends the new value under PassWord with
				  * sql 5.
				  */
				 public static String editPassword(String Belong,String ID,String PassWord) throws Exception {
				  	Map<String, String> myValues = new HashMap<String, String>();
				  	Log.i("TAG", "传入："+"-Belong:"+Belong+"-ID:"+ID);
				  	
			        myValues.put("sql", "5");
			        myValues.put("Belong", Belong);
			        myValues.put("ID", ID);
			        myValues.put("PassWord", PassWord);
			        String webNameC="SchMasterStar/"+"Users.aspx";
			        return PostToJson.sendPostRequest(IP.IPAdd+webNameC,myValues,"UTF-8");
				 }				 
				 
		/**
		 * The userid argument goes out under the key ID.
		 */
		public static String getUserName(String userid,String Urlpath) throws Exception {
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "8");
	        myValues.put("ID", userid);
	        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
		 }	
		
	/**
	 * Unlike every other method here, no sql key is sent: the values argument travels under Keys,
	 * next to Names.
	 */
	public static String update(String Names,String values,String Urlpath) throws Exception {
	  	Map<String, String> myValues = new HashMap<String, String>();
        myValues.put("Names", Names);
        myValues.put("Keys", values);
        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }	
	
	 public static String getList(String Belong,String Urlpath) throws Exception {
		 Log.i("TAG", "Belong-"+Belong+"url-"+Urlpath);
		 
	  	Map<String, String> myValues = new HashMap<String, String>();
         myValues.put("sql", "2");
         myValues.put("Belong", Belong);
         return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
	/**
	 * The Path argument is sent under the key Paths, and Times and EditTime go exactly as the
	 * caller formats them.
	 */
	public static String insertTimeShaft(String Belong,String Title,String Contents,String Times,
				String UserID,String Flag,String Path,String EditTime,String Urlpath) throws Exception {
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "1");
	        myValues.put("Title", Title);
	        myValues.put("Contents", Contents);
	        myValues.put("Times", Times);
	        myValues.put("UserID", UserID);
	        myValues.put("Flag", Flag);
	        myValues.put("Paths", Path);
	        myValues.put("EditTime", EditTime);
	        myValues.put("Belong", Belong);
	        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
	/**
	 * Same keys as insertTimeShaft plus ID, with sql 3 instead of 1; the full map is logged with
	 * the URL before posting.
	 */
	public static String updateTimeShaft(String ID,String Belong,String Title,String Contents,String Times,
				String UserID,String Flag,String Path,String EditTime,String Urlpath) throws Exception {
		  	Map<String, String> myValues = new HashMap<String, String>();
	        myValues.put("sql", "3");
	        myValues.put("ID", ID);
	        myValues.put("Title", Title);
	        myValues.put("Contents", Contents);
	        myValues.put("Times", Times);
	        myValues.put("UserID", UserID);
	        myValues.put("Flag", Flag);
	        myValues.put("Paths", Path);
	        myValues.put("EditTime", EditTime);
	        myValues.put("Belong", Belong);
	        Log.i("TAG", "url="+Urlpath+"，修改-"+myValues.toString());
	        return PostToJson.sendPostRequest(Urlpath,myValues,"UTF-8");
	 }
}
