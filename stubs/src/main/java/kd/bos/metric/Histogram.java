// Stand-in for the platform's histogram metric: nothing reads metrics here, so it records nothing.
package kd.bos.metric;

public class Histogram {

    Histogram() {
    }

    public void update(long value) {
    }
}
