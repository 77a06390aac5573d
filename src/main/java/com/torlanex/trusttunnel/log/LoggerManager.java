package com.torlanex.trusttunnel.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Hands out the slf4j loggers of the trust-tunnel code, one per name. */
public final class LoggerManager {

    /**
     * The name goes to slf4j unchanged.
     */
    public static Logger getLogger(String name) {
        return LoggerFactory.getLogger(name);
    }
}
