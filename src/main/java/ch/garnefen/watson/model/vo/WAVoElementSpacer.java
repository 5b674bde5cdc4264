package ch.garnefen.watson.model.vo;

// Spacer element without content.
public class WAVoElementSpacer {

}
