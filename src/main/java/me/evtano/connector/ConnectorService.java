/*
 * Runs a connector binary as a child process on a worker thread inside a foreground service, and
 * shows its progress in a notification. onStartCommand either stops everything or hands an
 * optional pairing code to startConnectorWorker, which replaces any live worker. The worker builds
 * the command line from preferences, reads the process's merged output line by line into a capped
 * log, and maps marker phrases to a status. Status and logs are static so other classes can poll
 * them, and they are mirrored into SharedPreferences so a recreated service restores them. The
 * running flag is cleared before any stop destroys the process, so the worker can tell a stop from
 * a failure.
 */
package me.evtano.connector;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Locale;

public class ConnectorService extends Service {
  public static final String ACTION_START = "me.evtano.connector.START";
  public static final String ACTION_STOP = "me.evtano.connector.STOP";
  private static final String CHANNEL = "codexweb_connector";
  private static volatile boolean running;
  private static volatile String status = "尚未配对";
  private static volatile String logs = "";
  private Thread worker;
  private Process process;
  private PowerManager.WakeLock wakeLock;

  public static boolean isRunning() { return running; }
  public static String getStatus() { return status; }
  public static String getLogs() { return logs; }

  @Override public IBinder onBind(Intent intent) { return null; }

  @Override public void onCreate() {
    super.onCreate();
    // Restores the last persisted text, so a service recreated after being killed still reports
    // its previous state.
    status = getPreferences().getString("serviceStatus", status);
    logs = getPreferences().getString("serviceLogs", logs);
    NotificationChannel channel = new NotificationChannel(
        CHANNEL, "CodexWeb 设备连接", NotificationManager.IMPORTANCE_LOW);
    getSystemService(NotificationManager.class).createNotificationChannel(channel);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent comes from a sticky restart, and it is treated as a start that reuses the
    // saved pairing.
    String action = intent == null ? ACTION_START : intent.getAction();
    if (ACTION_STOP.equals(action)) { stopConnector(); stopSelf(); return START_NOT_STICKY; }
    // Called before the early exit below, because a service started with startForegroundService
    // must enter the foreground promptly.
    startForeground(7401, notification("正在连接 CodexWeb…"));
    String code = intent == null ? "" : value(intent.getStringExtra("code"));
    File state = new File(configDir(), "state.json");
    // With no new code and no saved pairing there is nothing the binary could connect with.
    if (code.isEmpty() && (!state.isFile() || state.length() == 0L)) {
      setStatus("尚未配对，请输入一次性配对码");
      append("未找到有效的设备配对，后台连接未启动。");
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelf();
      return START_NOT_STICKY;
    }
    startConnectorWorker(code);
    // Persistence defaults to true here, unlike BootReceiver, so the system recreates the service
    // unless the user turned it off.
    return getPreferences().getBoolean("persistent", true) ? START_STICKY : START_NOT_STICKY;
  }

  @Override public void onTaskRemoved(Intent rootIntent) {
    // A non-persistent connection ends with the app's task, and a persistent one keeps running.
    if (!getPreferences().getBoolean("persistent", true)) { stopConnector(); stopSelf(); }
    super.onTaskRemoved(rootIntent);
  }

  @Override public void onDestroy() {
    // Cleared first: the worker then takes the ending process for a stop, not a failure.
    running = false;
    if (process != null) process.destroy();
    if (worker != null) worker.interrupt();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    super.onDestroy();
  }

  /**
   * The wait for the old worker runs on the new thread, so onStartCommand returns without blocking
   * on the old process.
   */
  private synchronized void startConnectorWorker(String code) {
    Thread previous = worker;
    if (previous != null && previous.isAlive()) {
      if (code.isEmpty()) { append("连接器已在运行。"); return; }
      append("收到新的配对码，正在停止旧连接并重新配对……");
      if (process != null) process.destroy();
      previous.interrupt();
    }
    worker = new Thread(() -> {
      // Give the previous connector time to exit, killing its process if it hangs.
      if (previous != null && previous.isAlive()) {
        try { previous.join(3000); } catch (InterruptedException ignored) {}
        // Reads the shared process field, which holds the old process until this worker starts its own.
        if (previous.isAlive() && process != null) {
          process.destroyForcibly();
          try { previous.join(2000); } catch (InterruptedException ignored) {}
        }
      }
      // A worker superseded while it waited runs nothing. For example, with two codes in quick
      // succession, only the thread stored last starts a connector.
      if (worker == Thread.currentThread()) runConnector(code);
    }, "codexweb-connector");
    worker.start();
  }

