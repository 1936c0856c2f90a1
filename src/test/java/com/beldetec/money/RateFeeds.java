/*
 * JUnit rule that starts the rate-feed server from stubs/ratefeeds/rates.csv before the test it
 * wraps, publishes its address under RateFeedServer.SETTING, and afterwards removes the setting
 * and stops the server.
 */
package com.beldetec.money;

import java.io.File;
import org.junit.rules.ExternalResource;
import ratefeeds.RateFeedServer;

/**
 * Around a test: the rate-feed stand-in of stubs/ratefeeds runs, and the rate providers are
 * pointed at it.
 */
public class RateFeeds extends ExternalResource {

    /**
     * Kept from before to after so the server that was started is the one stopped.
     */
    private RateFeedServer feeds;

    @Override
    protected void before() throws Exception {
        feeds = RateFeedServer.start(new File("stubs/ratefeeds/rates.csv"), 0);
        System.setProperty(RateFeedServer.SETTING, feeds.address());
    }

    @Override
    protected void after() {
        // The setting goes first, so nothing reads an address after its server has stopped.
        System.clearProperty(RateFeedServer.SETTING);
        feeds.stop();
    }
}
