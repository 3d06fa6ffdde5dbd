/*
 * Renders a virtual face every 20 ms once startAnimationThread is called. Each frame copies morph
 * weights from FaceParamSet into the VirtualFurhat, sends textures when Models reports changes,
 * pushes the LED colours and head angles, and then reads the neck rotation. Because the angles are
 * read after the frame is sent, each frame carries the rotation sampled on the previous tick, and
 * the first frame sends 0.0 for all three. LED colours are written by the two action handlers and
 * read by the frame update, all under one lock.
 */
package brilato.modules.face;

import brilato.event.actions.ActionSetLEDStrip;
import brilato.event.actions.ActionSetSolidLED;
import brilato.records.Pixel;
import brilato.records.Rotation;
import brilato.util.CommonUtils;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.Logger;

public class AnimationHandler {
    private static final Logger logger = CommonUtils.getLogger(AnimationHandler.class);
    protected final NeckHandler neckHandler;
    private VirtualFurhat virtualFurhat;


    /**
     * Size of the LED strip; leds holds one RGB row per LED, and strip actions must match this
     * count exactly.
     */
    public static final Integer numberOfLeds = 86;

    /**
     * Static, so every handler instance synchronizes on the same monitor even though each has its
     * own leds array.
     */
    private static final Object ledArrayLock = new Object();

    /* LED array index -> 0=red, 1=green, 2=blue */
    private int[][] leds = new int[numberOfLeds][3];

    private Double panAngle = 0.0;
    private Double tiltAngle = 0.0;
    private Double rollAngle = 0.0;


    protected void startAnimationThread() {
        Executors.newSingleThreadScheduledExecutor().scheduleAtFixedRate(() -> {
            try {
                render();
            } catch (Exception exception) {
                logger.warn("Animation update thread broke. ", exception);
                // Rethrowing after logging ends the schedule, because a scheduled executor
                // suppresses all later runs of a task once one run throws.
                throw exception;
            }
        }, 0, 20, TimeUnit.MILLISECONDS);
    }


    protected void render() {
        updateBlendShapes();
        try {
            // An IOException from textures is only logged, so the frame, LEDs and pose still go
            // out.
            updateTextures();
        } catch (IOException e) {
            logger.error("Unable to update textures. ", e);
        }
        updateFrameInEmbodiment();
        updatePosition();
    }

    protected void updatePosition() {
        Rotation currentNeckRotation = neckHandler.getNeckRotation();
        // Neck rotation axes map as y to pan, x to tilt and z to roll.
        panAngle = currentNeckRotation.y;
        tiltAngle = currentNeckRotation.x;
        rollAngle = currentNeckRotation.z;
    }

    protected void updateFrameInEmbodiment() {
        // Under the lock the LED writers hold, so a frame never mixes old and new colours.
        synchronized (ledArrayLock) {
            virtualFurhat.update(leds, panAngle, tiltAngle, rollAngle);
        }
    }

    protected void updateBlendShapes() {
        for(FaceParam param : FaceParamSet.getMorphList()) {
            if(param.getMorphTarget() != null) {
                // The weight sent is getTotalValue, the value plus the adjustment, so adjustments
                // show on the face.
                setWeights(param.getMorphTarget(), param.getTotalValue());
            }
        }
    }

    protected void setWeights(Integer morphTarget, double val){
        virtualFurhat.setWeight(morphTarget, val);
    }

    protected void updateTextures() throws IOException {
        synchronized (Models.texturesUpdated) {
            // The set is cleared only after setTextures returns; if it throws, the entries stay
            // and the textures are sent again on the next frame.
            if (Models.texturesUpdated.size() > 0) {
                setTextures();
                Models.texturesUpdated.clear();
            }
        }
    }

    protected void setTextures() throws IOException {
        virtualFurhat.sendTextureMessage();
    }


    // ==================
    // === RESPONSES ====
    // ==================

    protected void reactToActionSetSolidLED(ActionSetSolidLED actionSetLED) {
        synchronized (ledArrayLock) {
            for (int currentLed = 0; currentLed<leds.length; currentLed++) {
                leds[currentLed][0] = actionSetLED.getRed();
                leds[currentLed][1] = actionSetLED.getGreen();
                leds[currentLed][2] = actionSetLED.getBlue();
            }
        }
    }

    protected void reactToActionSetLEDStrip(ActionSetLEDStrip actionSetLEDStrip) {
        synchronized (ledArrayLock) {
            List<Pixel> pixelList = actionSetLEDStrip.getPixels();
            // A strip of the wrong length, for example 85 pixels against 86 LEDs, is rejected
            // whole with a warning and leaves all colours unchanged.
            if (pixelList.size() != leds.length) {
                logger.warn("Inconsistent LED array size. Expecting " + leds.length
                        + " but got " + pixelList.size());
                return;
            }
            for (int currentLed = 0; currentLed < leds.length; currentLed++) {
                leds[currentLed][0] = pixelList.get(currentLed).getRed();
                leds[currentLed][1] = pixelList.get(currentLed).getGreen();
                leds[currentLed][2] = pixelList.get(currentLed).getBlue();
            }
        }
    }


    /**
     * Builds its own VirtualFurhat, while the other constructor takes one from the caller; neither
     * starts the render loop.
     */
    public AnimationHandler(NeckHandler neckHandler) {
        this.neckHandler = neckHandler;
        virtualFurhat = new VirtualFurhat(true);
    }

    public AnimationHandler(NeckHandler neckHandler, VirtualFurhat virtualFurhat) {
        this.neckHandler = neckHandler;
        this.virtualFurhat = virtualFurhat;
    }

}
