/*
 * Mirrors face state to an external virtual face through a VirtualFurhatBroker. setWeight and
 * sendTextureMessage stage values, and update turns everything that changed since the last update
 * into one newline-terminated text line sent to every connected client. Blend shape, LED and head
 * angle values are cached so unchanged values are not resent, and nothing is sent when nothing
 * changed. The constructor flag also launches the external executable for the current OS.
 */
package brilato.modules.face;

import brilato.util.CommonUtils;
import brilato.util.FurhatUtil;

import java.io.IOException;
import java.util.HashMap;

import org.apache.commons.lang.SystemUtils;
import org.apache.logging.log4j.Logger;

public class VirtualFurhat {

  private final int ledBytes = 3;


  private static final int numberOfBlendShapes = 47;
  private Logger logger = CommonUtils.getLogger(VirtualFurhat.class);

  /**
   * Values last sent, compared against blendShapes and the LED array on each update; both start at
   * zero, so a value that is still zero is never sent.
   */
  private int[] lastBlendShapes = new int[numberOfBlendShapes];
  private int[][] lastLedMessageArray = new int[AnimationHandler.numberOfLeds][ledBytes];
  private VirtualFurhatBroker virtualFurhatBroker;

  private double lastSentTilt = 0.0;
  private double lastSentRoll = 0.0;
  private double lastSentPan = 0.0;

  private String textureMessage = "";

  private int[] blendShapes = new int[numberOfBlendShapes];
  /**
   * Maps local blend shape indexes to the receiver's indexes; an index with no entry passes
   * through unchanged in setWeight.
   */
  private static HashMap<Integer, Integer> localToUnityBlendShape = new HashMap<>();
  static {
    //Insert eyebrow down after outer up
    localToUnityBlendShape.put(20, 22);

    // Lip up after left outer
    localToUnityBlendShape.put(21, 25);

    // Lip Stretch Right
    localToUnityBlendShape.put(22, 28);

    // Mouth Narrow
    localToUnityBlendShape.put(23, 29);

    //Move remaining mouth params, according to local bs enum
    for(int i = 23; i < 39; i++){
      localToUnityBlendShape.put(i, i+8);
    }

    // Move eyelids according to new unity bs enum
    localToUnityBlendShape.put(39, 20);
    localToUnityBlendShape.put(40, 21);
    localToUnityBlendShape.put(41, 23);
    localToUnityBlendShape.put(42, 24);
    localToUnityBlendShape.put(43, 26);
    localToUnityBlendShape.put(44, 27);
    localToUnityBlendShape.put(45, 29);
    localToUnityBlendShape.put(46, 30);
  }


  private void broadcastMessage(String message) {
    virtualFurhatBroker.send(message.getBytes());
  }

  public VirtualFurhat() {
    this.virtualFurhatBroker = new VirtualFurhatBroker();
    virtualFurhatBroker.start();
  }

  public VirtualFurhat(boolean startExternalProcess) {
    this();
    if (startExternalProcess) {
      startVirtualFurhatProcess();
    }
  }

  /**
   * virtualFurhatArgs is already set when this runs from the constructor, because field
   * initializers run before any constructor body. A failed start is only logged.
   */
  protected void startVirtualFurhatProcess() {
    ProcessBuilder processBuilder;
    if (SystemUtils.IS_OS_WINDOWS) {
      processBuilder =
          new ProcessBuilder(
              FurhatUtil.LIBRARY + "/Unity_Windows/virtualFurhat.exe", virtualFurhatArgs);
    } else if (SystemUtils.IS_OS_MAC_OSX) {
      processBuilder =
          new ProcessBuilder(
              FurhatUtil.LIBRARY + "/Unity_Mac/virtualFurhat.app/Contents/MacOS/virtualFurhat",
              virtualFurhatArgs);
    } else {
      processBuilder =
              new ProcessBuilder(
                      FurhatUtil.LIBRARY + "/Unity_Linux/virtualFurhat.x86_64",
                      virtualFurhatArgs);
    }
    try {
      processBuilder.start();
    } catch (IOException ioException) {
      logger.error("Failed to start virtual Furhat process", ioException);
    }
  }

  public void setWeight(Integer morphTarget, double val) {
    // If unity morph target use this morph target directly, else convert to unity morph target
    int target = localToUnityBlendShape.getOrDefault(morphTarget, morphTarget);

    if(target >= 0 && target < numberOfBlendShapes) {
      // Scaled by 150 and truncated, e.g. 0.5 gives 75; out-of-range targets are dropped without
      // notice.
      blendShapes[target] = (int) (val * 150);
    }
  }


  private String virtualFurhatArgs = "-ipaddress=localhost";

  public void sendTextureMessage() {
    // Only staged; the next update appends it once and then clears it.
    textureMessage = 'S' + Models.getTextureName() + '?';
  }


  public void update(int[][] ledArray, Double pan, Double tilt, Double roll) {
    // Entries are joined with no separator, each starting with its key letter: B index,value, then
    // L index,r,g,b, then T, P and R angles.
    StringBuilder frameToSend = new StringBuilder(10);

    for(int i = 0; i < numberOfBlendShapes; i++) {
      if (blendShapes[i] != lastBlendShapes[i]) {
        frameToSend.append('B');
        frameToSend.append(i);
        frameToSend.append(',');
        frameToSend.append(blendShapes[i]);
        lastBlendShapes[i] = blendShapes[i];
      }
    }

    // ledArray needs at least numberOfLeds rows of three values each.
    for (int ledIndex = 0; ledIndex < AnimationHandler.numberOfLeds; ledIndex++) {
      boolean changed = false;
      for (int rgb = 0; rgb < ledBytes; rgb++)
        if (ledArray[ledIndex][rgb] != lastLedMessageArray[ledIndex][rgb]) {
          lastLedMessageArray[ledIndex][rgb] = ledArray[ledIndex][rgb];
          changed = true;
        }
      if (changed) {
        frameToSend
                .append("L" + ledIndex + ",")
                .append(ledArray[ledIndex][0] + ",")
                .append(ledArray[ledIndex][1] + ",")
                .append(ledArray[ledIndex][2]);
      }
    }

    lastSentTilt = lastSent(tilt, lastSentTilt, 'T', frameToSend);
    lastSentPan = lastSent(pan, lastSentPan, 'P', frameToSend);
    lastSentRoll = lastSent(roll, lastSentRoll, 'R', frameToSend);

    if (!textureMessage.isEmpty()) {
      frameToSend.append(textureMessage);
      textureMessage = "";
    }

    if (frameToSend.length() > 0) {
      frameToSend.append('\n');
      broadcastMessage(frameToSend.toString());
    }
  }

  private double lastSent(Double newVal, double lastSent, char messageKey, StringBuilder frameToSend) {
    // Compares the full double but sends only the truncated integer, so a move from 10.2 to 10.4
    // sends T10 again; a null angle throws on unboxing.
    if (Math.abs(newVal - lastSent) > 0) {
      frameToSend.append(messageKey).append(newVal.intValue());
      return newVal;
    }
    return lastSent;
  }
}
