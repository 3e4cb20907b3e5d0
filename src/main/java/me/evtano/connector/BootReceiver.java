/*
 * Restarts the connector service in the foreground after a broadcast, only when the "connector"
 * preferences mark the link persistent (false if unset) and a non-empty saved state.json already
 * exists.
 */
package me.evtano.connector;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class BootReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    boolean persistent = context
        .getSharedPreferences("connector", Context.MODE_PRIVATE).getBoolean("persistent", false);
    if (!persistent) return;
    File state = new File(new File(context.getFilesDir(), "connector"), "state.json");
    if (!state.isFile() || state.length() == 0L) return;
    Intent service = new Intent(context, ConnectorService.class).setAction(ConnectorService.ACTION_START);
    context.startForegroundService(service);
  }
}
