/*
 * Loads each listed tone resource into a Nokia Sound at construction and registers itself as
 * listener on each one, so one shared instance plays at most one track at a time. playSound stops
 * every track before starting the requested one, and playState records which tracks are playing.
 * That record is set both by playSound and by the soundStateChanged callback. getInstance returns
 * null if construction throws.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class SoundPlayer implements SoundListener {

	private static SoundPlayer instance = null;

	private Sound[] sounds;
	
	public static int PLAYING_SLOT = 0; 
	public static int READY_SLOT = 1; 
	public int[][] playState; // 1 = playing, 0 = silent
	public int currentIndex = -1;

	private String[] resourcePaths = { //
	"/bgm0.ott",
	"/bgm1.ott",
	"/bgm5.ott",
	"/bgm6.ott",
	"/sp_bgm0.ott",
	"/sp_bgm1.ott",
	"/ending.ott", //ENDING
	"/finish.ott", // FINISH
	"/gameover.ott",
	"/title.ott",
	};

	public static SoundPlayer getInstance() {
		if (instance == null)
			try {
				instance = new SoundPlayer();
			} catch (Exception e) {
			}
		return instance;
	}

	private SoundPlayer() {

		sounds = new Sound[resourcePaths.length];
		playState = new int[resourcePaths.length][2];

		for (int i = 0; i < resourcePaths.length; i++) {
			try {
				if (resourcePaths[i] != null) {
					byte[] bytArray = readResource(resourcePaths[i]);
					// The bytes are handed to the device as a tone sequence, so each listed
					// resource must be in that format.
					sounds[i] = new Sound(bytArray, Sound.FORMAT_TONE);
					sounds[i].setSoundListener(this);
				}
			} catch (Exception sse) {
				log("Error: SoundPlayer, no sources");
				sse.printStackTrace();
			}
		}

	}

	public void soundStateChanged(Sound sound, int event) {

		int index = 0;

		// Finds the slot whose Sound is the one reporting; the last match wins and 0 is used if
		// none matches.
		for (int i = 0; i < sounds.length; i++) {
			if (sounds[i] == sound) {
				index = i;
			}
		}

		if (event == Sound.SOUND_PLAYING) {
			playState[index][PLAYING_SLOT] = 1;
			currentIndex = index;
		} else if (event == Sound.SOUND_STOPPED) {
			playState[index][PLAYING_SLOT] = 0;
		}

	}
	public void playSound(int index, int loop) {
		try {

			// A track already marked as playing is left alone, so repeated calls do not restart
			// it.
			if (playState[index][PLAYING_SLOT] == 1) {
				//sudah main, abaikan saja
			} else {
				stopAll();
				if (resourcePaths[index] != null) {
					sounds[index].play(loop);
					playState[index][PLAYING_SLOT] = 1;
					currentIndex = index;
				}
			}
		} catch (Exception e) {
			log("Error: playSoundIfNotPlayingYet()");
			e.printStackTrace();
		}
	}
	public void replayCurrent() {
		// If nothing has played yet, currentIndex is -1; the lookup then throws, and playSound
		// catches and logs it.
		playSound(currentIndex, 0);
	}
	public void stopAll() {
		for (int i = 0; i < sounds.length; i++) {
			try {
				sounds[i].stop();
			} catch (Exception e) {
			}
			// The flag is cleared even when stop threw, so playSound will try that track again.
			playState[i][PLAYING_SLOT] = 0;
		}
	}
	public byte[] readResource(String filename) {

		InputStream InStr = null;
		ByteArrayOutputStream baos = null;
		byte[] bytArray = null;

		try {

			InStr = this.getClass().getResourceAsStream(filename);// baca isi
			baos = new ByteArrayOutputStream();
			// A missing resource yields a null stream, so this throws, gets logged, and the method
			// returns null.
			int value = InStr.read();

			while (value >= 0) {
				baos.write(value);
				value = InStr.read();
			}

			bytArray = baos.toByteArray();
			InStr.close();
			InStr = null;

			System.gc();

		} catch (Exception e) {
			log("Error: readDataFromJar()  ");
			log("Reource: " + filename);
		}

		return bytArray;

	}

	public void log(Object o) {

		System.out.println(o);

	}

}
