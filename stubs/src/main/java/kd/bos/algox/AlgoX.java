// Stand-in for the platform's kd.bos.algox.AlgoX (in-memory engine for running this module outside the platform).
package kd.bos.algox;

/** Entry of the pipeline engine. */
public class AlgoX {
    private AlgoX() {
    }

    public static JobSession createSession(String name) {
        return new JobSession(name);
    }
}
