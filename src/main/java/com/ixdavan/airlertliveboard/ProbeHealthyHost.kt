package com.ixdavan.airlertliveboard

import com.ixdavan.airlertliveboard.data.HostFailover

/**
 * The runner's host predicate: probes whether [host] is healthy before loading it.
 */
internal fun LiveBoardWebActivity.probeHostIsHealthy(host: HostFailover.Host): Boolean =
    probeHost(host)
