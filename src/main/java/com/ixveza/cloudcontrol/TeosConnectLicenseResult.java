/*
 * Holds a license check's result and status as two public strings.
 */
package com.ixveza.cloudcontrol;

public class TeosConnectLicenseResult
{
    public String result;
    public String status;
}
