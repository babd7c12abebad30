/*
 * Room entity for one row of adaptive_modes: a mode kind (nameId), the thresholds speed, angle and
 * acceleration, and the send settings time and distance, all plain ints with getters and setters.
 * getName maps the kind to a localized label.
 */
package com.app.rtt.settings.adaptive;

import android.content.Context;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.app.realtimetracker.R;

/** One adaptive mode: thresholds (speed km/h, angle, acceleration) and send settings (time s, distance m). */
@Entity(tableName = "adaptive_modes")
public class AdaptiveMode {
    /**
     * autoGenerate makes Room treat id 0 as unset and assign the next rowid on insert, which is
     * why AdaptiveModesActivity uses id 0 to mean a mode not yet stored.
     */
    @PrimaryKey(autoGenerate = true)
    private int id;
    @ColumnInfo(name = "name_id")
    private int nameId;
    private int angle;
    private int acceleration;
    private int speed;
    int time;
    private int distance;

    public AdaptiveMode() {
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public int getNameId() { return nameId; }
    public void setNameId(int nameId) { this.nameId = nameId; }

    public int getAngle() { return angle; }
    public void setAngle(int angle) { this.angle = angle; }

    public int getAcceleration() { return acceleration; }
    public void setAcceleration(int acceleration) { this.acceleration = acceleration; }

    public int getSpeed() { return speed; }
    public void setSpeed(int speed) { this.speed = speed; }

    public int getTime() { return time; }
    public void setTime(int time) { this.time = time; }

    public int getDistance() { return distance; }
    public void setDistance(int distance) { this.distance = distance; }

    /** Localized name for nameId 0=walk, 1=bike, 2=car, 3=air; "" for any other id. */
    public String getName(Context context) {
        // Example: nameId 2 returns R.string.adaptive_car in the context's locale; nameId 4 or -1
        // gives an empty string rather than failing.
        switch (nameId) {
            case 0:
                return context.getString(R.string.adaptive_walk);
            case 1:
                return context.getString(R.string.adaptive_bike);
            case 2:
                return context.getString(R.string.adaptive_car);
            case 3:
                return context.getString(R.string.adaptive_air);
            default:
                return "";
        }
    }
}
