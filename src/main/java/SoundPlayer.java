/*
 * Wraps four Nokia Sound objects, three 150 ms tones at 400, 800 and 1200 Hz plus a melody built
 * from melodyData, and plays or stops them by numeric id. createSounds must run before any play or
 * stop call, because the static fields stay null until then. The sounds are static, so every
 * SoundPlayer shares them and a later createSounds replaces them.
 */
import com.nokia.mid.sound.Sound;

public final class SoundPlayer {
    boolean enabled = true;

    public static Sound midTone;
    public static Sound lowTone;
    public static Sound highTone;
    public static Sound melody;

    byte[] melodyData = {
            2, 74, 58, 64, 4, 1,
            17, 28, 69, -124, 24, -125, 12, 32, -60, -111,
            98, 12, 49, 36, 88, 97, -123, -40,
            65, -120, 52, -62, 12, 73, 54, 16,
            97, 54, 21, 97, 102, 16, 97, 54,
            16, 98, 13, 48, -125, 18, 77, -124,
            24, 85, -124, 88, -125, 76, 48, -62,
            16, 49, 3, 16, 33, 3, 80, 33,
            3, -112, 33, 4, -111, 97, 6, 32,
            -61, 8, 49, 36, 88, -125, 12, 73,
            22, 24, 97, 118, 16, 98, 13, 48,
            -125, 18, 77, -124, 24, 77, -123, 88,
            89, -124, 24, 77, -124, 24, -125, 76,
            0, 0, 0
    };

    public final void createSounds() {
        midTone = new Sound(800, 150L);
        lowTone = new Sound(400, 150L);
        highTone = new Sound(1200, 150L);
        melody = new Sound(melodyData, 1);
    }

    /**
     * Only ids 0, 1, 4 and 7 have sounds, and other ids do nothing. enabled gates playing only, so
     * stopSound and stopAllSounds still work while muted.
     */
    final void playSound(int id) {
        if (enabled)
            switch (id) {
                default:
                    break;

                case 0:
                    midTone.play(1);
                    break;

                case 1:
                    lowTone.play(1);
                    break;

                case 4:
                    melody.play(1);
                    break;

                case 7:
                    highTone.play(1);
                    break;
            }
    }

    final void stopSound(int id) {
        switch (id) {
            default:
                break;

            case 0:
                midTone.stop();
                break;

            case 1:
                lowTone.stop();
                break;

            case 4:
                melody.stop();
                break;

            case 7:
                highTone.stop();
                break;
        }
    }

    final void stopAllSounds() {
        midTone.stop();
        lowTone.stop();
        highTone.stop();
        melody.stop();
    }

    /**
     * The flag is ignored; pausing always stops all four sounds.
     */
    final void onPause(boolean flag) {
        stopAllSounds();
    }
}
