/*
 * Checks that the package's launch intent opens the picker, and that picking the second devil
 * stores type 2 and starts the player.
 */
package com.km.life.devil.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.km.life.devil.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DevilStarterTest {

  @Test
  public void launchOpensThePickerAndPickingDevilTwoOpensItsPlayer() {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The launch intent is built from the manifest's launcher entry, which must name DevilStarter.
    assertEquals(DevilStarter.class.getName(), launch.getComponent().getClassName());
    DevilStarter starter = Robolectric.buildActivity(DevilStarter.class, launch).setup().get();
    starter.findViewById(R.id.dev2).performClick();
    assertEquals(2, DevilPlayer.type);
    // Robolectric records the started intent instead of opening the player, so the test reads it
    // back.
    Intent next = shadowOf(starter).getNextStartedActivity();
    assertEquals(DevilPlayer.class.getName(), next.getComponent().getClassName());
  }
}
