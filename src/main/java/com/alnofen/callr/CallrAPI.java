package com.alnofen.callr;

import com.alnofen.callr.model.Account;
import com.alnofen.callr.model.CallrCalendar;
import com.alnofen.callr.model.CallrDashboard;
import com.alnofen.callr.model.CallrEvent;
import com.alnofen.callr.model.CallrLogin;
import com.alnofen.callr.model.CallrUser;
import com.alnofen.callr.model.CallrUserPassword;
import com.alnofen.callr.model.Email;
import com.alnofen.callr.model.OneTimeLogin;
import com.alnofen.callr.model.Phone;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.Headers;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Retrofit interface in which every call is asynchronous and answers through its Callback. Paths
 * are relative to the RestAdapter endpoint, and authenticated calls pass services_token as a query
 * parameter.
 */
public interface CallrAPI
{

	/**
	 * Prefix for every path. For example, getUserPhone with id 7 requests ENDPOINT +
	 * "/v1.0/phones/7?services_token=...".
	 */
	public static final String apiVersion = "/v1.0";
	
	/**
	 * Actions to register and login account based off email and password
	 */

	//User creates a new account
	@POST(apiVersion + "/accounts")
	public void registerAccount(@Body Account account, Callback<CallrUser> callback);
	
	/**
	 * Like registerAccount, this takes no services_token. The token is expected to arrive in the
	 * returned CallrUser.
	 */
	@POST(apiVersion + "/accounts/login")
	public void loginuser(@Body CallrLogin callrLogin, Callback<CallrUser> callback);


	
	/**
	 * Actions for phone verification and activation
	 */
	
	//Add a new phone number for the user
	@POST(apiVersion + "/phones")
	public void addPhone(@Query("services_token") String services_token, @Body Phone phone, Callback<Phone> callback);
	
	//Verify the phone
	@Headers("Content-Type: application/json")
	@POST(apiVersion + "/phones/{id}/verify")
	public void verifyPhone(@Path("id") int id, @Query("services_token") String services_token, Callback<ArrayList<Boolean>> callback);
	

	
	/**
	 * User settings, resetting of password getting account info
	 */
	
	//Get all users phones that are in the database
	@GET(apiVersion + "/phones")
	public void getUserPhones(@Query("services_token") String services_token, Callback<List<Phone>> callback);

	//Get a specific phone from the database by the ID
	@GET(apiVersion + "/phones/{id}")
	public void getUserPhone(@Path("id") int id, @Query("services_token") String services_token, Callback<Phone> callback);
	
	//Update the users phone settings	
	@PUT(apiVersion + "/phones/{id}")
	public void updatePhone(@Path("id") int id, @Query("services_token") String services_token, @Body Phone phone, Callback<Phone> callback);
	
	//Delete the phone from the database
	@DELETE(apiVersion + "/phones/{id}")
	public void deletePhone(@Path("id") int id, @Query("services_token") String services_token, Callback<ArrayList<Boolean>> callback);
	
	//Grab and entire object of account details
	@GET(apiVersion + "/accounts/me")
	public void getUser(@Query("services_token") String services_token, Callback<CallrUser> callback);
	
	//Update the users password
	@PUT(apiVersion + "/accounts/me")
	public void updatePassword(@Query("services_token") String services_token, @Body CallrUserPassword callrUserPassword, Callback<CallrUser> callback);

	//Update the users information
	@PUT(apiVersion + "/accounts/me")
	public void updateUser(@Query("services_token") String services_token, @Body CallrUser callrUser, Callback<CallrUser> callback);
	
	//Request a new password if the old password has been forgotten
	@POST(apiVersion + "/accounts/password")
	public void requestNewPassword(@Body Email email, Callback<ArrayList<Boolean>> callback);


	
	/**
	 * Actions to sync and update calendar event information with api
	 */
	
	//Post all events from companion application
	@POST(apiVersion + "/calendars/sync/android")
	public void postEvents(@Query("services_token") String services_token, @Body List<CallrCalendar> callrCalendars, Callback<ArrayList<Boolean>> callback);
	
	//Get events from the backend
	@GET(apiVersion + "/events")
	public void getEvents(@Query("services_token") String services_token, Callback<List<CallrEvent>> callback);
	
	//Put updated event information back to the api
	@PUT(apiVersion + "/events/{id}")
	public void updateEvent(@Path("id") int id, @Query("services_token") String services_token, @Body CallrEvent callrEvent, Callback<CallrEvent> callback);
	
	
	/**
	 * Other account actions
	 */
	
	//Reset the password with a one time login
	@POST(apiVersion + "/accounts/reset")
	public void resetPassword(@Body OneTimeLogin oneTimeLogin, Callback<CallrUser> callback);
	
	
	/**
	 * 
	 * Getting Dashboard information
	 */
	 @GET(apiVersion + "/dashboard")
	public void getDashboard(@Query("services_token") String services_token, Callback<CallrDashboard> callback);
}
