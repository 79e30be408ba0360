/*
 * Reports how much time the current governed request has left, as given by the timeout handler.
 */
package kd.bos.db.govern;

import kd.bos.govern.timeout.TimeoutHandleFactory;

public class DBTimeoutHandler {
    public static int handleGovRequestTimeout(){
        return TimeoutHandleFactory.get().getRemainderTime();
    }
}
