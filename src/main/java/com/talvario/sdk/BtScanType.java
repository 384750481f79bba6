/*
 * Labels the two kinds of Bluetooth scan: tags and servers.
 */
package com.talvario.sdk;

public enum BtScanType {
    TAG,
    SVR
}
