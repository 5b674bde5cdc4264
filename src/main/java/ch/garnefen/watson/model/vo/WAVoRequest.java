package ch.garnefen.watson.model.vo;

/**
 * Request holder with a flag, false at first, that records whether the request was retried.
 */
public class WAVoRequest {
    public Boolean reTriedRequest = false;
}
