/*
 * Holds a file-private constant id of 1 under the JVM class name ParentalDaoKt.
 */
@file:JvmName("ParentalDaoKt")

package com.example.data.dao

private const val PARENTAL_LINK_ID = 1
