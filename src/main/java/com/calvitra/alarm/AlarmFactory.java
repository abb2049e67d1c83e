/*
 * Each createAlarm call returns a new Alarm with all fields at their defaults.
 */
package com.calvitra.alarm;

public class AlarmFactory {

    public static Alarm createAlarm() {
        return new Alarm();
    }
}
