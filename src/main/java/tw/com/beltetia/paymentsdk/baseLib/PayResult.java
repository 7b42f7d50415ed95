/*
 * Holds one payment outcome that can be serialized: HTTP status, error code and token ID, set once
 * in the constructor and readable only through getters.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import java.io.Serializable;

public class PayResult implements Serializable
{
	private static final long serialVersionUID = -4446710293158684633L;

	private String ErrorCode;
	private int HttpStatus;
	private String TokenID;

	public PayResult(int statusCode, String errorCode, String tokenID)
	{
		this.HttpStatus = statusCode;
		this.ErrorCode = errorCode;
		this.TokenID = tokenID;
	}

	public int getHttpStatus()
	{
		return HttpStatus;
	}

	public String getErrorCode()
	{
		return ErrorCode;
	}

	public String getTokenID()
	{
		return TokenID;
	}
}
