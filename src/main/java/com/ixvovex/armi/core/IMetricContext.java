/*
 * Builds metric names from a string or class plus parts, and exposes the registry.
 */
package com.ixvovex.armi.core;

import com.codahale.metrics.MetricRegistry;

public interface IMetricContext {
    String metricName(String strMetricName, String... astrParts);

    String metricName(Class<?> klazz, String... astrParts);

    MetricRegistry getRegistry();
}
