/*
 * User roles, plus a parser that maps API strings onto them.
 */
package com.example.distroflow.domain.model

enum class Role {
    ADMIN,
    SALES_MANAGER,
    SALES_REP;

    companion object {
        /**
         * The input is lowercased first, so "ADMIN" also matches; an empty or unknown value yields
         * SALES_REP.
         */
        fun fromApiValue(value: String): Role {
            return when (value.lowercase()) {
                "admin" -> ADMIN
                "sales_manager" -> SALES_MANAGER
                "sales_rep" -> SALES_REP
                else -> SALES_REP // default fallback
            }
        }
    }
}
