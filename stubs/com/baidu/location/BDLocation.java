package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK's fix (not the real SDK): a position, its accuracy radius in metres and the
 * kind of fix; com.baidulocsdk.BaiduLocator fills it from Android's location service.
 */
public class BDLocation {
    /** Kinds of fix: from satellites, from the network, none to be had. */
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeCriteriaException = 62;

    private double latitude;
    private double longitude;
    private float radius;
    private int locType = TypeCriteriaException;

    public double getLatitude() { return latitude; }
    public void setLatitude(double latitude) { this.latitude = latitude; }
    public double getLongitude() { return longitude; }
    public void setLongitude(double longitude) { this.longitude = longitude; }
    public float getRadius() { return radius; }
    public void setRadius(float radius) { this.radius = radius; }
    public int getLocType() { return locType; }
    public void setLocType(int locType) { this.locType = locType; }
}
