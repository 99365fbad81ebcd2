package standin.analytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stands in for the analytics services the app reports to (NStat click statistics and TUNE
 * event measurement): no event leaves the machine; each one is kept here in the order it came,
 * as its service name and fields, for a run or a test to read.
 */
public final class AnalyticsRecorder {

    /** One recorded event. */
    public static final class Event {
        public final String service;
        public final List<String> fields;

        Event(String service, List<String> fields) {
            this.service = service;
            this.fields = fields;
        }

        @Override
        public String toString() {
            return service + fields;
        }
    }

    private static final List<Event> EVENTS = new ArrayList<Event>();

    private AnalyticsRecorder() {
    }

    public static synchronized void record(String service, String... fields) {
        EVENTS.add(new Event(service, Collections.unmodifiableList(new ArrayList<String>(Arrays.asList(fields)))));
    }

    /** The events recorded so far, oldest first. */
    public static synchronized List<Event> getEvents() {
        return new ArrayList<Event>(EVENTS);
    }

    public static synchronized void clear() {
        EVENTS.clear();
    }
}
