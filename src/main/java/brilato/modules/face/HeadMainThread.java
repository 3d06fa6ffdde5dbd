/*
 * Drives the head at a fixed rate. The constructor first sends the gaze handler a default gaze
 * toward location (0, 0, 2). startHeadMainThread then schedules one single-threaded task that
 * renders the animation and then updates the gaze every 20 ms.
 */
package brilato.modules.face;

import brilato.event.actions.ActionGaze;
import brilato.records.Location;
import brilato.util.CommonUtils;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class HeadMainThread {

    private AnimationHandler animationHandler;
    private GazeHandler gazeHandler;

    private static final Logger logger = CommonUtils.getLogger(AnimationHandler.class);
    private static final int MS_PER_S = 1000;

    HeadMainThread(GazeHandler gazeHandler, AnimationHandler animationHandler){
        this.gazeHandler = gazeHandler;
        this.animationHandler = animationHandler;

        ActionGaze defaultActionGaze = new ActionGaze.Builder()
                .location(new Location(0, 0, 2))
                .speed(ActionGaze.Speed.MEDIUM)
                .roll(0.0)
                .slack(0)
                .calculateSpline(false)
                .buildEvent();

        gazeHandler.reactToActionGaze(defaultActionGaze);
    }

    /**
     * Renders the face animation and updates the gaze every 20ms (50Hz)
     */
    protected void startHeadMainThread(){
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        Runnable repeater = () -> {
            try {
                animationHandler.render();
                gazeHandler.update();
            } catch (Exception exception){
                // Catching here keeps the task alive, since an exception escaping a
                // scheduleAtFixedRate task would cancel every later run.
                logger.warn("Head main update thread broke. ", exception);
            }
        };
        // With no initial delay and a 20 ms period, the task runs 50 times per second. If a run
        // overruns, the next one starts late rather than alongside it.
        scheduler.scheduleAtFixedRate(repeater, 0, 20, TimeUnit.MILLISECONDS);
    }
}
