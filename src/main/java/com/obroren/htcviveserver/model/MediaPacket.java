package com.obroren.htcviveserver.model;

/**
 * A packet of one media stream; the type tells a receiver which decoder it is for.
 */
public class MediaPacket {

    public enum Type {
        VIDEO,
        AUDIO
    }

    protected final Type type;

    public MediaPacket(Type type) {
        this.type = type;
    }
}
