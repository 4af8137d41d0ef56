package org.mozilla.experiments.nimbus.GleanMetrics

import mozilla.telemetry.glean.BuildInfo

object GleanBuildInfo {
        /**
         * Created on first access; later reads return that same BuildInfo instance.
         */
        val buildInfo by lazy {
            BuildInfo("-1", "")
        }
}
