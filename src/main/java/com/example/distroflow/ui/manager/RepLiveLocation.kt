/*
 * Pairs a user with an optional location sample and an optional error message.
 */
package com.example.distroflow.ui.manager

import com.example.distroflow.domain.model.LatLngSample
import com.example.distroflow.domain.model.User

data class RepLiveLocation(
    val user: User,
    val location: LatLngSample?,
    val error: String? = null
)
