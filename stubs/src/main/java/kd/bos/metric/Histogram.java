// Stand-in for the platform's histogram metric: keeps count, sum, min and max of the samples.
package kd.bos.metric;

public class Histogram {

    private long count;

    private long sum;

    private long min = Long.MAX_VALUE;

    private long max = Long.MIN_VALUE;

    Histogram() {
    }

    public synchronized void update(int value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }
}
