// Stand-in for the host SDK's feature-flag configuration.
package ai.belmetor.library.featuresflags.di

class FeaturesFlagsConfigsProvider {
    val mode = 0
}

object FeaturesFlagServiceLocator {
    private val provider = FeaturesFlagsConfigsProvider()

    fun getFeaturesFlagsConfigsProvider() = provider
}
