package com.example.distroflow.domain.model

enum class VisitOutcome {
    COMPLETED,
    CANCELLED,
    RESCHEDULED,
    IN_PROGRESS,
    UNKNOWN;

    companion object {
        /**
         * Convert the API string value to a [VisitOutcome].
         *
         * - null  -> [IN_PROGRESS]  (no outcome recorded yet)
         * - "completed", "cancelled", "rescheduled" -> matching enum value
         * - anything else -> [UNKNOWN]
         */
        fun fromApiValue(value: String?): VisitOutcome =
            when (value?.lowercase()) {
                // Matching ignores case, so "Completed" also parses. toApiValue always writes
                // lowercase.
                null         -> IN_PROGRESS
                "completed"  -> COMPLETED
                "cancelled"  -> CANCELLED
                "rescheduled"-> RESCHEDULED
                else         -> UNKNOWN
            }

        /** Convert back to the API string (or null for IN_PROGRESS / UNKNOWN). */
        fun toApiValue(outcome: VisitOutcome): String? = when (outcome) {
            COMPLETED    -> "completed"
            CANCELLED    -> "cancelled"
            RESCHEDULED  -> "rescheduled"
            IN_PROGRESS  -> null
            // UNKNOWN also becomes null, which fromApiValue reads back as IN_PROGRESS, so this
            // value does not survive a round trip.
            UNKNOWN      -> null
        }
    }
}
