/*
 * Checks the remote Alarm command from the server through CommandLoader to the sound player. The
 * stub server queues a command for key-a, runCommands fetches and runs it, and the test watches
 * the alarm stream volume, the player's play count and the log. The media player shadow reports a
 * one-second sound so that plays end on their own; one test makes the player refuse it.
 */
package com.lanretro.enterprise.mobile.security.remote;

import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.app;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.logged;
import static com.lanretro.enterprise.mobile.security.service.AgentTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;

import com.lanretro.enterprise.mobile.security.command.CommandLoader;
import com.lanretro.enterprise.mobile.security.service.AgentTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

import stubserver.StubServer;

/** The remote Alarm command: the scream plays count times for duration seconds at full volume, then the volume is back. */
@RunWith(RobolectricTestRunner.class)
public class AlarmCommandTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AgentTestSupport.freshProcess();
		server = StubServer.start();
		AgentTestSupport.enrolledWith(server, "key-a");
		// Every source reports a length of 1000 ms, so each play ends after one second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** What the command service runs (here with the application's context, whose audio settings the test reads). */
	private void runCommands() {
		CommandLoader.runCommands(app(), true, false);
	}

	@Test
	public void alarmPlaysTheSoundCountTimesAndRestoresTheVolume() throws Exception {
		AudioManager audio = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_ALARM);
		// Volume 2 is what must come back after the alarm; max is what the alarm must set while it
		// plays.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		server.queueCommand("key-a", "<command cmdid=\"1\" cmd=\"Alarm\"><duration>1</duration><count>2</count></command>");
		// When runCommands returns, the first play has started: one play is counted, the volume is
		// at max and a single 7003 entry is logged.
		runCommands();

		AlarmSound sound = AlarmSound.getInstance(app());
		assertEquals(1, sound.playCount);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		List<String> log = logged(7);
		assertEquals(1, log.size());
		assertTrue(log.get(0), log.get(0).startsWith("7003:"));

		// The second play and the volume restore come after runCommands has returned, so the test
		// waits for them.
		waitFor(() -> sound.playCount == 2);
		assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_ALARM) == 2);
		Thread.sleep(1500); // the pause after the last play: no third one
		assertEquals(2, sound.playCount);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
	}

	@Test
	public void anUnreadableDurationPlaysNothing() throws Exception {
		// A duration that is not a number stops the command before any play and before anything is
		// logged.
		server.queueCommand("key-a", "<command cmdid=\"1\" cmd=\"Alarm\"><duration>loud</duration><count>2</count></command>");
		runCommands();
		assertEquals(0, AlarmSound.getInstance(app()).playCount);
		assertTrue(logged(7).isEmpty());
	}

	@Test
	public void aSoundThePlayerRefusesFailsEachAlarmAndIsLogged() throws Exception {
		ShadowMediaPlayer.setMediaInfoProvider(source -> null); // the player cannot take the sound
		server.queueCommand("key-a", "<command cmdid=\"1\" cmd=\"Alarm\"><duration>1</duration><count>2</count></command>");
		server.queueCommand("key-a", "<command cmdid=\"2\" cmd=\"Alarm\"><duration>1</duration><count>2</count></command>");
		// Each of the two commands fails on its own and logs one 7004 entry, so one failure does
		// not keep the next command from running.
		runCommands();
		List<String> log = logged(7);
		assertEquals(2, log.size());
		assertTrue(log.get(0).startsWith("7004:") && log.get(1).startsWith("7004:"));
	}
}
