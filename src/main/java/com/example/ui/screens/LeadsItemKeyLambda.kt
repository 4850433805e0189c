package com.example.ui.screens

/** Item key for an indexed list: passes the index and its item to [key]. */
private class LeadsItemKeyLambda(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * An index outside the list makes items[i] throw before key is called.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
