/*
 * Receives the result code of a finished check, one of SimulatorChecker's RESULT_ constants.
 */
package simulator.check;

public interface FinishListener {
    void onFinish(int code);
}
