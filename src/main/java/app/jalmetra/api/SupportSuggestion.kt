package app.jalmetra.api

/**
 * A change of container settings that the support chat suggests. So far only the rule that the
 * settings editors share stands here.
 */
class SupportSuggestion {
    companion object {
        /**
         * The settings whose text is a "key=value,key2=value2" set, so that a suggestion may name
         * one entry of it as "parent.entry" (for example "graphicsDriverConfig.presentMode").
         */
        val KV_PARENTS: Set<String> = setOf("dxwrapperConfig", "graphicsDriverConfig")
    }
}
