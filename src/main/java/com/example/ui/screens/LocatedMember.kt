package com.example.ui.screens

import com.example.data.model.ChildLocation
import com.example.data.model.ParentalMember

/** A family member paired with a location point. */
private data class LocatedMember(val member: ParentalMember, val spot: ChildLocation)
