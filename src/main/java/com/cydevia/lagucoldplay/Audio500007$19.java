package com.cydevia.lagucoldplay;

import android.widget.Toast;

final class Audio500007$19 implements Runnable {
  final Audio500007 owner;
  
  Audio500007$19(Audio500007 audio) {
    this.owner = audio;
  }
  
  @Override
  public final void run() {
    this.owner.removeDialog(3);
    // Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
