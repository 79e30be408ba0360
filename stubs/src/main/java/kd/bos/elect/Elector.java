// Stand-in for the platform's leader elector: this node is the only one, so start() makes it master.
package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;

public class Elector {

    private final List<ElectorListener> listeners = new ArrayList<>();

    private boolean master;

    Elector() {
    }

    /**
     * A listener registered after start() is told at once that this node is master.
     */
    public synchronized void registerListener(ElectorListener listener) {
        listeners.add(listener);
        if (master) {
            listener.notifyMaster();
        }
    }

    public synchronized void start() {
        if (!master) {
            master = true;
            for (ElectorListener listener : listeners) {
                listener.notifyMaster();
            }
        }
    }
}
