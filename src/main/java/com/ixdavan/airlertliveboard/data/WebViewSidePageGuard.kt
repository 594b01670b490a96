package com.ixdavan.airlertliveboard.data

/**
 * Classifies WebView URLs as the Live Board page or the heavy operations dashboard side page.
 */
object WebViewSidePageGuard {

  fun isHeavySidePage(url: String): Boolean {
    val u = url.trim().lowercase()
    // about: URLs never count, whatever text they contain.
    return u.isNotEmpty() && !u.startsWith("about:") && u.contains("user_ops_dashboard")
  }

  fun isLiveBoardPage(url: String): Boolean {
    val u = url.trim().lowercase()
    // A URL containing "iot_live" still fails if it also contains "user_ops" or "saved-messages".
    return u.isNotEmpty() && !u.startsWith("about:") &&
      u.contains("iot_live") && !u.contains("user_ops") && !u.contains("saved-messages")
  }

  fun isAboutBlank(url: String): Boolean {
    val u = url.trim().lowercase()
    // An empty URL counts as blank, as does any about:blank prefix such as "about:blank#x".
    return u.isEmpty() || u.startsWith("about:blank") || u == "about:blank"
  }

  fun shouldEvictBeforeLoad(currentUrl: String, nextUrl: String): Boolean {
    if (currentUrl.equals(nextUrl, ignoreCase = true)) return false
    // Eviction happens only between the board and the heavy page, in either direction. Any other
    // pair returns false.
    if (isLiveBoardPage(currentUrl) && isHeavySidePage(nextUrl)) return true
    if (isHeavySidePage(currentUrl) && isLiveBoardPage(nextUrl)) return true
    return false
  }

  /**
   * True only when the renderer did not crash and the page that was lost is a heavy side page.
   */
  fun recoverToBoardAfterLmk(didCrash: Boolean, goneUrl: String): Boolean =
    !didCrash && isHeavySidePage(goneUrl)

  /**
   * True when the current page is a heavy side page, so a fresh Live Board is used on return.
   */
  fun shouldUseFreshBoardReturn(currentUrl: String): Boolean =
    isHeavySidePage(currentUrl)
}
