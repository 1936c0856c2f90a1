/*
 * Provides a JUnit rule that prepares each test in this package and watches it for crashes. Before
 * the test, it closes the database left open by an earlier test, so that the next `getDatabase`
 * opens this test's file. It then replaces the default uncaught-exception handler with one that
 * only records failures, and puts the app's handler back in a `finally` block. After the test body
 * ends, the first recorded failure is rethrown as the test's error.
 */
package com.beldetec.money.migration;

import java.util.ArrayList;
import java.util.List;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;

/**
 * Around each test: the app's classes keep their statics from one test to the next in the same
 * JVM, so the database a previous test opened is released first (the next getDatabase opens this
 * test's file). Pages of this area run their work on threads; an exception there reaches the app's
 * CrashHandler, which ends the process: while the test runs, it is kept here and fails the test.
 */
public class AppRule implements TestRule {

    /**
     * The rule is created with each test instance, so this list starts empty for every test.
     */
    private final List<Throwable> crashes = new ArrayList<>();

    /** The handler the app installed when it started. */
    Thread.UncaughtExceptionHandler installed;

    @Override
    public Statement apply(final Statement base, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                com.beldetec.money.HandyApplication.closeDatabase();
                Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
                installed = app;
                Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
                try {
                    base.evaluate();
                } finally {
                    // The handler is put back even when the test body throws, so later tests see
                    // the app's handler again.
                    Thread.setDefaultUncaughtExceptionHandler(app);
                }
                if (!crashes.isEmpty()) {
                    // A worker-thread failure is reported only after the test body, and it is
                    // raised even if every assertion passed.
                    throw new AssertionError("a worker thread crashed", crashes.get(0));
                }
            }
        };
    }
}
