/*
 * Holds the one AlarmHelper both schedule screens share; each screen puts in a new one when it is
 * created or resumed.
 */
package com.oblevik.schedule;

public class ObjectPool {

	/**AlarmHelper*/
	public static  AlarmHelper mAlarmHelper;
	
}
