package ag.shape.groupvox.media_service;

import ag.shape.groupvox.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.storage_service.IStorageService;

public class MediaServiceParams extends PTTBaseServiceParameters {

    public IMediaServiceEvents mediaCallback;
    public String mediaServerUpload;
    public String mediaServerDownload;
    public String gateIP;
    public String userId;
    public String authToken;
    public String instId;
    public IStorageService storage;

    /**
     * Constructor
     *
     * @param mediaEventsCallback presentation layer callback to handle events from {@link MediaService}
     * @param storage             data storage service used for managing data models which describing
     *                            voice messages
     */
    public MediaServiceParams(final IMediaServiceEvents mediaEventsCallback, final IStorageService storage) {
        super();
        if (storage == null) {
            throwMandatoryParamNull("storage");
        }
        mediaCallback = mediaEventsCallback;
        this.storage = storage;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" +
                "callback:" + (mediaCallback != null ? mediaCallback.getClass().getSimpleName() : "null") +
                '}';
    }
}
