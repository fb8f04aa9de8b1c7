/*
 * Opens the product catalog from the rep home and scrolls until paging stops, then opens the last
 * product's details. The backend is seeded with the usual products plus forty copies, 45 in all.
 * The backend rule is ordered before the activity rule, so the widened seed is in place before
 * MainActivity starts.
 */
package com.example.distroflow

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import java.io.File
import org.json.JSONObject
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 11: the catalog pages through 45 products. */
@RunWith(RobolectricTestRunner::class)
class ProductCatalogTest {
    @get:Rule(order = 0) val backend = BackendRule {
        val seed = JSONObject(BackendRule.SEED.readText())
        val products = seed.getJSONArray("products")
        for (id in 1006..1045) {
            // Each extra product is a copy of the first seeded product, made through its JSON text
            // so the original is not changed. Only id, SKU and name are replaced: id 1045 gives
            // SKU PRD-01045, which is the text the detail check waits for.
            products.put(JSONObject(products.getJSONObject(0).toString()).put("id", id).put("sku", "PRD-0$id").put("name", "Catalog item $id"))
        }
        // The block returns the widened seed as a temporary file that is deleted when the JVM
        // exits.
        File.createTempFile("seed", ".json").apply { writeText(seed.toString()); deleteOnExit() }
    }
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun catalogLoadsMoreAtTheEndUntilTheLastPageAndShowsDetails() {
        rule.signIn("rep1@example.com")
        rule.awaitText("Hello, Rep 1")
        rule.onNodeWithText("Product catalog").performScrollTo().performClick()
        rule.awaitText("PRD-00001")
        // The catalog list is found as the node that supports scrolling to an index.
        val list = rule.onNode(hasScrollToIndexAction())
        // Each time the end of the list shows, the next page of 20 loads, up to the last (the 45th product).
        rule.waitUntil(15_000) { runCatching { list.performScrollToNode(hasText("Catalog item 1045")) }.isSuccess }
        // Once the last item can be reached, no further page load may still be pending.
        rule.onNodeWithText("Loading more…").assertDoesNotExist()
        rule.onNodeWithText("Catalog item 1045").performClick()
        rule.awaitText("SKU: PRD-01045")
    }
}
