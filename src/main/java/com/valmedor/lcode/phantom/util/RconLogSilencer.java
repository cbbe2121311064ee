/*
 * A Log4j filter that hides the per-connection RCON thread start and stop lines. install attaches
 * one instance to the root logger. Each filter overload then reduces its input to a single
 * formatted string and sends it to check. check answers DENY only for a full regex match and
 * NEUTRAL otherwise, so other filters and levels still decide for every other line.
 */
package com.valmedor.lcode.phantom.util;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;
import org.apache.logging.log4j.message.ParameterizedMessage;

/**
 * Hides the "Thread RCON Client ... started" and "Thread RCON Client ... shutting down" lines the
 * server logs for every RCON connection. Every other line passes through untouched.
 */
public final class RconLogSilencer extends AbstractFilter {

    /**
     * The anchors and matches() require the whole line to fit. "Thread RCON Client worker started"
     * matches, but the same text followed by anything else does not.
     */
    private static final Pattern RCON_SPAM = Pattern.compile("^Thread RCON Client .* (started|shutting down)$");
    private static final AtomicBoolean INSTALLED = new AtomicBoolean();

    private RconLogSilencer() {
    }

    /**
     * Adds the filter to the root logger. Only the first call has an effect.
     */
    public static void install() {
        // compareAndSet lets exactly one caller win even if install runs concurrently, so the root
        // logger never gets two copies of the filter.
        if (!INSTALLED.compareAndSet(false, true)) return;
        RconLogSilencer filter = new RconLogSilencer();
        // The filter is moved to its started lifecycle state before being attached.
        filter.start();
        ((Logger) LogManager.getRootLogger()).addFilter(filter);
    }

    private static Result check(String msg) {
        // NEUTRAL rather than ACCEPT means a non-matching line is left to the logger's other
        // filters and level checks.
        return msg != null && RCON_SPAM.matcher(msg).matches() ? Result.DENY : Result.NEUTRAL;
    }

    @Override
    public Result filter(LogEvent event) {
        Message msg = event.getMessage();
        return msg == null ? Result.NEUTRAL : check(msg.getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return msg == null ? Result.NEUTRAL : check(msg.getFormattedMessage());
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        return msg == null ? Result.NEUTRAL : check(msg.toString());
    }

    /**
     * AbstractFilter routes its fixed-arity String overloads here. The server logs these lines
     * with a "{}" placeholder for the thread name, so the parameters are filled in before matching.
     */
    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        // Formatting first is what makes the match work. "Thread RCON Client {} started" with the
        // parameter "worker" becomes "Thread RCON Client worker started", which the pattern
        // matches, while the raw template alone would still match only because ".*" accepts "{}".
        return check(msg == null ? null : ParameterizedMessage.format(msg, params));
    }
}
