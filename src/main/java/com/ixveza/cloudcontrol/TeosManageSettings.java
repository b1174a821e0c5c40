/*
 * Holds server connection settings, filled either by fromJSON from an org.json object or by
 * Jackson through @JsonProperty names that match the keys fromJSON reads.
 * SignageAppLaunchParameters reads the getters when it builds its launch string, and
 * getTeosBaseUrl joins protocol and host.
 */
package com.ixveza.cloudcontrol;

import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.json.JSONException;
import org.json.JSONObject;

public class TeosManageSettings
{
    @JsonProperty("base_url")
    private String teosHost;

    @JsonProperty("platform_version")
    private String platformVersion;

    @JsonProperty("teos_manage_version")
    private String teosManageVersion;

    @JsonProperty("customer_id")
    private String customerId;

    @JsonProperty("base_protocol")
    private String baseProtocol;

    /**
     * getString throws JSONException if any of the five keys is missing, so no partly filled
     * object is returned.
     */
    public static TeosManageSettings fromJSON(final JSONObject json) throws JSONException
    {
        final TeosManageSettings result = new TeosManageSettings();
        result.teosHost = json.getString("base_url");
        result.baseProtocol = json.getString("base_protocol");
        result.customerId = json.getString("customer_id");
        result.platformVersion = json.getString("platform_version");
        result.teosManageVersion = json.getString("teos_manage_version");
        Log.v("TeosManageSettings","TEOS Manage base URL: " + result.baseProtocol + "://" + result.teosHost);
        return result;
    }

    public String getTeosHost()
    {
        return teosHost;
    }

    String getPlatformVersion()
    {
        return platformVersion;
    }

    String getTeosManageVersion()
    {
        // Returned with its dots intact; SignageAppLaunchParameters strips them.
        return teosManageVersion;
    }

    String getCustomerId()
    {
        return customerId;
    }

    public String getBaseProtocol()
    {
        return baseProtocol;
    }

    public void setTeosHost(String teosHost) {this.teosHost = teosHost;}

    public void setPlatformVersion(String platformVersion) {this.platformVersion = platformVersion;}

    public void setTeosManageVersion(String teosManageVersion) {this.teosManageVersion = teosManageVersion;}

    public void setCustomerId(String customerId) {this.customerId = customerId;}

    public void setBaseProtocol(String baseProtocol) {this.baseProtocol = baseProtocol;}

    public String getTeosBaseUrl()
    {
        return baseProtocol + "://" + teosHost;
    }
}
