/*
 * Serializable data holder for a route result: duration and distance as Strings, start, end and
 * via points, legs, route checkpoints, the points of the drawn route, and a previous distance.
 */
package driver.insoftdev.androidpassenger.model;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerDistance implements Serializable {

    @Expose
    public String duration;

    @Expose
    public String distance;

    @Expose
    public SimpleCoord start;

    @Expose
    public SimpleCoord end;

    @Expose
    public ArrayList<SimpleCoord> via;

    /**
     * Legs are kept as plain Strings.
     */
    @Expose
    public ArrayList<String> legs;

    @Expose
    public ArrayList<RouteCheckpoint> pointsList;

    @Expose
    public ArrayList<SimpleCoord> routePoints;

    @Expose
    public String oldDistance;


}
