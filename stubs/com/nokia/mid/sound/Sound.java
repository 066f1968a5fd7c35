// Stand-in for the Nokia UI API's Sound, which no registry serves: it keeps whether it is playing
// and makes no sound. Only what the game calls.
package com.nokia.mid.sound;

public class Sound {
  boolean playing;

  public Sound(int freq, long duration) {
  }

  public Sound(byte[] data, int type) {
  }

  public void play(int loops) {
    playing = true;
  }

  public void stop() {
    playing = false;
  }
}
