/*
 * Exposes the app's C2D_MESSAGE permission name as a string constant.
 */
package ag.shape.groupvox;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "ag.shape.groupvox.permission.C2D_MESSAGE";
    }
}
