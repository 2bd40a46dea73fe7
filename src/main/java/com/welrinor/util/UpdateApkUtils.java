/*
 * Asks the server's system-config page for a value and turns a reply shaped as flag, dash, path
 * into a download path.
 */
package com.welrinor.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class UpdateApkUtils {
    public static String update(String names,String values) throws Exception {
    	Map<String, String> myValues = new HashMap<String, String>();
        myValues.put("sql","6");
        myValues.put("names", names);
        myValues.put("keyValue", values);
        String webName = "TongYong/SystemConfig.aspx";
      	// Built from IP.IP on every call, so it follows a changed host, unlike IP.IPAdd which is
      	// fixed at class load.
      	String BaseURL="http://"+IP.IP+":8001/";
        return PostToJson.sendPostRequest(BaseURL+webName, myValues, "UTF-8");
    }
    public static String downloadApkPath(String names, String value) throws Exception{
    	Log.i("TAG", "获取改程序的版本："+value);
    	String str=update(names, value);
    	Log.i("TAG", "str--"+str);
    	// For a reply 1-apk/app.apk the dash is at index 1, the flag parses to 1 and apk/app.apk
    	// is returned; a flag of 0 or a non-number gives an empty string, and a reply without a
    	// dash makes substring throw.
    	int index=str.indexOf("-");
    	String strFlag=str.substring(0,index);
    	Log.i("TAG", "标志位："+strFlag);
    	int intFlag=0;
    	try{
    		intFlag=Integer.parseInt(strFlag);
    	}catch(NumberFormatException e){
    		e.printStackTrace();
    	}
    	if(intFlag>0){
	        String apkPath=str.substring(index+1, str.length());
	        return apkPath;
    	}else{
    		return "";
    	}
    }
}
