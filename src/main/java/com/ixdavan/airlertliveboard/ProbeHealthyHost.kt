package com.ixdavan.airlertliveboard

/**
 * The runner's host predicate: probes whether [host] is healthy before loading it.
 */
internal fun LiveBoardWebActivity.probeHostIsHealthy(host: String): Boolean =
    probeHost(host)
