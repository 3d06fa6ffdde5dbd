/*
 * Describes a voice served by the Amazon Polly engine, adding the Polly engine name and voice id
 * used in synthesis requests.
 */
package brilato.modules.tts

import brilato.util.Gender
import brilato.util.Language

class AmazonVoice(val amazonEngine: String,
                  val voiceId: String,
                  synthesizer: Synthesizer,
                  name: String,
                  gender: Gender,
                  language: Language,
                  supportsTranscription: Boolean
                  ) : SynthesizerVoice(synthesizer, name, gender, language, supportsTranscription)
