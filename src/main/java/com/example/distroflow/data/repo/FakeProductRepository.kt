/*
 * Serves a fixed, in-memory product catalog through the product repository interface, with an
 * optional text search and page slicing. getProducts first narrows the catalog by the query, then
 * cuts one page out of the filtered list and reports whether that page reaches the end. The
 * catalog never changes, so the same arguments always give the same page.
 */
package com.example.distroflow.data.repo

import com.example.distroflow.domain.model.PaginatedResult
import com.example.distroflow.domain.model.Product
import java.math.BigDecimal
import java.time.Instant
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

object FakeProductRepository : ProductRepository {
    /**
     * Immutable list in id order, and page contents depend on this order. The ids here are the
     * ones referenced by the seed orders' items.
     */
    private val catalog = listOf(
        Product(
            id = "1001",
            sku = "PRD-00001",
            name = "HeroEE 1K Portable Power Station",
            description = "Entry-level 1 kWh LiFePO₄ power station ideal for emergency backup and field demos.",
            category = "Energy Storage",
            unitPrice = BigDecimal("78000.00"),
            imageUrl = "https://media.example/uploads/2025/06/heroee-1.png",
            taxRate = BigDecimal("5.00"),
            uom = "pcs",
            stockQuantity = 120,
            active = true,
            createdAt = Instant.parse("2025-10-10T09:00:00Z"),
            updatedAt = Instant.parse("2025-10-12T07:30:00Z")
        ),
        Product(
            id = "1002",
            sku = "PRD-00002",
            name = "HeroEE 8K Residential ESS Cabinet",
            description = "8 kWh modular cabinet with integrated BMS and stackable packs for premium residential installs.",
            category = "Energy Storage",
            unitPrice = BigDecimal("144000.00"),
            imageUrl = "https://media.example/uploads/2024/09/heroee-8-cabinet-300x300.jpg",
            taxRate = BigDecimal("7.50"),
            uom = "cabinet",
            stockQuantity = 46,
            active = true,
            createdAt = Instant.parse("2025-10-10T10:00:00Z"),
            updatedAt = Instant.parse("2025-10-12T08:15:00Z")
        ),
        Product(
            id = "1003",
            sku = "PRD-00003",
            name = "HeroEE 16K Commercial ESS Stack",
            description = "High-density 16 kWh pack designed for commercial backup and micro-grid deployments.",
            category = "Commercial Storage",
            unitPrice = BigDecimal("330000.00"),
            imageUrl = "https://media.example/uploads/2025/06/heroee-16.png",
            taxRate = BigDecimal("10.00"),
            uom = "stack",
            stockQuantity = 24,
            active = true,
            createdAt = Instant.parse("2025-10-10T10:30:00Z"),
            updatedAt = Instant.parse("2025-10-11T16:40:00Z")
        ),
        Product(
            id = "1004",
            sku = "PRD-00004",
            name = "HeroEE L12314ES Battery Module",
            description = "4 kWh LiFePO₄ module compatible with HeroEE cabinets; ship-ready packaging with CAN bus harness.",
            category = "Commercial Storage",
            unitPrice = BigDecimal("80000.00"),
            imageUrl = "https://media.example/uploads/2024/09/heroee-l12314es-module-300x300.jpg",
            taxRate = BigDecimal("7.00"),
            uom = "module",
            stockQuantity = 150,
            active = true,
            createdAt = Instant.parse("2025-10-10T11:15:00Z"),
            updatedAt = Instant.parse("2025-10-12T11:45:00Z")
        ),
        Product(
            id = "1005",
            sku = "PRD-00005",
            name = "HeroEE Field Demo Kit",
            description = "Demo kit including 1K portable station, merchandising assets, and POS materials for dealer roadshows.",
            category = "Sales Enablement",
            unitPrice = BigDecimal("112000.00"),
            imageUrl = "https://media.example/uploads/2025/05/demo-kit-1024x682.jpg",
            taxRate = BigDecimal("5.00"),
            uom = "kit",
            stockQuantity = 18,
            active = true,
            createdAt = Instant.parse("2025-10-11T06:45:00Z"),
            updatedAt = Instant.parse("2025-10-13T05:20:00Z")
        )
    )

    override suspend fun getProducts(page: Int, perPage: Int, query: String?): PaginatedResult<Product> {
        // A null, empty or whitespace-only query skips filtering and pages over all five products.
        val filtered = if (query.isNullOrBlank()) {
            catalog
        } else {
            // Case-insensitive substring match on name, SKU or category only. Description text is
            // not searched, so a query like "energy" matches the first two products by their
            // category.
            catalog.filter {
                it.name.contains(query, ignoreCase = true) ||
                    it.sku.contains(query, ignoreCase = true) ||
                    it.category.contains(query, ignoreCase = true)
            }
        }
        // Pages are 1-based, so page 1 starts at index 0. Page 0 or a negative page is clamped to
        // index 0, which returns the first page's items while echoing the page number given.
        val fromIndex = ((page - 1) * perPage).coerceAtLeast(0)
        // Past the end the result is empty and marked as the last page; for example, page 4 with
        // perPage 2 over five products gives fromIndex 6.
        if (fromIndex >= filtered.size) return PaginatedResult(emptyList(), page, true)
        // Clamped so the final partial page fits: page 3 with perPage 2 gives fromIndex 4 and
        // toIndex 5, a single product.
        val toIndex = (fromIndex + perPage).coerceAtMost(filtered.size)
        val items = filtered.subList(fromIndex, toIndex)
        // True when this page reaches the end of the filtered list, so in that example page 3 is
        // last while page 2 (indices 2 to 4) is not.
        val isLastPage = toIndex >= filtered.size
        return PaginatedResult(items, page, isLastPage)
    }
}
