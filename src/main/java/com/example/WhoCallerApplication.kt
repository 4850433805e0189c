/*
 * Holds one file-private, volatile WhoCallerDatabase reference, null until assigned.
 */
package com.example

import com.example.data.db.WhoCallerDatabase

@Volatile
private var openedDatabase: WhoCallerDatabase? = null
