package io.github.weltaria.messagecenter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Foreground service that shows an ongoing notification while voice messages are
 * being transcribed. The service itself doesn't transcribe; it only keeps the app in
 * the foreground and reports progress.
 */
public final class TranscribeService extends Service {

  private static final String CHANNEL = "transcribing";
  private static final int ID = 7301;
  /**
   * Static flag meaning a start was requested and not yet ended. It blocks duplicate starts and
   * turns stop and progress into no-ops while off.
   */
  private static boolean on;

  static void start(Context context) {
    if (on) return;
    try {
      // The flag is set only after the call returns without throwing.
      context.startForegroundService(new Intent(context, TranscribeService.class));
      on = true;
    } catch (Exception ignored) {
      // The system may refuse a foreground start; the flag stays off so a later call can retry.
    }
  }

  static void stop(Context context) {
    if (!on) return;
    on = false;
    context.stopService(new Intent(context, TranscribeService.class));
  }

  /** Refreshes the ongoing notification's progress (done of all units). */
  static void progress(Context context, int done, int total) {
    // A single unit gets no progress refreshes, so it keeps the initial indeterminate bar.
    if (!on || total <= 1) return;
    try {
      NotificationManager nm = context.getSystemService(NotificationManager.class);
      // For example, 1 done of 3 gives round(33.3) = 33 percent.
      nm.notify(ID, notification(context, Math.round(done * 100f / total)));
    } catch (Exception ignored) {
    }
  }

  private static Notification notification(Context context, int percent) {
    NotificationManager nm = context.getSystemService(NotificationManager.class);
    NotificationChannel c =
        new NotificationChannel(
            CHANNEL,
            "Transcribing voice messages",
            NotificationManager.IMPORTANCE_LOW);
    c.setDescription(
        "Shown while a voice message you asked for is being transcribed, so it can finish if you leave the app.");
    // Creating a channel with an existing ID does not add a second channel, so this can run on
    // every refresh.
    nm.createNotificationChannel(c);
    Intent tap =
        new Intent(context, PairedActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent open =
        PendingIntent.getActivity(
            context,
            0,
            tap,
            PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = new Notification.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle(
            "Transcribing a voice message" + (percent > 0 ? "… " + percent + "%" : "…"))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setContentIntent(open);
    // Percent 0 shows an indeterminate bar, and the title then carries no number.
    if (percent >= 0) b.setProgress(100, percent, percent == 0);
    return b.build();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    try {
      startForeground(ID, notification(this, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    } catch (Exception e) {
      // The microphone type was refused: on API 34+ try a short service instead. Only when that
      // fails too is the flag cleared and the service stopped.
      if (Build.VERSION.SDK_INT >= 34) {
        try {
          startForeground(ID, notification(this, 0), ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
          return START_NOT_STICKY;
        } catch (Exception ignored) {
        }
      }
      on = false;
      stopSelf();
    }
    // Not restarted by the system if killed; a new start call is needed.
    return START_NOT_STICKY;
  }

  // Called when the foreground service's time limit runs out; reset the flag so a later start can relaunch it.
  @Override
  public void onTimeout(int startId) {
    on = false;
    stopSelf();
  }

  @Override
  public void onDestroy() {
    // Cleared however the service ends, so a later start is not blocked by a stale flag.
    on = false;
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }
}
