// Stand-in for the push library's service: does the push host's part by handing a received
// message intent to onMessageReceived and a new token intent to onNewToken.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  public void onMessageReceived(RemoteMessage message) {
  }

  public void onNewToken(String jeton) {
  }

  @Override
  public int onStartCommand(Intent intention, int drapeaux, int numero) {
    String action = intention == null ? null : intention.getAction();
    // Calls the callbacks at once on the calling thread; the library instead hands intents to a
    // background worker.
    if ("com.google.android.c2dm.intent.RECEIVE".equals(action)) {
      Bundle extras = intention.getExtras();
      onMessageReceived(new RemoteMessage(extras == null ? new Bundle() : extras));
    } else if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
      onNewToken(intention.getStringExtra("token"));
    }
    stopSelf(numero);
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intention) {
    return null;
  }
}
