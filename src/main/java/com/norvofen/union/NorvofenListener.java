package com.norvofen.union;

/**
 * Receives every SDK result as {"code":..,"info":..,"data":..} text.
 */
public interface NorvofenListener {

    void onCallBack(String result);
}
