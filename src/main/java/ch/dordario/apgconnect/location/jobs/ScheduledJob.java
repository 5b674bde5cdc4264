package ch.dordario.apgconnect.location.jobs;

/**
 * A job the location provider posts on its handler after a delay, and cancels by removing it.
 */
public interface ScheduledJob extends Runnable {
}
