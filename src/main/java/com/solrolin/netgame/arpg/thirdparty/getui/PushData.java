package com.solrolin.netgame.arpg.thirdparty.getui;

/**
 * One pushed message as AlertActivity lists it.
 */
public class PushData {
    public int notifyId;
    public String title;
    public String msg;
    /** When it arrived, in milliseconds. */
    public long tick;
    /** The row's measured height; -1 until AlertActivity measures it. */
    public int height = -1;
}
