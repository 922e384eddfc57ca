/*
 * Holds one query name and value for a request URL.
 */
package com.talmeTor.OnScreenTranslator;

class Parameter {

	public String Name ;
	public String Value ;
	
	public Parameter (String Name, String Value) {
		this.Name = Name ;
		this.Value = Value ;
	}
	
}
