// Stand-in for the platform's governance event reporter: writes the event to the log.
package kd.bos.govern.eventdata.reporter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import kd.bos.govern.eventdata.types.LimitEvent;

public final class EventDataReporter {

    private static final Logger log = LoggerFactory.getLogger(EventDataReporter.class);

    private EventDataReporter() {
    }

    public static void report(LimitEvent event, String message) {
        log.warn("[{}] {}", event.getClass().getSimpleName(), message);
    }
}
