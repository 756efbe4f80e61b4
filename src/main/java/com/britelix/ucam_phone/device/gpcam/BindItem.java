/*
 * Holds one bound camera's stored fields as strings, matched by mac.
 */
package com.britelix.ucam_phone.device.gpcam;

class BindItem {
    public String mac;
    public String name;
    public String features;
    public String carmark; //车牌号码
    public String phone;
}
