/*
 * Lists the three roles a user can hold, NONE being the default.
 */
package com.example.data.model

enum class ParentalRole { NONE, PARENT, CHILD }
