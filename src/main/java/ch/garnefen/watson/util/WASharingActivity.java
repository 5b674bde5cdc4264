package ch.garnefen.watson.util;

/**
 * Base of the screens that can share their content. WASharing takes such a screen as the context
 * of a share, and WAJavaScriptBridge runs "watson://app_sharing" links only when the web view sits
 * in one.
 */
public class WASharingActivity extends DDViewController {
}
