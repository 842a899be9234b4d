/*
 * Groups users under one privilege level and title. Channel.organizeUsers fills the users list,
 * and orderUsers then sorts it in place using User.comesBefore.
 */
package com.telvania.dAmn.util;

import java.util.ArrayList;

public class PrivClass {
	public int level;
	public String title;
	
	public ArrayList<User> users;
	
	/**
	 * This constructor leaves users null, so orderUsers would throw on such an instance.
	 */
	public PrivClass(){}
	
	public PrivClass(final int level, final String title){
		users = new ArrayList<User>();

		this.level = level;
		this.title = title;
	}
	
	public void orderUsers(){
		int i;
		final User[] tmpUsers = new User[users.size()];
		for(i = 0; i < tmpUsers.length; i++){
			tmpUsers[i] = users.get(i);
		}
		users.clear();
	
		// OK, let's reorder the users
		for(i = 0; i < tmpUsers.length; i++){
			for(int j = i + 1; j < tmpUsers.length; j++){
				if(tmpUsers[j].comesBefore(tmpUsers[i])){
					final User tmpUser = tmpUsers[i];
					tmpUsers[i] = tmpUsers[j];
					tmpUsers[j] = tmpUser;
				}
			}
		}
		
		for(final User tmpUser : tmpUsers){
			users.add(tmpUser);
		}
	}
	
	public String toString(){
		String ret = "";
		
		// Level 99 with title "Founders" prints as "99:  Founders".
		ret += level + ":  ";
		ret += title;
		
		return ret;
	}
}
