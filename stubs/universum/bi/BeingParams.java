/* Stand-in for the Universum engine's API: a being's mass, speed and its own parameter. */
package universum.bi;

public class BeingParams {
    public float M;
    public float S;
    public Object parameter;

    public BeingParams(float M, float S, Object parameter) {
        this.M = M;
        this.S = S;
        this.parameter = parameter;
    }

    @Override
    public BeingParams clone() {
        return new BeingParams(M, S, parameter);
    }
}
