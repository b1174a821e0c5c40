package com.ixveza.cloudcontrol;

public enum Button {
    HOME, BACK, UP, DOWN, RIGHT, LEFT, CONFIRM, // Navigation buttons
    CHANNEL_UP, CHANNEL_DOWN, MUTE, // Channel buttons
    YELLOW, BLUE, RED, GREEN, // Color buttons
    VOLUME_UP, VOLUME_DOWN; // Volume buttons

    /**
     * Parses lowercase wire names. Both "mute" and "channel_mute" give MUTE. An unknown name
     * throws IllegalStateException, and a null name throws NullPointerException from the switch.
     */
    public static Button fromString(String name) {
        switch (name) {
            case "volume_down":
                return VOLUME_DOWN;
            case "volume_up":
                return VOLUME_UP;
            case "blue":
                return BLUE;
            case "channel_up":
                return CHANNEL_UP;
            case "channel_down":
                return CHANNEL_DOWN;
            case "yellow":
                return YELLOW;
            case "red":
                return RED;
            case "green":
                return GREEN;
            case "mute":
            case "channel_mute": /* weird name for mute button. */
                return MUTE;

            case "confirm":
                return CONFIRM;
            case "right":
                return RIGHT;
            case "up":
                return UP;
            case "down":
                return DOWN;
            case "left":
                return LEFT;
            case "back":
                return BACK;
            case "home":
                return HOME;
        }

        throw new IllegalStateException("Unexpected value: " + name);
    }

}
