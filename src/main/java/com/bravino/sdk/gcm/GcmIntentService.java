package com.bravino.sdk.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@link IntentService} does the actual handling of the GCM message.
 * {@link GcmBroadcastReceiver} (a {@link WakefulBroadcastReceiver}) holds a 
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls completeWakefulIntent() to release the wake 
 * lock.
 * 
 */
public class GcmIntentService extends IntentService
{
	/** The tag. */
	private final String TAG = "GcmIntentService";
	
	/** 
	 * The Constant NOTIFICATION_ID.
	 */
	public static final int NOTIFICATION_ID = 1;
	
	/**
	 * Instantiates a new gcm intent service.
	 */
	public GcmIntentService()
	{
		super("GcmIntentService");
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// A message with no extras is ignored, but the wake lock is still released below.
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);
		
		if (!extras.isEmpty())
		{
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType))
			{
			}
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType))
			{
				// Only plain messages produce a notification. Send-error and deleted types are
				// accepted and dropped.
				sendNotification(extras.getString("message"), extras.getString("tQ_cid"), extras.getString("tQ_type"));
			}
		}
		
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Displays notification.
	 * 
	 * @param msg the message
	 * @param cId the c id
	 * @param cType the c type
	 */
	private void sendNotification(String msg, String cId, String cType)
	{
		// Gets the launcher Activity
	    PackageManager pm = getApplicationContext().getPackageManager();
	    // Relaunches the host app's launcher activity. SINGLE_TOP lets a running top instance
	    // receive the new extras instead of a second copy being started.
	    Intent i = pm.getLaunchIntentForPackage(getApplicationContext().getPackageName());
	    i.addCategory(Intent.CATEGORY_LAUNCHER);
	    i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    i.putExtra("tQ_cid", cId);
	    i.putExtra("tQ_type", cType);
	    
	    // Creates an artificial back stack
	    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
	    // Adds the back stack of the launcher activity that the Intent reopens
	    stackBuilder.addParentStack(i.getComponent());
	    // Adds the Intent to the top of the stack
	    stackBuilder.addNextIntent(i);
	    // Gets a PendingIntent containing the entire back stack
	    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

	    NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    builder.setContentIntent(resultPendingIntent);
	    builder.setAutoCancel(true);
	    builder.setContentTitle(msg);
	    
	    try
	    {
			PackageManager manager = getPackageManager();
			String packageName = getApplicationContext().getPackageName();

			ApplicationInfo info = manager.getApplicationInfo(packageName, 0);
			// The app's own icon is used. If the lookup fails, no small icon is set.
			builder.setSmallIcon(info.icon);
		}
	    catch (PackageManager.NameNotFoundException e)
	    {
			e.printStackTrace();
		}
	    Notification notification = builder.build();
	    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    // The fixed id 1 makes each new notification replace the previous one rather than stack.
	    notificationManager.notify(NOTIFICATION_ID, notification);
	}
}
