package brilato.modules.tts
