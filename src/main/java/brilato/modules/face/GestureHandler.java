/*
 * Plays face gestures and lip sync by turning each gesture into one Trajectory per known
 * parameter. NECK parameters go to the head-gesture handler; the others are put into
 * FaceParamSet.trajectories unless a higher-priority trajectory holds them. A gesture with an id
 * also gets a RunningGesture thread. That thread sends the gesture's timed events and, once the
 * longer of the trajectory length and the last event time has passed, calls gestureDone, which
 * emits the end monitor event. Lip sync builds a gesture from phone timings through the ups2fg
 * mapping. The actions and runningGestures maps are shared between the event path and these
 * threads.
 */
package brilato.modules.face;

import brilato.event.Event;
import brilato.event.EventSystem;
import brilato.event.actions.ActionGesture;
import brilato.event.actions.ActionGestureStop;
import brilato.event.actions.ActionLipSync;
import brilato.event.actions.ActionLipSyncStop;
import brilato.event.monitors.MonitorGestureEnd;
import brilato.event.monitors.MonitorGestureStart;
import brilato.event.monitors.MonitorLipSyncStart;
import brilato.gestures.Frame;
import brilato.gestures.Gesture;
import brilato.gestures.Gestures;
import brilato.records.Phone;
import brilato.records.Transcription;
import brilato.util.CommonUtils;
import brilato.util.Converters;
import brilato.util.Mapper;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;

public class GestureHandler {

    private String speechActionId = null;

    /**
     * Concurrent, since gesture timer threads remove entries while the event thread adds and
     * iterates them.
     */
    private Map<String,ActionGesture> actions = new ConcurrentHashMap<String,ActionGesture>();

    /**
     * Entries are added by playGesture with an id and removed in gestureDone.
     */
    private Map<String,RunningGesture> runningGestures = new ConcurrentHashMap<String,RunningGesture>();

    private final Mapper ups2fg;
    private HeadGestureHandler headGestureHandler;

    private Logger logger = CommonUtils.getLogger(GestureHandler.class);

    public GestureHandler(HeadGestureHandler headGestureHandler) {
        // The mapping is read from the classpath next to this class, and the stream is closed once
        // the Mapper is built. A failed close is only logged.
        InputStream mapStream = GestureHandler.class.getResourceAsStream("ups2fg.map");
        ups2fg = new Mapper("ups2fg", mapStream);
        try {
            mapStream.close();
        } catch (IOException e) {
            logger.error("Failed to close ups2df after loading it.", e);
        }
        this.headGestureHandler= headGestureHandler;
    }

    /**
     * The trajectory length in seconds is turned into milliseconds and compared with the event
     * schedule's length. For example, a 2 s trajectory with the last event at 2500 gives a
     * totalTime of 2500. Without an id, no thread runs and no end monitor is sent.
     */
    public void playGesture(Gesture gesture, String id, int priority) {
        EventGestureHandler eventGestureHandler = new EventGestureHandler(gesture);

        double maxEventTime = eventGestureHandler.getMaxLen();

        double totalTime = Math.max(playGesture(gesture, priority)*1000, maxEventTime);

        if (id != null) {
            RunningGesture runningGesture = new RunningGesture(eventGestureHandler, totalTime, id);
            runningGestures.put(id, runningGesture);
            runningGesture.start();
        }
    }

    /**
     * maxlen is the longest trajectory's size divided by 50, the same 50 given to each Trajectory.
     * The caller multiplies it by 1000.
     */
    private double playGesture(Gesture gesture, int priority)  {
        double maxlen = 0;
        synchronized (FaceParamSet.trajectories) {
            for (String paramName : gesture.getParamNames()) {   // behaves differently depending of paramName starts with NECK_...
                // Parameters that FaceParamSet does not have are skipped.
                if (FaceParamSet.hasParam(paramName)) {
                    Trajectory oldTraj = FaceParamSet.trajectories.get(paramName);
                    // Only a strictly higher priority protects an existing trajectory. For
                    // example, an old trajectory at 2 is replaced by a new gesture at 2.
                    if (oldTraj != null && oldTraj.priority > priority) continue;

                    if(paramName.startsWith("NECK")) {  //neck params are handled by the head gesture handler
                        // Each trajectory starts from the parameter's current value.
                        Trajectory newTrajComputed = new Trajectory(paramName, gesture, Converters.asFloat(FaceParamSet.getValue(paramName)), 50, Trajectory.Function.SMOOTH);
                        maxlen = Math.max(maxlen, newTrajComputed.size() / 50.0);
                        newTrajComputed.priority = priority;
                        headGestureHandler.addHeadGesture(newTrajComputed);

                    } else {       //for eyes etc
                        Trajectory newTrajComputed = new Trajectory(paramName, gesture, Converters.asFloat(FaceParamSet.getValue(paramName)), 50, Trajectory.Function.SMOOTH);
                        maxlen = Math.max(maxlen, newTrajComputed.size() / 50.0);
                        newTrajComputed.priority = priority;
                        FaceParamSet.trajectories.put(paramName, newTrajComputed);
                    }
                }
            }
        }
        return maxlen;
    }

