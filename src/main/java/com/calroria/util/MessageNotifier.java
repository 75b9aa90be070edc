/*
 * Alerts the user to an incoming chat message with a status-bar notification, a vibration and the
 * default notification sound. notifyMessage posts a notification only while the app is in the
 * background, taking its text from the message's push-title extension or, for text messages, from
 * the body. It then always calls playSoundAndVibrate, which skips silent messages, alerts at most
 * once per second, and honours the ringer mode and the per-message settings. The tap target comes
 * from an optional ChatIntentFactory, falling back to the app's launch intent.
 */
package com.calroria.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.calroria.AppState;
import com.calroria.model.IMMessage;
import com.calroria.ui.UiContextProvider;

/**
 * 新消息通知：通知栏、提示音和震动
 */
public class MessageNotifier {
	private Context context;
	protected AudioManager audioManager;
	protected Vibrator vibrator;
	private ChatIntentFactory intentFactory;
	/**
	 * Time of the last sound or vibration, used to drop alerts that arrive within one second of
	 * it.
	 */
	protected long lastNotifyTime;

	public MessageNotifier(Context context) {
		this.context = context;
		notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
		packageName = this.context.getApplicationInfo().packageName;
		audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) this.context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**聊天的Intent接口*/

	public interface ChatIntentFactory {
		Intent createIntent(IMMessage message);
	}

	public void setIntentFactory(ChatIntentFactory intentFactory) {
		this.intentFactory = intentFactory;
	}

	protected String packageName;
	protected NotificationManager notificationManager = null;

	/**
	 * Derives a notification id from the sender id so each sender has its own notification. A "u",
	 * "c" or "b" is stripped and the remaining digits get a suffix digit: "u123" gives 1231 and
	 * "c45" gives 452. A sender that is not numeric once stripped, or whose digits do not fit an
	 * int, keeps 500.
	 */
	private int parseNotificationId(String from) {
		int notificationId = 500;
		try {
			if (from.contains("u")) {
				notificationId = Integer.parseInt(from.replace("u", "")) * 10 + 1;
			} else if (from.contains("c")) {
				notificationId = Integer.parseInt(from.replace("c", "")) * 10 + 2;
			} else if (from.contains("b")) {
				notificationId = Integer.parseInt(from.replace("b", "")) * 10 + 3;
			} else {
				notificationId = Integer.parseInt(from.replace("b", "")) * 10 + 0;
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return notificationId;
	}

	public void cancelAll() {
		if (notificationManager != null) {
			notificationManager.cancelAll();
		}
	}

	public void showNotification(int notifyId, String nickName, String content, IMMessage message) {
		String contentTitle = (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);

		Intent recallIntent;
		if (this.intentFactory != null && message != null) {
			recallIntent = this.intentFactory.createIntent(message);
		} else {
			recallIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
		}
		// The request code is the notification id, so each sender keeps its own pending intent,
		// and FLAG_UPDATE_CURRENT refreshes its extras with the newest message.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, recallIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentTitle(contentTitle);
		builder.setTicker(nickName);
		builder.setContentText(content);
		builder.setContentIntent(pendingIntent);
		Notification notification = builder.build();
		// 显示消息
		notificationManager.notify(notifyId, notification);
	}

	public void notifyMessage(IMMessage message) {
		if(!AppState.getInstance().isForeground()){
			String content = "";
			try {
				// A missing extension or any error leaves the content empty; for non-text messages
				// it then stays empty.
				content =  message.getJsonObjectAttribute("em_apns_ext").optString("em_push_title","");
			}catch (Exception e){
				e.printStackTrace();
			}
			if(content.equals("") && message.getType() == IMMessage.IMType.TXT){
				content = message.getBody().getTextBody().getMessage();
			}
			// The same text serves as ticker and body; the title is always the app label.
			showNotification(parseNotificationId(message.getFrom()), content, content, message);
		}
		playSoundAndVibrate(message);
	}

	Ringtone ringtone = null;

	public void playSoundAndVibrate(IMMessage message) {
		if (message!=null && MessageUtils.isSilentMessage(message)){
			return;
		}

		long now = System.currentTimeMillis();
		// A second alert within 1000 ms of the last one is dropped, so a burst of messages gives
		// one sound and one vibration.
		if (now - lastNotifyTime < 1000) {
			return;
		}
		try {
			// The stamp is set before the ringer check, so a call in silent mode also starts a new
			// one-second window.
			lastNotifyTime = System.currentTimeMillis();

			// 判断是否处于静音模式
			if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
				return;
			} else {

				UiContextProvider.SettingsProvider settings = UiContextProvider.getInstance().getSettingsProvider();
				// 震动
				if (settings.isVibrateEnabled(message)) {
					// Durations in ms: wait 0, vibrate 180, pause 80, vibrate 120; -1 plays the
					// pattern once.
					long[] pattern = new long[] { 0, 180, 80, 120 };
					vibrator.vibrate(pattern, -1);
				}
				// 铃声
				if (settings.isSoundEnabled(message)) {
					// The ringtone is looked up once and reused; if none is found, the next sound
					// attempt looks again.
					if(ringtone == null) {
						Uri notificationUri = RingtoneManager
								.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
						ringtone = RingtoneManager.getRingtone(context, notificationUri);
						if (ringtone == null) {
							return;
						}
					}

					if(!ringtone.isPlaying()){
						String vendor = Build.MANUFACTURER;
						ringtone.play();
						// on samsung devices, stop the ringtone after 3s if it is still playing
						if (vendor != null && vendor.toLowerCase().contains("samsung")) {
							Thread ctlThread = new Thread() {
								public void run() {
									try {
										Thread.sleep(3000);
										if (ringtone.isPlaying()) {
											ringtone.stop();
										}
									} catch (Exception e) {
									}
								}
							};
							ctlThread.start();
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
