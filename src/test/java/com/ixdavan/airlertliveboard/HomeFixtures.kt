package com.ixdavan.airlertliveboard

import android.net.Uri
import android.webkit.WebResourceRequest
import com.ixdavan.airlertliveboard.data.SupplierRecord
import com.ixdavan.airlertliveboard.data.SupplierStore
import org.robolectric.RuntimeEnvironment

/** Set-up shared by the screen tests. */
object HomeFixtures {

    /** How long a step that reaches the stand-in may take on a busy machine. */
    const val NET_MS = 30_000L

    /** A supplier outside the portal's directory, so its stored snapshot is what Home shows. */
    val ACME: SupplierRecord = SupplierRecord.ixdaVan().copy(
        id = "acme", name = "Acme Care", legal = "Acme Care Ltd", tel = "+441632960999",
        telDisplay = "01632 960999", website = "acme-care.example", shopUrl = "https://www.shop.example/acme",
        isDefault = false, address = "1 High Street, Exeter", homeDescription = "Mats and sensors from Acme.",
        backgroundColor = "#F3E5F5", productUrls = mapOf("pressure_mat" to "https://www.shop.example/acme-mat"),
    )

    /** The supplier decision the pick screen stores. */
    fun choose(record: SupplierRecord = ACME) =
        SupplierStore(RuntimeEnvironment.getApplication()).save(record.name, record, matched = true)

    /** A main-frame request as the WebView hands it to its client (a link tap, a failed load). */
    fun tap(url: String): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
