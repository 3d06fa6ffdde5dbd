/*
 * Runs as a single shared module that answers system requests on the event bus and, on a
 * background thread, watches the audio output devices. The first call to getInstance builds the
 * instance, and its constructor starts a scheduler that checks the devices at once and then every
 * three seconds, sending each change as a speaker event. Each @ReactToEvent handler answers one
 * request (status, password change, login, gesture list or version) by sending a single reply
 * event built from the request and the password or gesture stores.
 */
package brilato.modules.system;

import brilato.audio.Speaker;
import brilato.event.Event;
import brilato.event.EventModule;
import brilato.event.EventSystem;
import brilato.event.ReactToEvent;
import brilato.event.actions.ActionChangePassword;
import brilato.event.actions.ActionLoginAccess;
import brilato.event.monitors.MonitorChangePassword;
import brilato.event.monitors.MonitorLoginAccess;
import brilato.event.requests.RequestGlobalGestures;
import brilato.event.requests.RequestRobotVersion;
import brilato.event.requests.RequestSystemStatus;
import brilato.event.responses.ResponseGlobalGestures;
import brilato.event.responses.ResponseRobotVersion;
import brilato.event.responses.ResponseSpeaker;
import brilato.event.senses.SenseSpeakers;
import brilato.event.senses.SenseSystemStarted;
import brilato.gestures.Gestures;
import brilato.server.Password;
import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.Mixer;

import org.apache.logging.log4j.Logger;

public class SystemModule extends EventModule {

	private static final int ROBOT_VERSION = 2;

	private static Logger logger = CommonUtils.getLogger(SystemModule.class);

	private static final int audioOutputDeviceCheckFrequencySeconds = 3;

	/**
	 * Last device list that was reported; it starts empty, so the first check reports only when at
	 * least one output device is found.
	 */
	private List<Mixer.Info> activeSpeakers = Collections.emptyList();


	/**
	 * Lazy and synchronized, so concurrent first calls build one instance and start only one
	 * device-check scheduler.
	 */
	public static synchronized SystemModule getInstance(){
		if (instance==null) {
			instance = new SystemModule();
		}
		return instance;
	}

	private SystemModule(){
		setupPeriodicAudioDeviceCheck();
	}

	private static SystemModule instance;
	private void setupPeriodicAudioDeviceCheck() {
		// The single-thread scheduler never overlaps runs, so the 30-second pause after a change
		// pushes the following checks back.
		Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(
				this::periodicAudioOutputDeviceCheck, 0,
				audioOutputDeviceCheckFrequencySeconds, TimeUnit.SECONDS);
	}


	/**
	 * Any exception ends only this run, with a warning. If it escaped, the scheduler would cancel all
	 * later runs.
	 */
	private void periodicAudioOutputDeviceCheck() {
		try {

			List<Mixer.Info> newSpeakers = Speaker.getAudioOutputDevices();

			if (!activeSpeakers.equals(newSpeakers)) { 	//todo: what happen if active mixer gets removed?
				// Runs before the event is built, because the event reads the device name and the
				// name list back from Speaker.
				Speaker.verifiedMixerUpdate(newSpeakers);
				EventSystem.send(
						new SenseSpeakers.Builder()
								.state(new ResponseSpeaker.Builder()
										.speaker(Speaker.getDeviceName())
										.speakerList(Speaker.getAudioOutputDeviceNames()).buildEvent())
								.buildEvent());
				// Taken as known only once reported, so a failed run is retried on the next check.
				activeSpeakers = newSpeakers;
				Thread.sleep(1000*30); // pause before checking the devices again
			}
		} catch (Exception e) {
			logger.warn("Checking the audio output devices failed", e);
		}
	}

	@ReactToEvent
	private void reactToRequestSystemStatus(RequestSystemStatus systemStatus) {
		EventSystem.send(new SenseSystemStarted.Builder().buildEvent());
	}

	@ReactToEvent
	private void reactToActionChangePassword(ActionChangePassword action) {
		boolean correctOldPassword = Password.isCorrect(action.oldPassword);
		boolean changedPassword = false;
		// The password changes only when a new one is given and the old one matches; a null new
		// password or a wrong old one leaves it unchanged and reports false.
		if(action.newPassword != null && correctOldPassword){
			Password.change(action.newPassword);
			changedPassword = true;
		}
		EventSystem.send(new MonitorChangePassword.Builder().passwordChangeResult(changedPassword).buildEvent());
	}

	@ReactToEvent
	private void reactToActionLoginAccess(ActionLoginAccess requestLoginAccess) {
		logger.debug("Received login access...");
		// An empty string is used when the request has no session id, so the reply never carries a
		// null one.
		Event event = new MonitorLoginAccess.Builder()
				.loginApproved(Password.isCorrect(requestLoginAccess.password))
				.setEventSessionId(requestLoginAccess.event_sessionId == null ? "" : requestLoginAccess.event_sessionId)
				.buildEvent();
		EventSystem.send(event);
	}

	@ReactToEvent
	private void reactToRequestGlobalGestures(RequestGlobalGestures request) {
		EventSystem.send(new ResponseGlobalGestures.Builder().listOfNames(Gestures.INSTANCE.getGestureNames()).buildEvent());
	}

	@ReactToEvent
	private void reactToRequestRobotVersion(RequestRobotVersion request) {
		// Reports the fixed version 2 together with whether the running robot is virtual.
		EventSystem.send(new ResponseRobotVersion.Builder().version(ROBOT_VERSION).isSDK(FurhatUtil.isVirtual()).buildEvent());
	}

}
