/*
 * Checked exception that carries a type string and a title string next to the message and optional
 * cause; both are fixed by the constructors and only read back through the getters.
 */
package com.fenvotix.base;

public class UXSException extends Exception{

	private static final long serialVersionUID = 3479071737566051298L;
	private String exceptionType = null; 
	private String exceptionTitle = null;
	
	public UXSException(String _exceptionType, String _exceptionTitle, String msg) {
		super(msg);
		this.exceptionType = _exceptionType;
		this.exceptionTitle = _exceptionTitle;
	}

	public UXSException(String _exceptionType, String _exceptionTitle, String msg, Throwable e) {
		super(msg, e);
		this.exceptionType = _exceptionType;
		this.exceptionTitle = _exceptionTitle;
	}
	
	public String getExceptionType() {
		return exceptionType;
	}

	public String getExceptionTitle() {
		return exceptionTitle;
	}
}
