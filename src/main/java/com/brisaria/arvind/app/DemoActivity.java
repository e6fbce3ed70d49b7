/*
 * Cordova entry screen: onCreate constructs a Database with this activity before loading
 * launchUrl, which readies Database's static methods for the tests.
 */
package com.brisaria.arvind.app;

import android.os.Bundle;

import com.brisaria.client.db.Database;

import org.apache.cordova.CordovaActivity;

public class DemoActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new Database(this);
		loadUrl(launchUrl);
	}
}
