package com.ixveza.cloudcontrol;

public enum AVInput {
    HDMI_1,
    HDMI_2,
    HDMI_3,
    HDMI_4,
    AV_1,
    AV_2,
    PC_DVI,
    PC_DSUB,
    DVI_OPS,
    OPS,
    MAGIC_IWBS,
    NO_INPUT,
    MAGIC_INPUT,
    VIDEO,
    SVIDEO,
    DISPLAY_PORT_1,
    DISPLAY_PORT_2,
    CARD_OPS,
    USB_1,
    USB_2,
    CARD_DVI_D,
    DVI_D,
    BROWSER,
    DMS,
    INTERNAL_STORAGE,
    MEDIA_PLAYER,
    PDF_PLAYER,
    SMARTCMS,
    SUPERSIGN_WEBOS_PLAYER,
    MULTISCREEN,
    CUSTOM;

    /**
     * Matches against toString, so constants whose toString returns null (OPS, DVI_OPS,
     * MAGIC_IWBS, NO_INPUT, MAGIC_INPUT, SUPERSIGN_WEBOS_PLAYER, MULTISCREEN) can never be parsed.
     * An unknown name throws IllegalStateException, and a null name throws NullPointerException.
     */
    public static AVInput fromString(String inputName) {
        for (AVInput input : AVInput.values()) {
            if (inputName.equals(input.toString())) return input;
        }
        throw new IllegalStateException();
    }

    @Override
    public String toString() {
        // These lowercase names are also what fromString accepts, so renaming one changes parsing
        // too.
        switch (this) {
            case HDMI_1: return "hdmi_1";
            case HDMI_2: return "hdmi_2";
            case HDMI_3: return "hdmi_3";
            case HDMI_4: return "hdmi_4";
            case AV_1: return "av_1";
            case AV_2: return "av_2";
            case PC_DVI: return "pc_dvi";
            case PC_DSUB: return "pc_dsub";
            case VIDEO: return "video";
            case SVIDEO: return "svideo";
            case DISPLAY_PORT_1: return "displayport_1";
            case DISPLAY_PORT_2: return "displayport_2";
            case CARD_OPS: return "card_ops";
            case USB_1: return "usb_1";
            case USB_2: return "usb_2";
            case CARD_DVI_D: return "card_dvi_d";
            case DVI_D: return "dvi_d";
            case BROWSER: return "browser";
            case DMS: return "dms";
            case INTERNAL_STORAGE: return "internal_storage";
            case MEDIA_PLAYER: return "media_player";
            case PDF_PLAYER: return "pdf_player";
            case SMARTCMS: return "smartcms";
            case CUSTOM: return "custom";
        }
        // Inputs without a string form
        return null;
    }
}
