/*
 * Carries one page of visits, its page number, and whether it is the last page.
 */
package com.example.distroflow.domain.model

data class VisitPageResult(
    val visits: List<Visit>,
    val currentPage: Int,
    val isLastPage: Boolean
)
