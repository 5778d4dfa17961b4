// Stand-in for the host SDK's request-body enhancement: the host adds its feature flags to the
// items in some modes; this stand-in has none to add and passes the items through.
package ai.belmetor.library.featuresflags

import ai.belmetor.library.model.State

class EnhancementRequestBodyParams {
    fun getModifiedStateItemsList(items: List<State.StateItem<*>>, mode: Int): List<State.StateItem<*>> = items
}
