// Stand-in for the platform's governance limit-event types.
package kd.bos.govern.eventdata.types;

public abstract class LimitEvent {

    /**
     * A component (such as the database engine) refused work because a limit was reached.
     */
    public static final class ComponentLimitEvent extends LimitEvent {

        private static final ComponentLimitEvent instance = new ComponentLimitEvent();

        private ComponentLimitEvent() {
        }

        public static ComponentLimitEvent getInstance() {
            return instance;
        }
    }
}
