package com.example.ui.screens

private class LeadsItemContentTypeLambda(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Reads items[i], so a bad index throws, then returns null for every index.
     */
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
