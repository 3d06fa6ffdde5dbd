// Stand-in for AudioCore, the robot's audio service, which can't be had here: a ZeroMQ program
// that answers the runtime's microphone requests and publishes the sound of the chosen device.
// Its devices are the Java Sound capture devices (with the sound-card stand-in stubs/alsa, one
// "default" device).
//   requests, SUB on 5576: ping, get_devices, get_num_channels, get_current_device,
//     set_device|NAME, refresh
//   replies, PUB on 5575, "header|value|...": pong, get_devices|D1|D2..., get_num_channels|N,
//     get_current_device|NAME, set_device|NAME|N, refresh|NAME|N|D1|D2... (when asked, and on
//     its own when the devices change)
//   sound, PUB on 5578: frames of 10 ms, 16 kHz 16-bit signed little-endian, N channels
// Usage: java -cp JZMQ_JAR stubs/audiocore/AudioCore.java   (jzmq's native part: libzmq-jni)

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

import org.zeromq.ZMQ;

public class AudioCore {

    /** The chosen device; the capture thread follows it. */
    private static volatile String current = "";

    public static void main(String[] args) {
        ZMQ.Context context = ZMQ.context(1);
        ZMQ.Socket replies = context.socket(ZMQ.PUB);
        replies.bind("tcp://127.0.0.1:5575");
        ZMQ.Socket sound = context.socket(ZMQ.PUB);
        sound.bind("tcp://127.0.0.1:5578");
        ZMQ.Socket requests = context.socket(ZMQ.SUB);
        requests.subscribe(new byte[0]);
        // Between requests the devices are looked at every 2 s.
        requests.setReceiveTimeOut(2000);
        requests.bind("tcp://127.0.0.1:5576");

        List<String> devices = devices();
        current = devices.isEmpty() ? "" : devices.get(0);
        new Thread(() -> capture(sound), "capture").start();
        System.out.println("AudioCore: devices " + devices + ", current " + current);

        while (true) {
            String request = requests.recvStr(StandardCharsets.UTF_8);
            List<String> now = devices();
            if (!now.equals(devices)) {
                // A device came or went: the current one is kept while it is there.
                devices = now;
                if (!devices.contains(current)) current = devices.isEmpty() ? "" : devices.get(0);
                replies.send(refresh(devices));
            }
            if (request == null) continue;
            String[] fields = request.split("\\|", 2);
            switch (fields[0]) {
                case "ping" -> replies.send("pong");
                case "get_devices" -> replies.send(String.join("|", "get_devices", String.join("|", devices)));
                case "get_num_channels" -> replies.send("get_num_channels|" + channels(current));
                case "get_current_device" -> replies.send("get_current_device|" + current);
                case "set_device" -> {
                    // The runtime shows a name cut at its first ':', so that form is taken too.
                    String name = fields.length > 1 ? fields[1] : "";
                    for (String device : devices) {
                        if (device.equals(name) || device.startsWith(name + ":")) current = device;
                    }
                    replies.send("set_device|" + current + "|" + channels(current));
                }
                case "refresh" -> replies.send(refresh(devices));
                default -> System.out.println("AudioCore: unknown request " + request);
            }
        }
    }

    private static String refresh(List<String> devices) {
        return String.join("|", "refresh", current, String.valueOf(channels(current)), String.join("|", devices));
    }

    /** The names of the mixers that capture. */
    private static List<String> devices() {
        List<String> names = new ArrayList<>();
        for (Mixer.Info info : AudioSystem.getMixerInfo()) {
            if (AudioSystem.getMixer(info).isLineSupported(new Line.Info(TargetDataLine.class))) names.add(info.getName());
        }
        return names;
    }

    private static Mixer mixer(String device) {
        return Arrays.stream(AudioSystem.getMixerInfo()).filter(i -> i.getName().equals(device))
                .findFirst().map(AudioSystem::getMixer).orElse(null);
    }

    /** The fewest channels the device captures with (a device that doesn't say: 1). */
    private static int channels(String device) {
        Mixer mixer = mixer(device);
        if (mixer == null) return 1;
        return Arrays.stream(mixer.getTargetLineInfo()).filter(i -> i instanceof DataLine.Info)
                .flatMap(i -> Arrays.stream(((DataLine.Info) i).getFormats()))
                .mapToInt(AudioFormat::getChannels).filter(c -> c > 0).min().orElse(1);
    }

    /** Publishes the current device's sound; a new choice closes the line and opens the new one. */
    private static void capture(ZMQ.Socket sound) {
        while (true) {
            String device = current;
            Mixer mixer = mixer(device);
            if (mixer == null) {
                sleep();
                continue;
            }
            AudioFormat format = new AudioFormat(16000, 16, channels(device), true, false);
            try (TargetDataLine line = (TargetDataLine) mixer.getLine(new DataLine.Info(TargetDataLine.class, format))) {
                line.open(format);
                line.start();
                byte[] frame = new byte[160 * format.getFrameSize()];
                while (device.equals(current)) {
                    int read = line.read(frame, 0, frame.length);
                    if (read > 0) sound.send(frame, 0, read, 0);
                }
            } catch (Exception e) {
                System.out.println("AudioCore: can't capture from " + device + ": " + e);
                sleep();
            }
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
