/*
 * Turns tracked events into newline-separated JSON text for upload. The single-event serialize
 * removes escaped and raw tab, carriage-return and newline sequences, so each event fits on one
 * line. The batch overload stamps a running sequence number into each event and appends its line.
 * It also adds the event id to the caller's list and returns the text with the next unused
 * sequence number.
 */
package unified.vpn.sdk;

import com.google.gson.Gson;

import androidx.annotation.NonNull;

import java.util.List;

class EventsSerializer {

    private static final int MAX_UPLOAD_LENGTH = 3 * 1024 * 1024;// 3 MB
    private static final int MAX_UPLOAD_COUNT = 100;

    @NonNull
    private final Gson gson;

    public EventsSerializer(@NonNull Gson gson) {
        this.gson = gson;
    }

    @NonNull
    public String serialize(@NonNull JsonEvent event) {
        return gson
                .toJson(event)
                .replace("\\\\t", "")
                .replace("\\\\r", "")
                .replace("\\\\n", "")
                .replace("\\t", "")
                .replace("\\r", "")
                .replace("\\n", "")
                .replaceAll("[\r\n\t]", "");
    }

    @NonNull
    public SerializeResult serialize(int seqNo, @NonNull List<JsonEvent> events, @NonNull List<String> ids) {
        final StringBuilder batch = new StringBuilder(MAX_UPLOAD_LENGTH);
        int uploadCount = 0;
        for (JsonEvent event : events) {
            // Both limits are tested before each append, so the count test lets 101 events through
            // and the length test lets the last event carry the text past 3 MB.
            if (uploadCount > MAX_UPLOAD_COUNT) {
                break;
            }
            if (batch.length() > MAX_UPLOAD_LENGTH) {
                break;
            }

            // The stamp writes into the event's own properties, so the caller's event object keeps
            // this seq_no afterwards.
            event.getProperties().put("seq_no", seqNo);
            batch.append(
                    serialize(event)
            ).append("\n");
            uploadCount++;
            seqNo++;

            ids.add(event.getId());
        }
        // The returned seq is the next number to use, for example starting at 10 with three events
        // gives 13.
        return new SerializeResult(
                batch.toString(),
                seqNo
        );
    }

    public static final class SerializeResult {
        @NonNull
        private final String data;
        private final int seq;

        public SerializeResult(@NonNull String data, int seq) {
            this.data = data;
            this.seq = seq;
        }

        @NonNull
        public String getData() {
            return data;
        }

        public int getSeq() {
            return seq;
        }

        @NonNull
        @Override
        public String toString() {
            return "SerializeResult{" +
                    "data='" + data + '\'' +
                    ", seq=" + seq +
                    '}';
        }
    }
}
