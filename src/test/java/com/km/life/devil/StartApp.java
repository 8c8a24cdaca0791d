package com.km.life.devil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app the way Android does, with Robolectric as its host: the package's launch intent,
 * its activity created, started and resumed; then prints what the screen shows. The README's start
 * command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void start() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // Loading the launch component's class keeps this working whichever activity the manifest
    // names. setup() runs create, start and resume.
    Activity activity = Robolectric.buildActivity(
        Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
        .setup().get();
    System.out.println("Screen: " + activity.getClass().getName());
    print(activity.getWindow().getDecorView());
  }

  /**
   * Prints the text of each shown TextView, depth first in layout order. Text under a hidden
   * ancestor fails isShown and is skipped.
   */
  private static void print(View view) {
    if (view instanceof TextView && view.isShown()) {
      System.out.println("  [" + ((TextView) view).getText() + "]");
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i));
      }
    }
  }
}
