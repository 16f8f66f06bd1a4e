/*
 * Plain holder for a user's name, access token, token type, id and admin flag.
 */
package com.obritor.obritor.bean;

public class UserItem {
	public String userName;
	public String userToken;
	public String tokenType;
	public String userid;
	public boolean isAdmin;
}
