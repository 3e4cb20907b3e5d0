package me.evtano.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.widget.EditText;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ConnectorServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File state = new File(new File(app.getFilesDir(), "connector"), "state.json");
  private final String logsBefore = ConnectorService.getLogs();
  private ServiceController<ConnectorService> service;

  @Before public void useStandIn() { app.getApplicationInfo().nativeLibraryDir = new File("stubs").getAbsolutePath(); }

  @After public void stop() throws Exception { service.destroy(); await(ConnectorServiceTest::ended); }

  /** Types the code on the screen, taps a button and hands the intent that it sends to the service. */
  private int tap(int button, String code) {
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    ((EditText) screen.findViewById(R.id.code)).setText(code);
    screen.findViewById(button).performClick();
    Intent intent = shadowOf(app).getNextStartedService();
    if (service == null) service = Robolectric.buildService(ConnectorService.class, intent).create();
    return service.get().onStartCommand(intent, 0, 1);
  }

  private static List<String> connectors() {
    return ProcessHandle.current().descendants().filter(ProcessHandle::isAlive)
        .map(p -> p.info().commandLine().orElse("")).filter(c -> c.contains("libcodexconnector"))
        .collect(Collectors.toList());
  }

  private static boolean ended() {
    return connectors().isEmpty()
        && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("codexweb-connector"));
  }

  private String logs() { return ConnectorService.getLogs().substring(logsBefore.length()); }

  private static void await(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) Thread.sleep(50);
  }

  private void awaitStatus(String status) throws InterruptedException {
    await(() -> status.equals(ConnectorService.getStatus()));
    assertEquals(status, ConnectorService.getStatus());
  }

  @Test public void pairingSavesStateAndShowsConnected() throws Exception {
    assertEquals(Service.START_STICKY, tap(R.id.connect, "123456"));
    awaitStatus("已连接");
    assertTrue(Files.readString(state.toPath()).contains("\"persistent\":true"));
    assertTrue(connectors().get(0).contains("--code 123456 --save-pairing --persistent"));
    NotificationManager notifications = app.getSystemService(NotificationManager.class);
    await(() -> "已连接".equals(shadowOf(notifications).getNotification(7401).extras.getString(Notification.EXTRA_TEXT)));
    Notification shown = shadowOf(notifications).getNotification(7401);
    assertEquals("已连接", shown.extras.getString(Notification.EXTRA_TEXT));
    assertEquals(MainActivity.class.getName(), shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    service.destroy();
    await(ConnectorServiceTest::ended);
    assertEquals("已断开", ConnectorService.getStatus());
    assertNull(shadowOf(notifications).getNotification(7401));
  }

  @Test public void emptyCodeRunsFromTheSavedPairingOnly() throws Exception {
    tap(R.id.connect, "");
    assertEquals("尚未配对，请输入一次性配对码", ConnectorService.getStatus());
    assertFalse(logs().contains("正在启动手机连接器"));
    state.getParentFile().mkdirs();
    Files.writeString(state.toPath(), "{\"deviceName\":\"Phone\"}");
    tap(R.id.connect, "");
    awaitStatus("已连接");
    assertTrue(connectors().get(0).contains("--background"));
  }

  @Test public void gatewayWithCodeRuns() throws Exception {
    app.getSharedPreferences("connector", 0).edit().putString("gatewayCode", "g1").commit();
    tap(R.id.connect, "123456");
    awaitStatus("已连接 · 内网网关");
    assertTrue(logs(), logs().contains("内网网关已开启"));
  }

  @Test public void withoutPersistenceARemovedTaskStopsTheConnector() throws Exception {
    app.getSharedPreferences("connector", 0).edit().putBoolean("persistent", false).commit();
    assertEquals(Service.START_NOT_STICKY, tap(R.id.connect, "123456"));
    awaitStatus("已连接");
    service.get().onTaskRemoved(null);
    await(ConnectorServiceTest::ended);
    assertTrue(ended());
    assertEquals("已断开", ConnectorService.getStatus());
  }

  @Test public void disconnectEndsTheConnector() throws Exception {
    tap(R.id.connect, "123456");
    awaitStatus("已连接");
    tap(R.id.disconnect, "");
    await(ConnectorServiceTest::ended);
    assertTrue(ended());
    assertEquals("已断开", ConnectorService.getStatus());
    assertTrue(logs().contains("连接已由用户断开。"));
  }

  @Test public void aNewCodeReplacesTheRunningConnector() throws Exception {
    tap(R.id.connect, "111111");
    awaitStatus("已连接");
    tap(R.id.connect, "222222");
    await(() -> connectors().toString().contains("--code 222222") && "已连接".equals(ConnectorService.getStatus()));
    List<String> running = connectors();
    assertEquals(1, running.size());
    assertTrue(running.get(0).contains("--code 222222"));
  }

  @Test public void failuresAreReported() throws Exception {
    state.getParentFile().mkdirs();
    Files.writeString(state.toPath(), "{\"deviceName\":\"\"}");
    tap(R.id.connect, "");
    await(() -> logs().contains("连接器已停止"));
    assertEquals("配对信息无效", ConnectorService.getStatus());
    assertTrue(logs(), logs().contains("连接器已停止（错误 1）：连接器启动失败：配对信息无效"));
    app.getApplicationInfo().nativeLibraryDir = "/nonexistent";
    tap(R.id.connect, "123456");
    await(() -> ConnectorService.getStatus().startsWith("启动失败："));
    assertTrue(ConnectorService.getStatus().startsWith("启动失败："));
  }
}
