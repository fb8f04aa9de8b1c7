/*
 * Supplies KPI summaries over a given range, either for managers or for one rep.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.KpiSummary

interface KpiRepository {
    suspend fun getManagerKpis(range: String): KpiSummary
    suspend fun getRepKpis(repId: String, range: String): KpiSummary
}
