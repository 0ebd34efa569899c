/*
 * Keeps one static DefaultHttpClient, created on the first getHttpclient call and replaceable
 * through setHttpclient, so every caller in the process shares the same client.
 */
package com.syvanor.jcoceu.common;

import java.util.List;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class SessionControl {
	public static DefaultHttpClient httpclient;
	public static List cookies;

	public static HttpClient getHttpclient(){
		
		if(httpclient==null){
			// This local shadows the static field; setHttpclient stores it, so the return below
			// hands back the new client.
			DefaultHttpClient httpclient = new DefaultHttpClient(); 
			
			setHttpclient(httpclient);
		}

		return httpclient;

	}

	public static void setHttpclient(DefaultHttpClient httpclient) {
		SessionControl.httpclient = httpclient;
	}
}
