/*
 * Holds one recognition record's fields as the history and detail screens parse them from server
 * JSON.
 */
package com.ixdeno.sttireaderb10;

public class StickerRecogInfo {
    public String recogIdx = null;
    public String regDate = null;
    public String phoneNo = null;

    public String stickerCode = null;
    public int stickerMaxTime = 0, exposureTime = 0;
    public double dRate;
    public String imgString = null;
    public String memo = null;
}
