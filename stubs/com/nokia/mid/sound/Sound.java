// Stand-in for the Nokia UI API's Sound, which no registry serves: the phone's speaker is not
// rebuilt, so it keeps its data and whether it is playing, and makes no sound.
package com.nokia.mid.sound;

public class Sound {

	public final byte[] data;
	public boolean playing;

	public Sound(byte[] data, int type) {
		this.data = data;
	}

	public void play(int loops) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
