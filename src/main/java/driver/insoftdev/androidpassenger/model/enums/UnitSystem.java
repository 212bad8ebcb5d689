/*
 * Defines integer codes for the metric (1) and imperial (2) measurement systems.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class UnitSystem
{	
	public static final int UnitSystemMetric = 1;
	public static final int UnitSystemImperial = 2;
    public UnitSystem()
    {
    }
}
