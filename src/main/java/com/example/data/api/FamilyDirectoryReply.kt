/*
 * Raw reply pairing a numeric status code with the body text.
 */
package com.example.data.api

data class FamilyDirectoryReply(val statusCode: Int, val body: String)
