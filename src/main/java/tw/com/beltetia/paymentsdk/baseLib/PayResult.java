package tw.com.beltetia.paymentsdk.baseLib;

import java.io.Serializable;

public class PayResult implements Serializable
{
	private static final long serialVersionUID = -4446710293158684633L;

	private String ErrorCode;
	private int HttpStatus;
	private String TokenID;

	public PayResult(int statuccode, String errorcode, String tokenID)
	{
		this.HttpStatus = statuccode;
		this.ErrorCode = errorcode;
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