  private void runConnector(String code) {
    running = true;
    setStatus(code.isEmpty() ? "正在连接 CodexWeb…" : "正在验证配对码…");
    append("正在启动手机连接器……");
    SharedPreferences prefs = getPreferences();
    boolean persistent = prefs.getBoolean("persistent", true);
    boolean enableGateway = prefs.getBoolean("gateway", true);
    String gatewayCode = prefs.getString("gatewayCode", "");
    ArrayList<String> command = new ArrayList<>();
    command.add(binaryPath());
    command.add("--config-dir"); command.add(configDir().getAbsolutePath());
    command.add("--device-name");
    command.add(Build.MANUFACTURER + " " + Build.MODEL);
    // A code pairs and saves the pairing, and persistence passes through. Without a code the
    // binary runs in the background using the saved pairing.
    if (!code.isEmpty()) {
      command.add("--code"); command.add(code); command.add("--save-pairing");
      if (persistent) command.add("--persistent");
    } else {
      command.add("--background");
    }
    // The gateway is requested only when it is enabled and a non-empty gateway code is stored.
    if (enableGateway && !gatewayCode.isEmpty()) {
      command.add("--lan-gateway");
      command.add("--gateway-code"); command.add(gatewayCode);
    }
    PowerManager.WakeLock lock = null;
    try {
      // Kept in a local as well, so finally releases this worker's lock even after a replacement
      // has overwritten the field.
      lock = wakeLock = getSystemService(PowerManager.class)
          .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CodexWeb:Connector");
      // The stop path and this worker may both release it at once: a second release must not throw.
      wakeLock.setReferenceCounted(false);
      wakeLock.acquire();
      // Merging stderr into stdout lets one reader drain both streams and feed everything into the
      // log.
      ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
      builder.environment().put("HOME", getFilesDir().getAbsolutePath());
      builder.environment().put("CODEXWEB_MACHINE_ID", prefs.getString("machineId", "android-device"));
      // An empty result, from a lookup failure or no usable addresses, leaves the variable unset.
      String apiIps = resolveCodexWebApiIPs();
      if (!apiIps.isEmpty()) builder.environment().put("CODEXWEB_CONNECTOR_API_IPS", apiIps);
      Process process = builder.start();
      // Published so the stop paths and a replacing worker can destroy it.
      this.process = process;
      String lastMeaningfulLog = "";
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Remembers the last non-blank line to serve as the failure reason if the process exits
          // non-zero.
          if (!line.trim().isEmpty()) lastMeaningfulLog = line.trim();
          append(line);
          if (line.contains("连接成功")) {
            setStatus(command.contains("--lan-gateway") ? "已连接 · 内网网关" : "已连接");
          } else if (line.contains("连接中断")) {
            setStatus(shortStatus(line));
          } else if (line.contains("连接器启动失败") || line.contains("尚未配对")) {
            setStatus(shortStatus(line));
          }
          // Refreshes the notification after every line, including lines that changed no status.
          updateNotification(status);
        }
      }
      int exitCode = process.waitFor();
      // After a stop, a non-zero exit is the stop's own and the status stays 已断开.
      if (exitCode != 0 && running) {
        String reason = shortStatus(lastMeaningfulLog);
        setStatus(reason.isEmpty() ? "连接器已停止（错误 " + exitCode + "）" : reason);
        append("连接器已停止（错误 " + exitCode + "）：" + (lastMeaningfulLog.isEmpty() ? "没有更多错误信息" : lastMeaningfulLog));
      } else {
        setStatus("已断开");
      }
    } catch (InterruptedException stopped) {
      // Only the wait for the exit is interrupted, by a stop or a replacement that ended the process.
      setStatus("已断开");
    } catch (Exception error) {
      // A stop closes the process's output, so a read error then is no start failure.
      if (!running) { setStatus("已断开"); return; }
      setStatus("启动失败：" + value(error.getMessage()));
      append("启动失败：" + error.getMessage());
    } finally {
      // A replaced worker leaves the shared fields to its replacement and releases only its own lock.
      if (worker == Thread.currentThread()) { updateNotification(status); running = false; process = null; }
      if (lock != null && lock.isHeld()) lock.release();
    }
  }

  /**
   * Joins every resolved address with commas, so two addresses give "a,b". Any exception yields an
   * empty string.
   */
  private String resolveCodexWebApiIPs() {
    try {
      InetAddress[] addresses = InetAddress.getAllByName("connector-api.example");
      StringBuilder out = new StringBuilder();
      for (InetAddress address : addresses) {
        String value = address.getHostAddress();
        if (value == null || value.isEmpty()) continue;
        if (out.length() > 0) out.append(',');
        out.append(value);
      }
      return out.toString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Clears running first, so the worker reports "已断开" instead of an error when its process ends.
   * Releasing the lock here can overlap the worker's own release.
   */
  private void stopConnector() {
    running = false;
    if (process != null) process.destroy();
    if (worker != null) worker.interrupt();
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    setStatus("已断开");
    append("连接已由用户断开。 ");
  }

  private Notification notification(String body) {
    Intent open = new Intent(this, MainActivity.class);
    // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
    // FLAG_UPDATE_CURRENT reuses the one PendingIntent for every notification.
    PendingIntent pending = PendingIntent.getActivity(this, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    return new Notification.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("CodexWeb 手机连接器")
        .setContentText(body).setContentIntent(pending).setOngoing(true).setOnlyAlertOnce(true).build();
  }

  // Only while running: after a stop the service is ending and its notification goes with it.
  private void updateNotification(String body) {
    if (running) getSystemService(NotificationManager.class).notify(7401, notification(body));
  }

  private File configDir() {
    // The directory is created on every call, so the binary's --config-dir and the state.json
    // checks always point at an existing path.
    File directory = new File(getFilesDir(), "connector");
    directory.mkdirs();
    return directory;
  }

  private String binaryPath() {
    // The binary is launched directly as an executable from the app's native library directory.
    return getApplicationInfo().nativeLibraryDir + "/libcodexconnector.so";
  }

  private SharedPreferences getPreferences() {
    return getSharedPreferences("connector", MODE_PRIVATE);
  }

  private void setStatus(String value) {
    // Blank or null input becomes "连接状态未知", so the UI never shows an empty status.
    status = value == null || value.trim().isEmpty() ? "连接状态未知" : value.trim();
    getPreferences().edit().putString("serviceStatus", status).apply();
  }

  // Drops the "connector failed" prefix and caps the length for display.
  private static String shortStatus(String value) {
    // For example, "连接器启动失败：timeout" becomes "timeout". Both ASCII and full-width colons are
    // accepted.
    String raw = (value == null ? "" : value.trim())
        .replaceFirst("^连接器(?:运行|启动)失败[：:]\\s*", "");
    // A 100-character reason keeps its first 93 characters plus an ellipsis, 94 in all.
    if (raw.length() > 96) return raw.substring(0, 93) + "…";
    return raw;
  }

  private static String value(String source) { return source == null ? "" : source.trim(); }

  /**
   * Synchronized because the main thread and the worker both append, and the read-modify-write of
   * logs must not lose entries.
   */
  private synchronized void append(String value) {
    // %tT prefixes each entry with a 24-hour HH:MM:SS timestamp, and each entry ends in a newline.
    String entry = String.format(Locale.ROOT, "%tT  %s\n", System.currentTimeMillis(), value);
    logs = logs + entry;
    // Keeps only the newest 12000 characters, possibly cutting the oldest line midway. At 12050
    // characters, the first 50 are dropped.
    if (logs.length() > 12000) logs = logs.substring(logs.length() - 12000);
    getPreferences().edit().putString("serviceLogs", logs).apply();
  }
}
