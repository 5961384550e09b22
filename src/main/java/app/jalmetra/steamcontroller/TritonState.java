/*
 * Mutable snapshot of one controller reading: a button bitmask, two triggers, two sticks and two
 * pads with X and Y each, plus accelerometer and gyro axes. Every field is a plain int that starts
 * at zero, and the setters store values with no range check. Accel fields and gyroY can only be
 * set here, with no getter. Buttons are read through has, using masks such as ScSource bits.
 */
package app.jalmetra.steamcontroller;

public final class TritonState {
    private int accelX;
    private int accelY;
    private int accelZ;
    /**
     * Bitmask of pressed inputs; zero by default, so has returns false for every mask until it is
     * set.
     */
    private int buttons;
    private int gyroX;
    private int gyroY;
    private int gyroZ;
    private int leftPadX;
    private int leftPadY;
    private int leftStickX;
    private int leftStickY;
    private int rightPadX;
    private int rightPadY;
    private int rightStickX;
    private int rightStickY;
    private int triggerLeft;
    private int triggerRight;

    public final int getButtons() {
        return this.buttons;
    }

    public final void setButtons(int buttons) {
        this.buttons = buttons;
    }

    public final int getTriggerLeft() {
        return this.triggerLeft;
    }

    public final void setTriggerLeft(int triggerLeft) {
        this.triggerLeft = triggerLeft;
    }

    public final int getTriggerRight() {
        return this.triggerRight;
    }

    public final void setTriggerRight(int triggerRight) {
        this.triggerRight = triggerRight;
    }

    public final int getLeftStickX() {
        return this.leftStickX;
    }

    public final void setLeftStickX(int leftStickX) {
        this.leftStickX = leftStickX;
    }

    public final int getLeftStickY() {
        return this.leftStickY;
    }

    public final void setLeftStickY(int leftStickY) {
        this.leftStickY = leftStickY;
    }

    public final int getRightStickX() {
        return this.rightStickX;
    }

    public final void setRightStickX(int rightStickX) {
        this.rightStickX = rightStickX;
    }

    public final int getRightStickY() {
        return this.rightStickY;
    }

    public final void setRightStickY(int rightStickY) {
        this.rightStickY = rightStickY;
    }

    public final int getLeftPadX() {
        return this.leftPadX;
    }

    public final void setLeftPadX(int leftPadX) {
        this.leftPadX = leftPadX;
    }

    public final int getLeftPadY() {
        return this.leftPadY;
    }

    public final void setLeftPadY(int leftPadY) {
        this.leftPadY = leftPadY;
    }

    public final int getRightPadX() {
        return this.rightPadX;
    }

    public final void setRightPadX(int rightPadX) {
        this.rightPadX = rightPadX;
    }

    public final int getRightPadY() {
        return this.rightPadY;
    }

    public final void setRightPadY(int rightPadY) {
        this.rightPadY = rightPadY;
    }

    public final void setAccelX(int accelX) {
        this.accelX = accelX;
    }

    public final void setAccelY(int accelY) {
        this.accelY = accelY;
    }

    public final void setAccelZ(int accelZ) {
        this.accelZ = accelZ;
    }

    public final int getGyroX() {
        return this.gyroX;
    }

    public final void setGyroX(int gyroX) {
        this.gyroX = gyroX;
    }

    public final void setGyroY(int gyroY) {
        this.gyroY = gyroY;
    }

    public final int getGyroZ() {
        return this.gyroZ;
    }

    public final void setGyroZ(int gyroZ) {
        this.gyroZ = gyroZ;
    }

    /**
     * True when any bit of the mask is set, so a mask of A plus B (3) passes if either one is
     * pressed; a zero mask always gives false.
     */
    public final boolean has(int bit) {
        return (this.buttons & bit) != 0;
    }
}
