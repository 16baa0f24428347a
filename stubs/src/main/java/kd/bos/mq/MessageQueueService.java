/*
 * Stand-in for the host platform's message queue: publish(queue, message) keeps every published
 * message in order, with its queue, for the runner to print. Nothing consumes them here.
 */
package kd.bos.mq;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MessageQueueService {

    private final List<Map<String, Object>> messages = new ArrayList<>();

    public synchronized void publish(String queue, Object message) {
        Map<String, Object> published = new LinkedHashMap<>();
        published.put("queue", queue);
        published.put("message", message);
        messages.add(published);
    }

    /** The published messages, oldest first. */
    public synchronized List<Map<String, Object>> getMessages() {
        return new ArrayList<>(messages);
    }

    public synchronized void clear() {
        messages.clear();
    }
}
