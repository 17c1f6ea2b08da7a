/*
 * Holds one ReporterImpl, made with the object, for the whole program.
 */
package app.enhance

import com.netease.android.cloudgame.enhance.analysis.ReporterImpl

object EnhanceModule {
    private val reporter = ReporterImpl()

    @JvmStatic
    fun getReporter(): ReporterImpl = reporter
}
