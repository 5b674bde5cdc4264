/*
 * Story screen under a separate class name, with all behavior inherited.
 */
package ch.garnefen.watson.views.story;

public class WAViewControllerStoryPush extends WAViewControllerStory
{
}
