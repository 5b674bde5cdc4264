package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for the Google Analytics crash reporter (com.google.android.gms.analytics
 * .ExceptionReporter): sends a fatal exception hit to its tracker, then passes the exception to
 * the handler it wraps.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker _tracker;
    private final Thread.UncaughtExceptionHandler _originalHandler;

    public ExceptionReporter(Tracker tracker, Thread.UncaughtExceptionHandler originalHandler, Context context) {
        _tracker = tracker;
        _originalHandler = originalHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        _tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(thread.getName() + ": " + throwable)
                .setFatal(true)
                .build());
        if (_originalHandler != null) {
            _originalHandler.uncaughtException(thread, throwable);
        }
    }
}
