package me.evtano.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("connector", 0);

  @Test public void connectSavesTheSwitchesAndStartsTheServiceWithTheCode() {
    prefs.edit().putBoolean("gateway", false).putString("gatewayCode", "g1").commit();
    MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertFalse(((Switch) screen.findViewById(R.id.gateway)).isChecked());
    ((Switch) screen.findViewById(R.id.persistent)).setChecked(false);
    EditText code = screen.findViewById(R.id.code);
    code.setText(" 123456 ");
    screen.findViewById(R.id.connect).performClick();
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(ConnectorService.ACTION_START, start.getAction());
    assertEquals("123456", start.getStringExtra("code"));
    assertFalse(prefs.getBoolean("persistent", true));
    assertFalse(prefs.getBoolean("gateway", true));
    assertEquals("g1", prefs.getString("gatewayCode", ""));
    assertEquals("", code.getText().toString());
  }

  @Test public void disconnectSendsStop() {
    Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.disconnect).performClick();
    assertEquals(ConnectorService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
  }
}
