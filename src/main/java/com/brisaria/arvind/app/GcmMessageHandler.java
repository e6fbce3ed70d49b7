/*
 * Receives push messages, stores flagged ones in the local database, and shows a system
 * notification for them. onMessageReceived parses the info JSON and tags it with the recipient.
 * When the message is flagged for insert, it writes the row to latestUpdate and rebuilds info as a
 * smaller notification object. The result passes through GCMPlugin.addMessage and then to
 * generateNotification. generateNotification picks a long-text or picture style, and
 * getBitmapFromURL fetches the picture when the blob key names an image. A static counter gives
 * each notification its own ID.
 */
package com.brisaria.arvind.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.brisaria.client.db.Database;
import com.brisaria.client.db.SQLiteHelper;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GcmMessageHandler extends GcmListenerService {

	public static final int MESSAGE_NOTIFICATION_ID = 435345;
	/**
	 * Incremented on each notify and shared by all instances, so earlier notifications stay in the
	 * tray instead of being replaced.
	 */
	private static int id = 0;

    @Override
    public synchronized void onMessageReceived(String from, Bundle data) {

		String user = data.getString("userName");
		String info = data.getString("info");
		String category = data.getString("category");
		// Set before parsing, so the flag is raised even when the info JSON is malformed.
		Constants.lastUpdateNotification = true;
		try {
			// Creates the shared helper on first use so the Database calls below find it set.
			if(Database.dbHelper == null){
				Database.dbHelper = new SQLiteHelper(getApplication().getBaseContext());
			}
			JSONObject notification = new JSONObject();
			JSONObject obj = new JSONObject(info);
			obj.put("recipient", user);
			// otherTypeNotify is moved from the stored row into the notification object, so it is
			// not inserted into the table.
			if(obj.has("otherTypeNotify")){
				notification.put("otherTypeNotify", obj.get("otherTypeNotify"));
				obj.remove("otherTypeNotify");
			}
			JSONArray jsonArr = new JSONArray();
			jsonArr.put(obj);
			// Only the string "true" matches; a JSON boolean true fails equals. On a match, e.g.
			// {"isInsert":"true","description":"Hi","userName":"u1",...} becomes
			// {"payload":"Hi","sender":"u1",...}; otherwise the raw info text is passed on.
			if (obj.has("isInsert") && obj.get("isInsert").equals("true")) {
				Database.insert("latestUpdate", jsonArr);
				notification.put("payload", obj.get("description"));
				notification.put("sender", obj.get("userName"));
				notification.put("subcategory", obj.get("subcategory"));
				notification.put("blobKey", obj.get("blobKey"));
				info = notification.toString();
			}

		} catch (JSONException e) {
			e.printStackTrace();
			System.out.println("notification error123===" + e.getMessage());
		}

		// All three fields must be present and non-empty, or nothing is shown.
		if (user != null && info != null && category != null && !user.isEmpty()
				&& !info.isEmpty() && !category.isEmpty()) {
			JSONObject json = GCMPlugin.addMessage(user, info, category);
			try {
				json.put("type", "notification");
			} catch (JSONException e) {
				e.printStackTrace();
				System.out.println("notification error===" + e.getMessage());
			}
			generateNotification(getBaseContext(), json);
		}
    }

	private void generateNotification(Context context, JSONObject message) {

		NotificationManager mNotificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		try {
			String title = context.getString(R.string.app_notificationName);
			
			Intent notificationIntent = new Intent(context, DemoActivity.class);
			notificationIntent.removeExtra("sender");
			notificationIntent.removeExtra("message");
			// get throws JSONException when sender or payload is absent; the catch below swallows
			// it and no notification appears.
			notificationIntent.putExtra("sender", message.get("sender").toString());
			notificationIntent.putExtra("message", message.toString());
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		    // The time-based request code makes each PendingIntent distinct, and
		    // FLAG_CANCEL_CURRENT replaces any match, so each notification opens with its own
		    // extras.
		    int requestID = (int) System.currentTimeMillis();
			PendingIntent pIntent = PendingIntent.getActivity(context, requestID, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

			NotificationCompat.Builder mBuilder ;

			// Lollipop and later add a large icon scaled to the system large-icon dimensions;
			// older versions get maximum priority instead.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			    	Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
			    	int height = (int) (getResources().getDimension(android.R.dimen.notification_large_icon_height));
		            int width = (int) (getResources().getDimension(android.R.dimen.notification_large_icon_width));
		            largeIcon = Bitmap.createScaledBitmap(largeIcon, height, width, false);
			    	
			    	mBuilder = new NotificationCompat.Builder(context)
							.setLargeIcon(largeIcon)
							.setSmallIcon(R.drawable.icon)
							.setContentTitle(title)
							.setContentText(message.get("payload").toString())
							.setContentIntent(pIntent);
				}else{			
					mBuilder = new NotificationCompat.Builder(context)
							.setSmallIcon(R.drawable.icon)
							.setContentTitle(title)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setContentText(message.get("payload").toString())
							.setContentIntent(pIntent);
				}

			// set notification style               
            if(!message.has("blobKey") || (message.has("payload") && message.getString("payload").length() > Constants.Push_Notification_Txt_Length)){
            	mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message.get("payload").toString()));
            }else if(message.has("blobKey") && (message.getString("blobKey").contains(".png") || message.getString("blobKey").contains(".jpg"))){
            	Bitmap bitMapBigImg = GcmMessageHandler.getBitmapFromURL(message.getString("blobKey"));
            	mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitMapBigImg).setBigContentTitle(title).setSummaryText(message.get("payload").toString()));
            }
            	        	        
			mBuilder.setAutoCancel(true);
			mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
			// Values are milliseconds alternating off and on: start at once, vibrate 100, pause
			// 200, vibrate 300.
			long[] vibrationPattern = {0,100,200,300};
			mBuilder.setVibrate(vibrationPattern);
			mBuilder.setColor(Color.GRAY);
			mNotificationManager.notify(id++,mBuilder.build());
			
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the URL, decodes the response body as a bitmap and returns it, or null on an
	 * IOException. The call blocks until the body is read.
	 */
	public static Bitmap getBitmapFromURL(String src) {
        Bitmap myBitmap = null;
        
        try {
            URL url = new URL(src);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            myBitmap = BitmapFactory.decodeStream(input);
            input.close();
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return myBitmap;
    }
}
