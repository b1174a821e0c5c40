/*
 * Carries one display's place in a video wall, bound from JSON by Jackson through the
 * @JsonProperty names. SignageAppLaunchParameters reads the fields directly and marks the display
 * as primary when primaryDeviceId equals the device id.
 */
package com.ixveza.cloudcontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

class VideoWall
{
    @JsonProperty("id")
    int id;
    @JsonProperty("width")
    int width;

    @JsonProperty("height")
    int height;

    @JsonProperty("index_x")
    int indexX;

    @JsonProperty("index_y")
    int indexY;

    @JsonProperty("primary_device_id")
    int primaryDeviceId;

    @JsonProperty("number_of_displays")
    int numberOfDisplays;

    @JsonProperty("spread_content")
    boolean spreadContent;

    @JsonProperty("rotation_angle")
    double rotationAngle;

    @JsonProperty("top_bezel_fraction")
    double topBezelFraction;

    @JsonProperty("right_bezel_fraction")
    double rightBezelFraction;

    @JsonProperty("bottom_bezel_fraction")
    double bottomBezelFraction;

    @JsonProperty("left_bezel_fraction")
    double leftBezelFraction;
}
