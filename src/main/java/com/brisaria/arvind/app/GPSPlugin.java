/*
 * A Cordova plugin that answers three location actions. promptGPS starts GPSActivity for a result
 * and keeps the JavaScript callback open with NO_RESULT. onActivityResult later completes that
 * callback through the stored context field. gpsMode and checkGPSEnabled answer at once from
 * LocationManager, and gpsMode also reads the system location-mode setting.
 */
package com.brisaria.arvind.app;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;

public class GPSPlugin extends CordovaPlugin {

	protected static final int ERROR_USER_DISAGREED = 4;
	PluginResult.Status  SUCCESS = PluginResult.Status.OK;
	protected CallbackContext context;

	@Override
	public boolean execute(String action, CordovaArgs args,
			CallbackContext callbackContext) throws JSONException {

		// promptGPS and gpsMode match ignoring case, but checkGPSEnabled must match exactly; any
		// other action still returns true and sends no result.
		if (action.equalsIgnoreCase("promptGPS")) {
			// Only promptGPS keeps its callback, which onActivityResult answers.
			this.context = callbackContext;
			try {
				Context mContext = cordova.getActivity().getApplicationContext();

				Intent it = new Intent(mContext, GPSActivity.class);
				cordova.startActivityForResult(this, it, 0);
				PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
				r.setKeepCallback(true);
				callbackContext.sendPluginResult(r);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (action.equalsIgnoreCase("gpsMode")) {
			boolean gps_enabled = false;
			int mode = 0;
			LocationManager lm = (LocationManager) cordova.getActivity()
					.getSystemService(Context.LOCATION_SERVICE);
			try {
				// A device with no GPS provider counts as enabled, so it gets a plain OK instead
				// of a mode number.
				if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
					mode = getLocationMode();
					gps_enabled = lm
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
				} else {
					gps_enabled = true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			if (gps_enabled) {

				PluginResult gpsresult = new PluginResult(
						PluginResult.Status.OK);
				callbackContext.sendPluginResult(gpsresult);
			} else {
				// When GPS is off the callback gets OK with the mode as text, e.g. "0" for
				// LOCATION_MODE_OFF, which is also the value when reading the mode throws.
				callbackContext.sendPluginResult(new PluginResult(SUCCESS,mode+""));
			}

		} else if (action.equals("checkGPSEnabled")) {
					boolean gps_enabled = false;
					LocationManager lm = (LocationManager) cordova.getActivity().getSystemService(Context.LOCATION_SERVICE);
					try {
						if(lm.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
							gps_enabled = lm
									.isProviderEnabled(LocationManager.GPS_PROVIDER);
						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					
					// Reports "NETWORK" whenever GPS is off, has no provider, or could not be
					// queried.
					if (gps_enabled) {
						callbackContext.sendPluginResult(new PluginResult(SUCCESS,"GPS"));
					}else{
						callbackContext.sendPluginResult(new PluginResult(SUCCESS,"NETWORK"));
					}
				}

		return true;
	}

	public int getLocationMode() {
		// Defaults to LOCATION_MODE_OFF so a missing setting reads as off instead of throwing.
		int mode = Settings.Secure.LOCATION_MODE_OFF;
		try {
			mode = Settings.Secure.getInt(cordova.getActivity()
					.getApplicationContext().getContentResolver(),
					Settings.Secure.LOCATION_MODE);
		} catch (SettingNotFoundException e) {
		}
		return mode;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			super.onActivityResult(requestCode, resultCode, data);
			String gpsOnStatus = "Y";
			// With no result data the answer defaults to "Y", and an exception such as missing
			// extras also answers "Y".
			if(data != null){				
				gpsOnStatus = data.getExtras().getString("isGPSOn");
			}
			context.sendPluginResult(new  PluginResult(PluginResult.Status.OK, gpsOnStatus));
		} catch (Exception ex) {
			context.sendPluginResult(new  PluginResult(PluginResult.Status.OK, "Y"));
			ex.printStackTrace();
		}
	}

}
