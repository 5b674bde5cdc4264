package ch.dordario.apgconnect.location.jobs;

/**
 * A location job runs once the delay it was scheduled with is over. It tells its host when it starts
 * and when it is finished; the host schedules the next job then, so reporting repeats.
 */
public abstract class LocationJob implements ScheduledJob {
    private final LocationHost host;

    public LocationJob(LocationHost host) {
        this.host = host;
    }

    public LocationHost getHost() {
        return host;
    }

    /**
     * Starts the job's work, which may go on after this returns (a scan ends on its own timer).
     */
    public abstract void start();

    public abstract void onDelayFinished();

    @Override
    public void run() {
        host.onJobStarted(this);
        start();
        onDelayFinished();
        host.onJobFinished(this);
    }
}
