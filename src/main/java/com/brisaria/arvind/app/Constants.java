package com.brisaria.arvind.app;

public class Constants {
	public static boolean isSqliteEnabled = true;
	public static boolean lastUpdateNotification = false;
	// A longer push payload is shown in big-text style.
	public static int Push_Notification_Txt_Length = 40;
}
