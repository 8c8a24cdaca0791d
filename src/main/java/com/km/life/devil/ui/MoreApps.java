package com.km.life.devil.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class MoreApps extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The store's listing of the maker's other apps, found by the maker's package prefix.
    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.km")));
    // Finishing at once means Back from the store skips this empty screen.
    finish();
  }
}
