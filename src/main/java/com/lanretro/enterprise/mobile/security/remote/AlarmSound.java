package com.lanretro.enterprise.mobile.security.remote;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.lanretro.enterprise.mobile.security.R;
import com.lanretro.enterprise.mobile.security.core.SettingsManager;
import com.lanretro.enterprise.mobile.security.core.SmsAntiTheft;

import java.io.FileDescriptor;
import java.util.Timer;

/**
 * Singleton; the Context passed on the first getInstance call is kept for its lifetime.
 */
public final class AlarmSound
{
    private static AlarmSound instance;
    private Timer timer;
    private MediaPlayer player;
    private AudioManager audioManager;
    private int savedVolume;
    SmsAntiTheft settings;
    int playCount;
    private Context context;

    private AlarmSound(Context context)
    {
        timer = null;
        player = null;
        audioManager = null;
        savedVolume = 0;
        settings = SettingsManager.getInstance().getSmsAntiTheft();
        playCount = 0;
        this.context = context;
        audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static AlarmSound getInstance(Context context)
    {
        if(instance == null) {
            instance = new AlarmSound(context);
        }

        return instance;
    }

    /**
     * Does nothing once the player is cleared, so repeated calls are harmless. It restores the
     * alarm volume saved by startSound.
     */
    final void stopSound()
    {
        if(player != null) {
            timer.cancel();
            player.stop();
            player.release();
            player = null;
            audioManager.setStreamVolume(AudioManager.STREAM_ALARM, savedVolume, 0);
        }
    }

    /**
     * Resetting playCount starts a fresh series of plays.
     */
    public final void configure(int duration, int times)
    {
        playCount = 0;
        settings.setScreamDuration(duration);
        settings.setScreamTimes(times);
    }

    // Plays the scream sound looped at maximum alarm volume until the timer cycles it
    public final boolean startSound()
    {
        settings.setScreamEnabled(true);
        player = new MediaPlayer();

        try {
            AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(R.raw.scream);
            FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
            player.setDataSource(fileDescriptor, descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setAudioStreamType(AudioManager.STREAM_ALARM);
            player.prepare();
        } catch (Exception e) {
            player.release();
            player = null;
            return false;
        }

        // The volume is read before raising it, and stopSound restores it before the next start,
        // so the user's original level is what gets restored.
        savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
        audioManager.setStreamVolume(AudioManager.STREAM_ALARM, maxVolume, 0);
        player.setLooping(true);
        player.start();
        ++playCount;
        SoundCycleTask task = new SoundCycleTask(this);
        timer = new Timer();
        // The duration is in milliseconds and serves as both the first delay and the repeat
        // period.
        timer.schedule(task, settings.getScreamDuration().intValue(), settings.getScreamDuration().intValue());
        return true;
    }

    public final void stop()
    {
        stopSound();
        settings.setScreamEnabled(false);
    }
}
