/*
 * Stand-in for the old AdMob SDK (com.google.ads, no longer served): an ad request that the
 * stand-in AdView never sends.
 */
package com.google.ads;

public class AdRequest {

    public void setTesting(boolean testing) {
    }
}
