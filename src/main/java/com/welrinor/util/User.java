/*
 * Plain data holder for one account's ID, name, password, power ID, belong value, power and
 * department, read and written through getters and setters.
 */
package com.welrinor.util;

public class User {
	  private int ID;    
	  private String user;    
	  private String passwd;
	  private String powerId;
	  private String beLong,power,DePart;

	  public User(int ID,String user, String passwd, String powerID,String beLong) {
		super();        
		this.ID=ID;
		this.user = user;
		this.passwd = passwd;
		this.powerId = powerID;
		this.beLong=beLong;
	}  
	  
	/**
	 * The no-argument form sets the four main strings to empty but leaves ID at 0 and power and
	 * DePart null.
	 */
	public User() {
		super();
		user = "";
		passwd = "";
		powerId = "";
		beLong = "";
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPasswd() {
		return passwd;
	}

	public void setPasswd(String passwd) {
		this.passwd = passwd;
	}

	public String getPowerId() {
		return powerId;
	}

	public void setPowerId(String powerId) {
		this.powerId = powerId;
	}

	public String getBeLong() {
		return beLong;
	}

	public void setBeLong(String beLong) {
		this.beLong = beLong;
	}

	public int getID() {
		return ID;
	}

	public void setID(int id) {
		ID = id;
	}
	
	/**
	 * Lists ID, user, passwd, powerId and beLong only; power and DePart are left out.
	 */
	@Override
	public String toString() {
		return "User [ID=" + ID + ", user=" + user + ", passwd=" + passwd
				+ ", powerId=" + powerId + ", beLong=" + beLong + "]";
	}

	public String getDePart() {
		return DePart;
	}

	public void setDePart(String dePart) {
		DePart = dePart;
	}

	public String getPower() {
		return power;
	}

	public void setPower(String power) {
		this.power = power;
	}
}
