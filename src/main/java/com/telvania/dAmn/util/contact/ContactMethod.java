package com.telvania.dAmn.util.contact;

public class ContactMethod {
	
	public ContactMethod( Type type, String text ) {
		this.type = type;
		this.text = text;
	}
	
	public enum Type {
		EMAIL,         // Email Address
		FAX,           // Fax Number
		PHONE,         // Phone Number
		WEBSITE,       // Website / Social Networking
		OTHER,         // Other contact method (perhaps physical address?)
	};
	
	public Type type;
	public String text;
	
}
