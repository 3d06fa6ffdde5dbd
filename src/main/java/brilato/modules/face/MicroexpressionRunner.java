/*
 * Applies a microexpression's background motion to face parameters. setMicroexpression installs
 * the fluctuations and repeats, builds one low-pass filter per fluctuation and schedules each
 * repeat's first firing. Each update call feeds every filter's next value into its parameters. It
 * also fires any due repeat, either by sending a gesture event or by setting random adjustments,
 * and then reschedules it. Both methods are synchronized, so a swap never interleaves with an
 * update.
 */
package brilato.modules.face;

import brilato.autobehavior.Fluctuation;
import brilato.autobehavior.Microexpression;
import brilato.autobehavior.ParamAdjust;
import brilato.autobehavior.Repeat;
import brilato.event.EventSystem;
import brilato.event.actions.ActionGesture;
import brilato.gestures.Gesture;
import brilato.util.IIRFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class MicroexpressionRunner {

    Map<Fluctuation, IIRFilter> filters = new HashMap<>();
    Map<Repeat, Long> nextRepeat = new HashMap<>();
    private List<Fluctuation> fluctuations = new ArrayList<>();
    private List<Repeat> repeats = new ArrayList<>();
    private Random random = new Random();

    public synchronized void setMicroexpression(Microexpression microexpression) {
        this.repeats = microexpression.getRepeats();
        this.fluctuations = microexpression.getFluctuations();

        filters.clear();
        for (Fluctuation fluct : fluctuations) {
            IIRFilter filter = IIRFilter
                    .newLowPassFilter(fluct.getFreq().doubleValue(), fluct.getRange().doubleValue(),
                            fluct.getAdjust().doubleValue());
            filters.put(fluct, filter);
        }

        nextRepeat.clear();
        for (Repeat repeat : repeats) {
            setNextRepeat(repeat);
        }
    }

    /**
     * Picks a delay in milliseconds from [freqFrom, freqTo). For example, from 500 and to 1500
     * gives 500 to 1499 ms ahead. Random.nextInt throws if freqTo is not greater than freqFrom.
     */
    private void setNextRepeat(Repeat repeat) {
        // set the time of next interval
        nextRepeat.put(repeat, System.currentTimeMillis() + random
                .nextInt(repeat.getFreqTo().intValue() - repeat.getFreqFrom().intValue())
                + repeat.getFreqFrom().intValue());
    }

    public synchronized void update() {
        //deal with fluctuations
        for (Fluctuation fluct : fluctuations) {
            double value = filters.get(fluct).nextValue();
            for (String param : fluct.getList()) {
                FaceParamSet.setAdjustmentValue(param, value);
            }
        }

        //deal with repetitions
        Long next;
        long now = System.currentTimeMillis();
        for (Repeat repeat : repeats) {
            next = nextRepeat.get(repeat);
            if (next != null) {
                // A repeat fires at most once per call, however late it is. The reschedule counts
                // from now, so missed firings are not made up.
                if (now >= next) {
                    // A gesture takes precedence, and adjustments apply only when the repeat has
                    // no gesture.
                    if (repeat.getGesture() != null) {
                        Gesture gest = repeat.getGesture();
                        ActionGesture event = new ActionGesture.Builder()
                                .gesture(gest)
                                .priority(gest.getDefaultPriority())
                                .buildEvent();
                        EventSystem.send(event);
                    } else if (repeat.getAdjustments() != null) {
                        for (ParamAdjust param : repeat.getAdjustments()) {
                            // Gives a uniform value in [freqFrom, freqTo). For example, 0.2 to 0.6
                            // with nextDouble 0.5 gives 0.4.
                            double randVal =
                                    (random.nextDouble() * (param.getFreqTo() - param.getFreqFrom()) + param
                                            .getFreqFrom());
                            FaceParamSet.setAdjustmentValue(param.getParamName(), randVal);
                        }
                    }
                    setNextRepeat(repeat);
                }
            }
        }
    }
}
