/*
 * Public, mutable data holder for a name, optional aliases and optional contact methods. Each
 * constructor stores the fields it is given and sets the rest to null; the no-argument form uses
 * the name UNKNOWN.
 */
package com.telvania.dAmn.util.contact;

public class Contact {
	
	/**
	 * Predefined contact with three aliases and three contact methods; the reference is final, but
	 * its public fields can still be reassigned.
	 */
	public final static Contact KARSON_KIMBREL = new Contact("Jordan Sample", new String[] {"AliasOne", "AliasTwo", "AliasThree"}, new ContactMethod[] {
		new ContactMethod( ContactMethod.Type.EMAIL,   "support@contact.example"         ),
		new ContactMethod( ContactMethod.Type.EMAIL,   "owner@contact.example"                 ),
		new ContactMethod( ContactMethod.Type.WEBSITE, "http://profile.example/" ),
	});
	
	public String name;
	public String[] aliases;
	public ContactMethod[] contactMethods;
	public Contact() {
		this.name           = "UNKNOWN";
		this.aliases        = null;
		this.contactMethods = null;
	}
	
	public Contact( String name ) {
		this.name           = name;
		this.aliases        = null;
		this.contactMethods = null;
	}
	
	public Contact( String name, String[] aliases ) {
		this.name           = name;
		this.aliases        = aliases;
		this.contactMethods = null;
	}
	
	public Contact( String name, ContactMethod[] contactMethods ) {
		this.name           = name;
		this.aliases        = null;
		this.contactMethods = contactMethods;
	}
	
	public Contact( String name, String[] aliases, ContactMethod[] contactMethods ) {
		this.name           = name;
		this.aliases        = aliases;
		this.contactMethods = contactMethods;
	}
	
}
