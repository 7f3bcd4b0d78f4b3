// Stands in for the ad service's Constants: the ad placements the app registered, by placement name.
package com.adconfigonline.untils;

import com.adconfigonline.server.AdsChild;

import java.util.HashMap;
import java.util.Stack;

public class Constants {
    public static final HashMap<String, Stack<AdsChild>> map = new HashMap<>();
}
