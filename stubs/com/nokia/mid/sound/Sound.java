// Stand-in for the Nokia UI API's Sound, which no registry serves. The beeper is a device, so
// a tone is only kept, never played.
package com.nokia.mid.sound;

public class Sound {

    private int frequency;
    private long duration;

    public Sound(int frequency, long duration) {
        init(frequency, duration);
    }

    public void init(int frequency, long duration) {
        this.frequency = frequency;
        this.duration = duration;
    }

    public void play(int loop) {
    }
}
