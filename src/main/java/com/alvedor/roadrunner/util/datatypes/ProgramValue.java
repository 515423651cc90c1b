/*
 * Holds one point of a training program as a mutable integer time stamp and float set point; the
 * time stamp is stored as an int but `getTimeStamp` returns it as a float.
 */
package com.alvedor.roadrunner.util.datatypes;

public class ProgramValue {
    private int timeStamp;
    private float setPoint;


    public ProgramValue(int timeStamp, float setPoint) {
        this.timeStamp = timeStamp;
        this.setPoint = setPoint;
    }

    public float getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(int timeStamp) {
        this.timeStamp = timeStamp;
    }

    public float getSetPoint() {
        return setPoint;
    }

    public void setSetPoint(float setPoint) {
        this.setPoint = setPoint;
    }
}