    /**
     * First pass: every mapped, non-silence target that exists as a parameter is added to the
     * shared phoneTargets, which is never cleared here and so grows across utterances. Second
     * pass: one frame per phone, placed at its midpoint, sets that phone's target to 0.5 and every
     * other collected target to 0. For example, a phone from 0.2 to 0.4 gives a frame at 0.3. An
     * unmapped phone becomes "sil" and its frame zeroes every target.
     */
    public void say(Transcription trans) {
        Gesture gest = new Gesture("say");
        for (int i = 0; i < trans.getPhones().size(); i++) {
            Phone phone = trans.getPhones().get(i);
            String target = ups2fg.map(phone.name, "sil");
            if (!target.equals("sil") && FaceParamSet.hasParam(target)) {
                FaceParamSet.phoneTargets.add(target);
            }
        }

        for (int i = 0; i < trans.getPhones().size(); i++) {
            Phone phone = trans.getPhones().get(i);
            String target = ups2fg.map(phone.name, "sil");
            double time = phone.start + ((phone.end - phone.start) / 2f);
            Frame frame = new Frame(Collections.singletonList(time), false);
            gest.getFrames().add(frame);
            for (String phoneTarget : FaceParamSet.phoneTargets) {
                double paramValue;
                if (target.equals(phoneTarget)) {
                    paramValue = 0.5d;
                } else
                    paramValue = 0d;

                frame.getParams().put(phoneTarget, paramValue);
            }
        }
        playGesture(gest, 0);
    }

    /**
     * A single frame at 0.5 zeroes every target collected so far, at priority 0.
     */
    public void stopSpeaking() {
        Gesture gest = new Gesture("stop");
        Frame frame = new Frame(Collections.singletonList(0.5d), false);
        gest.getFrames().add(frame);
        for (String phoneTarget : FaceParamSet.phoneTargets) {
            frame.getParams().put(phoneTarget, 0d);
        }
        playGesture(gest, 0);
    }

    /**
     * Events without phones are ignored, and no start monitor is sent for them.
     */
    public void reactToActionLipSync(ActionLipSync event) {
        if (event.phones != null) {
            speechActionId = event.action;
            say(event.phones);

            MonitorLipSyncStart.Builder monitorLips = new MonitorLipSyncStart.Builder()
                    .action(speechActionId);

            EventSystem.send(monitorLips.buildEvent());
        }
    }

    public void reactToActionLipSyncStop(ActionLipSyncStop stopLips) {
        stopSpeaking();
    }

    /**
     * With no action id, every running thread is stopped; those threads then return without
     * calling gestureDone. Stopping a known id calls gestureDone at once, which sends its end
     * monitor.
     */
    public void reactToActionGestureStop(ActionGestureStop stopGesture){
        if(stopGesture.getAction()== null){
            //stop all gestures
            for (RunningGesture runningGesture: runningGestures.values()) {
                runningGesture.stop();
                // Gestures are not removed from runningGestures until gestureDone is called.
            }
        }
        else if(runningGestures.containsKey(stopGesture.getAction())){
            runningGestures.get(stopGesture.getAction()).stop();
            gestureDone(stopGesture.getAction());
        }
        else {
            logger.debug("No gesture with action_id : "+ stopGesture.getAction());
        }

    }

