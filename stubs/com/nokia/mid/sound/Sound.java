// Stand-in for the Nokia UI API (com.nokia.mid.sound.Sound), which no registry serves.
// A device stand-in: there is no speaker here, so a sound only keeps its state, lasts a time
// that grows with its data, and tells its listener when it has ended or is stopped.
package com.nokia.mid.sound;

public class Sound
{
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int FORMAT_TONE = 1;

	private byte[] data;
	private int state = SOUND_STOPPED;
	private int played;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
		init(data, type);
	}

	public void init(byte[] data, int type) {
		if (data == null) throw new NullPointerException();
		this.data = data;
	}

	/**
	 * This stub ignores the gain; the Nokia API sets the sound's volume.
	 */
	public void setGain(int gain) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public synchronized void play(int loop) {
		final int id = ++played;
		state = SOUND_PLAYING;
		final long length = 8L * data.length * Math.max(loop, 1);
		Thread t = new Thread() {
			public void run() {
				try { Thread.sleep(length); } catch (InterruptedException e) { }
				end(id);
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		end(played);
	}

	private void end(int id) {
		synchronized (this) {
			if (id != played || state != SOUND_PLAYING) return;
			state = SOUND_STOPPED;
		}
		if (listener != null) listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
