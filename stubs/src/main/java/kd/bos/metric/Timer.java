// Stand-in for the platform's timer metric: nothing reads metrics here, so it records nothing.
package kd.bos.metric;

public class Timer {

    Timer() {
    }

    public Context time() {
        return new Context();
    }

    public static final class Context implements AutoCloseable {

        private Context() {
        }

        @Override
        public void close() {
        }
    }
}
