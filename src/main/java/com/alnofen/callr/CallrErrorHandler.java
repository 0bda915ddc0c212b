/*
 * Retrofit error handler that wraps errors with HTTP status 401 or 406 in a new Throwable whose
 * cause is the RetrofitError. Every other error, including one with no response, is returned
 * unchanged.
 */
package com.alnofen.callr;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CallrErrorHandler implements ErrorHandler
{

	@Override
	public Throwable handleError(RetrofitError error) 
	{

		Throwable returned = error;
		
		Response r = error.getResponse();

		if(r != null && r.getStatus() == 401)
		{
			returned = new Throwable(error);
		}
		
		else if(r != null && r.getStatus() == 406)
		{
			returned = new Throwable(error);
		}

		return returned;
	}
	
}