    /**
     * The action is stored before playing so that gestureDone can find it. A gesture carried in
     * the event takes precedence over a lookup by name.
     */
    protected void reactToActionGesture(ActionGesture gestureEvent) {
        actions.put(gestureEvent.id, gestureEvent);
        Gesture gesture;
        if (gestureEvent.getGesture() != null) {
            gesture = gestureEvent.getGesture();
        } else {
            gesture = Gestures.INSTANCE.getByName(gestureEvent.getName());
        }
        playGesture(gesture, gestureEvent.id, gestureEvent.getPriority());
        sendMonitorGestureStart(gestureEvent);
    }

    /**
     * Sends the end monitor only for ids still in actions; for unknown or already finished ids it
     * does nothing further.
     */
    public void gestureDone(String id) {
        runningGestures.remove(id);
        if (actions.containsKey(id)) {
            ActionGesture event = actions.get(id);

            MonitorGestureEnd.Builder monitorEnd = new MonitorGestureEnd.Builder()
                    .action(event.id)
                    .name(event.getName())
                    .priority(event.getPriority());

            EventSystem.send(monitorEnd.buildEvent());
            actions.remove(id);
        }
    }

    private void sendMonitorGestureStart(ActionGesture event) {
        MonitorGestureStart.Builder monitorStart= new MonitorGestureStart.Builder()
                .name(event.getName()).action(event.id).priority(event.getPriority());
        EventSystem.send(monitorStart.buildEvent());
    }

    /**
     * One thread per gesture id. stop clears stayAlive and interrupts the thread, which wakes it
     * from a sleep in restAndSurvive.
     */
    public class RunningGesture implements Runnable {

        private EventGestureHandler eventGestureHandler;
        private Double totalTime;
        private String id;
        private Thread thread;
        private boolean stayAlive;

        public RunningGesture(EventGestureHandler eventGestureHandler, Double totalTime, String id) {
            thread = new Thread(this);
            stayAlive = true;
            this.eventGestureHandler = eventGestureHandler;
            this.totalTime = totalTime;
            this.id = id;
        }

        public void start() {
            thread.start();
        }

        public void stop() {
            stayAlive = false;
            thread.interrupt();
        }

        /**
         * Loop: sleep until the next event, send every event due at the elapsed time, then ask
         * again. A null wait ends the loop. It then sleeps for what remains of totalTime and
         * reports done. For example, with totalTime 2000 and the last event at 1200, it waits
         * about 800 more.
         */
        public void run() {
            Instant start = Instant.now();

            // Elapsed time is near 0 here, so the first wait is the time to the first event.
            double elapsedTime = Duration.between(start, Instant.now()).toMillis();
            Double timeToSleep = eventGestureHandler.getTimeTillNextEvent(elapsedTime);

            while (timeToSleep != null && stayAlive) {
                if (!restAndSurvive(timeToSleep, "Running gesture interrupted while waiting for another event!")) {
                    stayAlive = false;
                    break;
                }

                elapsedTime = Duration.between(start, Instant.now()).toMillis();
                List<Event> eventsList = eventGestureHandler.popEventsForTime(elapsedTime);

                for (Event event : eventsList) {
                    if (!stayAlive) {
                        break;
                    }

                    EventSystem.sendInternal(event);
                }

                elapsedTime = Duration.between(start, Instant.now()).toMillis();
                timeToSleep = eventGestureHandler.getTimeTillNextEvent(elapsedTime);
            }


            // A stopped gesture returns without calling gestureDone.
            if (!stayAlive) {
                return;
            }

            elapsedTime = Duration.between(start, Instant.now()).toMillis();
            // If the events ran past totalTime, this is negative and restAndSurvive skips the
            // sleep.
            timeToSleep = totalTime - elapsedTime;

            if (!restAndSurvive(timeToSleep, "Running gesture interrupted while waiting to send done!")){
                return;
            }

            gestureDone(id);
        }

        /**
         * Sleeps the given milliseconds truncated to int; a value of zero or less does not sleep
         * and returns true. On interrupt it clears stayAlive, restores the thread's interrupt flag
         * and returns false.
         */
        private boolean restAndSurvive(Double timeToSleep, String warningMessage) {
            if (timeToSleep > 0) {
                try {
                    Thread.sleep(timeToSleep.intValue());
                } catch (InterruptedException e) {
                    logger.warn(warningMessage, e);
                    stayAlive = false;
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return true;
        }


    }
}
