package com.zenvetec.jetscanlite;

/**
 * Callbacks from RotationGestureDetector; call getAngle() inside onRotation for the current angle.
 */
public interface RotationGestureDetector$OnRotationGestureListener {
    void onRotation(RotationGestureDetector rotationDetector);
    void onRotationStop(RotationGestureDetector rotationDetector);
}
