/*
 * Superclass whose constructor receives the OkHttpClient that each subclass also keeps.
 */
package com.obnoren.protocol.image;

import android.support.annotation.NonNull;

import okhttp3.OkHttpClient;

public class BaseRequester {
	public BaseRequester( @NonNull  OkHttpClient client){
		
	}
}
