/*
 * Lets the user pick one of three devils and then opens the player screen for that devil. The one
 * listener serves all three buttons, and onClick stores the pick before it starts the player.
 */
package com.km.life.devil.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.km.life.devil.R;

public class DevilStarter extends Activity implements View.OnClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.starter);
    findViewById(R.id.dev1).setOnClickListener(this);
    findViewById(R.id.dev2).setOnClickListener(this);
    findViewById(R.id.dev3).setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    // DevilPlayer reads the picked devil from its static type: 1, 2 or 3.
    if (v.getId() == R.id.dev1) {
      DevilPlayer.type = 1;
    } else if (v.getId() == R.id.dev2) {
      DevilPlayer.type = 2;
    } else if (v.getId() == R.id.dev3) {
      DevilPlayer.type = 3;
    }
    // A click from any other view still starts the player, and type keeps its earlier value.
    startActivity(new Intent(this, DevilPlayer.class));
  }
}
