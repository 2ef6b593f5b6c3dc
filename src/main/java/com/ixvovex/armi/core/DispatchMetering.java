/*
 * Bundles a counter, two histograms and a meter for dispatch metrics; none is created here.
 */
package com.ixvovex.armi.core;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;

public class DispatchMetering {

    Counter freeDispatchers;
    Histogram packetHandlingTime;
    Histogram packetDelay;
    Meter packetsDispatched;

}
