package com.lanretro.enterprise.mobile.security.remote;

import java.util.TimerTask;

/**
 * Runs on the Timer thread; stopSound cancels that timer, and startSound creates a new one for the
 * next cycle.
 */
final class SoundCycleTask extends TimerTask
{
    final AlarmSound sound;

    SoundCycleTask(AlarmSound alarmSound)
    {
        sound = alarmSound;
    }

    // Pauses for one duration, then replays until the configured count is reached
    @Override
    public final void run()
    {
        sound.stopSound();

        try {
            Thread.sleep(sound.settings.getScreamDuration().intValue());
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Example: a duration of 5000 and times of 3 give three 5-second plays separated by
        // 5-second pauses.
        if(sound.playCount < sound.settings.getScreamTimes().intValue()) {
            sound.startSound();
        } else {
            sound.stop();
        }

    }
}
