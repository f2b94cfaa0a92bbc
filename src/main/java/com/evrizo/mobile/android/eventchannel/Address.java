package com.evrizo.mobile.android.eventchannel;

/**
 * An address that exposes a display name, a URI, an address of record, and parameter values looked
 * up by name.
 */
public interface Address
{

	/**
	 * The display name part of this Address.
	 * 
	 * @return display name
	 */
	public String getDisplayName();

	/**
	 * Returns the <strong>U</strong>niform <strong>R</strong>esource
	 * <strong>I</strong>dentifier part of this Address.
	 * 
	 * @return the <strong>U</strong>niform <strong>R</strong>esource
	 *         <strong>I</strong>dentifier part of this Address.
	 */
	public String getUri();

	/**
	 * Returns the Address of Record for this Address.
	 * 
	 * @return address of record
	 */
	public String getAor();

	/**
	 * Return the Address parameter value.
	 * 
	 * @param parameterName the parameter name.
	 * 
	 * @return the parameter value.
	 */
	public String getParameterValue(String parameterName);

}
