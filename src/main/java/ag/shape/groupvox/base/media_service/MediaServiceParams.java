package ag.shape.groupvox.base.media_service;

import ag.shape.groupvox.base.service_base.PTTBaseServiceParameters;
import ag.shape.groupvox.base.storage_service.IStorageService;

/**
 * Session settings for MediaService: the event callback, the storage service, user credentials,
 * media server addresses and optional gate and instance ids. HTTPHelper turns the address, user
 * and gate fields into request URLs and headers.
 */
public class MediaServiceParams extends PTTBaseServiceParameters {

    public MediaServiceParams(IMediaServiceEvents mediaEventsCallback, IStorageService storage){
        super();

        // Storage is mandatory and checked through throwMandatoryParamNull; the callback may be
        // null, and then no listener is registered.
        if (storage == null){
            throwMandatoryParamNull("storage");
        }

        mediaCallback = mediaEventsCallback;
        this.storage = storage;
    }

    public IMediaServiceEvents mediaCallback;

    public IStorageService storage;

    public String userId;
    public String authToken;

    public String mediaServerDownload;
    public String mediaServerUpload;

    //voice metadata optional fields
    public String gateIP;
    public String instId;


    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Only the class name and callback type are printed, so the token and other fields stay
        // out of log output.
        sb.append(this.getClass().getSimpleName())
                .append('{')
                .append("callback:")
                .append(mediaCallback != null ? mediaCallback.getClass().getSimpleName() : "null")
                .append('}');
        return sb.toString();
    }
}
