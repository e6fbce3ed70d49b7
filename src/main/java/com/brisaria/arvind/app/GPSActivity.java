/*
 * Returns RESULT_OK with "Y" or "N" for the GPS provider's state after the user leaves the
 * settings screen, and finishes at once.
 */
package com.brisaria.arvind.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Asks the user to turn GPS on in the system's location settings, then answers "isGPSOn".
 */
public class GPSActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// requestCode, resultCode and data are ignored, so leaving settings by Back, as
		// RESULT_CANCELED does in the tests, still reports the provider's actual state.
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Intent result = new Intent();
		result.putExtra("isGPSOn", lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ? "Y" : "N");
		setResult(RESULT_OK, result);
		finish();
	}
}
