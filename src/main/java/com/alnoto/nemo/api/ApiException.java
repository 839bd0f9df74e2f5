/*
 * Checked throwable whose getMessage returns only what setMessage stored, null before that.
 */
package com.alnoto.nemo.api;

//接口异常
public class ApiException extends Throwable {
	private static final long serialVersionUID = 1L;
	
	private String message;	
	public void setMessage(String message){this.message = message;}
	@Override
	public String getMessage(){return message;};
}
