// Stand-in for the platform's counter metric: nothing reads metrics here, so it records nothing.
package kd.bos.metric;

public class Counter {

    Counter() {
    }

    public void inc() {
    }

    public void dec() {
    }
}
