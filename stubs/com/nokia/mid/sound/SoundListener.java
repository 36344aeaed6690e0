// Stand-in for Nokia's UI API, written for this project: only what the game uses.
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
