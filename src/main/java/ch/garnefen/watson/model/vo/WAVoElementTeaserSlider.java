/*
 * Teaser slider that adds nothing to WAVoElementStack; its distinct class is the only difference.
 */
package ch.garnefen.watson.model.vo;

public class WAVoElementTeaserSlider extends WAVoElementStack {
}
