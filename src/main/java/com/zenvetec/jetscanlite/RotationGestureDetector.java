/*
 * Tracks a two-finger twist on a view and reports the angle turned since the second finger went
 * down. onTouchEvent records the first finger's id on ACTION_DOWN and the second's on
 * ACTION_POINTER_DOWN, where both start positions are captured. Each ACTION_MOVE compares the
 * current line between the fingers with that start line, stores the result in mAngle and calls
 * onRotation. Lifting a finger or cancelling calls onRotationStop when both ids were set, and the
 * listener reads getAngle or getMidPoint from inside these callbacks.
 */
package com.zenvetec.jetscanlite;

import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;

public class RotationGestureDetector {
    private static final int INVALID_POINTER_ID = -1;
    private float mAngle;
    /**
     * Pointer ids of the first and second finger, INVALID_POINTER_ID when not tracked; rotation is
     * measured only while both are valid.
     */
    private int mPtrID1, mPtrID2;
    /**
     * Start positions taken at ACTION_POINTER_DOWN: mSPoint holds the first finger and mFPoint the
     * second.
     */
    private PointF mFPoint = new PointF();
    private PointF mSPoint = new PointF();
    
    private OnRotationGestureListener mListener;
    private View mView;

    public RotationGestureDetector(View view, OnRotationGestureListener listener) {
        mListener = listener;
        mView = view;
        mPtrID1 = INVALID_POINTER_ID;
        mPtrID2 = INVALID_POINTER_ID;
    }

    /**
     * Both lines run from the first finger to the second, so the arguments give start heading
     * minus current heading in degrees, which is then wrapped to -180..180 and negated. Example:
     * start vector (100, 0) is at 0 degrees and current (0, 100) is at 90 degrees, so 0 - 90 = -90
     * is returned as 90. Going from 170 to -170 degrees gives 340, which wraps to -20 and is
     * returned as 20.
     */
    private float angleBetweenLines(PointF f1, PointF f2, PointF s1, PointF s2)
    {
        float angle1 = (float) Math.atan2( (f1.y - f2.y), (f1.x - f2.x) );
        float angle2 = (float) Math.atan2( (s1.y - s2.y), (s1.x - s2.x) );
        float angle = ((float)Math.toDegrees(angle1 - angle2)) % 360;
        if (angle < -180.f) angle += 360.0f;
        if (angle > 180.f) angle -= 360.0f;
        return -angle;
    }
    
    /**
     * @return The current angle.
     * */
    public float getAngle() {
        return mAngle;
    }

    /**
     * Uses the start positions, which ACTION_MOVE never updates, so this is the midpoint of where
     * the fingers were when the rotation began.
     */
    public void getMidPoint (PointF midPoint) {
        midPoint.set( (mSPoint.x + mFPoint.x)/2, (mSPoint.y + mFPoint.y)/2 );
    }
    
    void getRawPoint(MotionEvent event, int index, PointF point) {
        point.set(event.getX(index), event.getY(index));
    }
    
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mPtrID1 = event.getPointerId(event.getActionIndex());
                break;

            case MotionEvent.ACTION_UP:
                // Stop is reported only if a rotation was in progress.
                if (mListener != null && mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    mListener.onRotationStop(this);
                }
                mPtrID1 = INVALID_POINTER_ID;
                mAngle = 0;
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // Any further finger down replaces the second id and restarts the angle at zero
                // from fresh start positions.
                mPtrID2 = event.getPointerId(event.getActionIndex());
                mAngle = 0;
                if (mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    getRawPoint(event, mPtrID1, mSPoint);
                    getRawPoint(event, mPtrID2, mFPoint);
                }
                else {
                    // Without a tracked first finger both ids are cleared, so later moves report
                    // nothing.
                    mPtrID1 = INVALID_POINTER_ID;
                    mPtrID2 = INVALID_POINTER_ID;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    // New points are made on each move, while the start points in the fields stay
                    // fixed for the whole gesture.
                    PointF nssPoint = new PointF();
                    PointF nfsPoint = new PointF();

                    getRawPoint(event, mPtrID1, nfsPoint);
                    getRawPoint(event, mPtrID2, nssPoint);
                    mAngle = angleBetweenLines(mFPoint, mSPoint, nssPoint, nfsPoint); 
                    if (mListener != null) {
                        mListener.onRotation(this);
                    }
                }
                else
                    mAngle = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                if (mListener != null && mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    mListener.onRotationStop(this);
                }
                // The finger left down stays tracked as the first, so a new second finger starts a
                // fresh rotation.
                if (event.getPointerId(event.getActionIndex()) == mPtrID1)
                    mPtrID1 = mPtrID2;
                mPtrID2 = INVALID_POINTER_ID;
                break;

            case MotionEvent.ACTION_CANCEL:
                if (mListener != null && mPtrID1 != INVALID_POINTER_ID && mPtrID2 != INVALID_POINTER_ID) {
                    mListener.onRotationStop(this);
                }
                mPtrID1 = INVALID_POINTER_ID;
                mPtrID2 = INVALID_POINTER_ID;
                mAngle = 0;
                break;

            default:
                break;
        }
        return true;
    }

    /**
     * Callbacks receive the detector itself, so the listener can query getAngle and getMidPoint.
     */
    public interface OnRotationGestureListener {
        void onRotation(RotationGestureDetector rotationDetector);
        void onRotationStop(RotationGestureDetector rotationDetector);
    }

}
