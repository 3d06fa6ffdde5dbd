package brilato.modules.tts;

import brilato.records.Transcription;
import brilato.util.CommonUtils;
import brilato.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import javax.sound.sampled.AudioFormat;

import org.apache.logging.log4j.Logger;

/**
 *  An engine is an instance of a synthesizer which is active and able
 *  to synthesize sounds.
 */
public interface SynthesizerEngine {

  /**
   * Synthesize text into audio
   * @param text The text to synthesis
   * @param file the file used for the synthesized audio
   * @return A transcription and an audio stream that can be converted to a sound byte
   * @throws IOException If a problem occurs
   */
  Pair<Transcription, InputStream> synthesize(String text, File file) throws IOException;

  /**
   * Get the transcription of the text to synthesize
   * @param text the text to synthesize
   * @return a transcription
   */
  default Transcription transcribe(String text) {
    // Logs under the Synthesizer class name.
    Logger logger = CommonUtils.getLogger(Synthesizer.class);
    Transcription transcript = new Transcription();
    try {
      // A fixed relative name in the working directory. If the file already exists, createNewFile
      // returns false and an empty transcription is returned.
      File tempFile = new File("tempFile.wav");

      if (!tempFile.createNewFile()) {
        logger.warn("Could not create file for transcription");
        return transcript;
      }

      // The audio is discarded and only the transcription is kept. The file is deleted even if
      // synthesize throws, so the next transcription can create it again.
      try {
        transcript = synthesize(text, tempFile).getFirst();
      } finally {
        Files.delete(tempFile.toPath());
      }
    } catch (IOException e) {
      logger.error("IOException when creating temporaryfile for transcription: " + e.getMessage());
    }

    return transcript;
  }

  /**
   * The audio format provided by the engine
   * @return the audio format
   */
  AudioFormat getAudioFormat();

  /**
   * The voice of the synthesizer
   * @return the voice
   */
  SynthesizerVoice getVoice();
}
