/*
 * Holds one recorded position sample as Gson-exposed strings, and getGeoPoint turns the stored
 * latitude and longitude into a GeoPoint.
 */
package driver.insoftdev.androidpassenger.model.booking;

import com.google.gson.annotations.Expose;

import driver.insoftdev.androidpassenger.model.GeoPoint;

import java.io.Serializable;

public class TrackingPoint implements Serializable
{
	
    /**
     * Single-letter codes stored in type; a new point starts with the intermediate code.
     */
    public static final String TypeStart	= "s";
    public static final String TypeEnd 		= "e";
    public static final String TypeWaiting 	= "s";
    public static final String TypeIntermediate 	= "i";
	@Expose 
	public String timestamp;
	@Expose 
	public String lat;
	@Expose 
	public String lng;
	@Expose 
	public String speed;
	@Expose 
	public String accuracy;
	@Expose 
	public String type;
	
	public TrackingPoint()
	{
		super();
		this.timestamp = "";
		this.lat = "0";
		this.lng = "0";
		this.speed = "0";
		this.accuracy = "0";
		this.type = TypeIntermediate;
	}
	
	/**
	 * Parses lat and lng as doubles; a null, empty or non-numeric value makes parsing throw, and
	 * the point falls back to 0,0 instead of failing.
	 */
	public GeoPoint getGeoPoint()
	{
		GeoPoint point;
		
		try
		{
			point = new GeoPoint(Double.parseDouble(lat), Double.parseDouble(lng));
		}
		catch (Exception e)
		{
			point = new GeoPoint(0, 0);
		}
		
		return point;
	}
}
