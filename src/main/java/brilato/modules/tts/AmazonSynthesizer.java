package brilato.modules.tts;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.polly.AmazonPolly;
import com.amazonaws.services.polly.AmazonPollyClientBuilder;
import com.amazonaws.services.polly.model.DescribeVoicesRequest;
import com.amazonaws.services.polly.model.DescribeVoicesResult;
import com.amazonaws.services.polly.model.Voice;

import brilato.event.InitializationException;
import brilato.util.BadLanguageException;
import brilato.util.CommonUtils;
import brilato.util.Gender;
import brilato.util.Language;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

/**
 * Amazon synthesizer wrapper. Provides access to a HTTP client for managing Amazon Polly voice data.
 *
 */
public class AmazonSynthesizer implements Synthesizer {

    /** The client used to connect to the Amazon server */
    private AmazonPolly client;

    /** The Amazon voice database */
    private ArrayList<AmazonVoice> voices = new ArrayList<AmazonVoice>();

    /** The logger */
    private Logger logger = CommonUtils.getLogger(AmazonSynthesizer.class);

    /** Polly access key */
    private String pollyKey;

    /** Polly secret key */
    private String pollySecret;

    /** The identifier of the access key for Amazon Polly */
    public static final String POLLY_KEY = "polly_key";

    /** The identifier of the secret for Amazon Polly */
    public static final String POLLY_SECRET = "polly_secret";

    /** The timeout used for the Polly client connections, in milliseconds */
    public static final int CONNECTION_TIMEOUT = 5000;


    /**
     * Null credentials are rejected as a voice-load failure. Any other construction error is
     * wrapped in InitializationException, so callers can tell the two apart.
     */
    public AmazonSynthesizer(String accessKey, String secretKey) throws InitializationException, FailedToLoadVoicesException {
        logger.debug("Initializing Amazon Synthesizer...");

        try {
            if (accessKey == null || secretKey == null){
                logger.warn("Could not find correct amazon polly credentials \n {} and {} need to be defined.", POLLY_KEY, POLLY_SECRET);
                throw new FailedToLoadVoicesException();
            }

            // The keys are kept so that restartClient can rebuild the client with the same
            // credentials.
            pollyKey = accessKey;
            pollySecret = secretKey;

            // initialize the client
            initializeAmazonClient(accessKey, secretKey, false);
        } catch (FailedToLoadVoicesException e){
            throw new FailedToLoadVoicesException();
        } catch (Exception e){
            throw new InitializationException(e);
        }
    }

    /**
     * Load the available voices from AWS Polly.
     * @throws FailedToLoadVoicesException if there are any issues loading the voices
     */
    private void loadVoicesFromCloud() throws FailedToLoadVoicesException {

        DescribeVoicesRequest voicesRequest = new DescribeVoicesRequest();
        DescribeVoicesResult voicesResult = client.describeVoices(voicesRequest);

        for (Voice pollyVoice : voicesResult.getVoices()) {
            // This fallback stays in place when the Polly language code is rejected by Language.
            Language language = Language.ENGLISH_GB;
            try {
                // Polly's "cmn-CN" code is mapped to "zh-CN" before the Language is built.
                if (pollyVoice.getLanguageCode().equals("cmn-CN")) {
                    language = new Language("zh-CN");
                } else {
                    language = new  Language(pollyVoice.getLanguageCode());
                }
            } catch (BadLanguageException e) {
                logger.warn("Adding " + pollyVoice.getId() + " as english-us due to: " + e);
            }

            // One AmazonVoice is added per supported engine, so a Polly id can appear several
            // times. An id V yields "V" for standard, "V-Neural" for neural and "V-" plus the
            // engine name for any other engine.
            for (String engine : pollyVoice.getSupportedEngines()) {
                StringBuilder voiceName = new StringBuilder();
                voiceName.append(pollyVoice.getId());
                if (engine.equalsIgnoreCase("neural")){
                    voiceName.append("-").append("Neural");

                } else if (!engine.equalsIgnoreCase("standard")) {
                    voiceName.append("-").append(engine);
                }

                AmazonVoice furhatVoice = new AmazonVoice(engine,
                        pollyVoice.getId(),
                        this,
                        voiceName.toString(),
                        Gender.fromString(pollyVoice.getGender()),
                        language,
                        true);

                voices.add(furhatVoice);
            }
        }
        // An empty voice list counts as failure, so a successful load always leaves at least one
        // voice.
        if (voices.isEmpty()) throw new FailedToLoadVoicesException();
    }

    /**
     * A copy is returned, so callers cannot change the internal voice list.
     */
    public ArrayList<SynthesizerVoice> getVoices() {
        return new ArrayList<>(voices);
    }

    /**
     * Restart the Amazon client
     * @throws FailedToLoadVoicesException if there are any issues loading the voices
     */
    public void restartClient() throws FailedToLoadVoicesException {
        // Voices are cleared before reloading so that a restart does not duplicate entries.
        initializeAmazonClient(pollyKey, pollySecret, true);
    }

    /**
     * The engine keeps the client that is current now. Engines created before restartClient still
     * hold the previous client.
     */
    public SynthesizerEngine getEngine(SynthesizerVoice voice) throws InitializationException {
        if (voice instanceof AmazonVoice) {
            return new PollyEngine((AmazonVoice) voice, client);
        } else {
            throw new InitializationException("Invalid Amazon voice given to Amazon synthesizer");
        }
    }

    public String getName() {
        return "Amazon Polly";
    }

    /**
     * Create the connection to amazon.
     * @param pollyKey the api key
     * @param pollySecret the api secret
     * @param clearVoices If we should clear the voice list before adding new voices
     * @throws FailedToLoadVoicesException if the initialization fails.
     */
    private void initializeAmazonClient(String pollyKey, String pollySecret, Boolean clearVoices) throws FailedToLoadVoicesException {

        // create credentias object
        AWSStaticCredentialsProvider credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(pollyKey, pollySecret));

        // create config
        ClientConfiguration customConfig = new ClientConfiguration().withSocketTimeout(CONNECTION_TIMEOUT).withClientExecutionTimeout(CONNECTION_TIMEOUT).withRequestTimeout(CONNECTION_TIMEOUT);

        client = AmazonPollyClientBuilder.standard().withRegion(Regions.DEFAULT_REGION).withClientConfiguration(customConfig).withCredentials(credentialsProvider).build();
        // The list is cleared after the new client is built but before loading, so a failed reload
        // leaves no voices.
        if (clearVoices) voices.clear();
        loadVoicesFromCloud();
    }
}
