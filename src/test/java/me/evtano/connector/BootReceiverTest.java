package me.evtano.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final File state = new File(new File(app.getFilesDir(), "connector"), "state.json");

  private void boot(boolean persistent, String pairing) throws Exception {
    app.getSharedPreferences("connector", 0).edit().putBoolean("persistent", persistent).commit();
    state.getParentFile().mkdirs();
    Files.writeString(state.toPath(), pairing);
    new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
  }

  @Test public void startsTheServiceWhenPersistentAndPaired() throws Exception {
    boot(true, "{\"deviceName\":\"Phone\"}");
    assertEquals(ConnectorService.ACTION_START, shadowOf(app).getNextStartedService().getAction());
  }

  @Test public void startsNothingWhenNotPersistentOrNotPaired() throws Exception {
    boot(false, "{\"deviceName\":\"Phone\"}");
    assertNull(shadowOf(app).getNextStartedService());
    boot(true, "");
    assertNull(shadowOf(app).getNextStartedService());
  }
}
