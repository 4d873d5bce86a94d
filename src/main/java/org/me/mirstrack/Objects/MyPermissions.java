package org.me.mirstrack.Objects;

//request codes for the permissions this app uses
public class MyPermissions
{
    /**
     * Each code must differ from the others so that a permission result can be matched to its
     * request.
     */
    public final static int  MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 1;
    public final static int  MY_PERMISSIONS_REQUEST_CAMERA_AND_WRITE_EXTERNAL_STORAGE = 2;
    public final static int  MY_PERMISSIONS_CALL_PHONE = 3;
    public final static  int  MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 4;
}
