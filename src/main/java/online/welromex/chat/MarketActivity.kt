/*
 * Shows the marketplace pages with JavaScript enabled, under a bar of three buttons that load the
 * home, post and shop URLs from MarketConfig. Every in-page navigation is passed to Links.open,
 * and its boolean becomes the result of shouldOverrideUrlLoading. True stops the WebView from
 * loading the URL, and false lets it load in place. Back walks the WebView history before closing
 * the screen.
 */
package online.welromex.chat

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout

/** The marketplace pages in a WebView; mochat:// links in them go to [Links.open], others load in place. */
class MarketActivity : Activity() {
    private lateinit var web: WebView

    override fun onCreate(b: Bundle?) {
        super.onCreate(b); actionBar?.hide()
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest) =
                    Links.open(this@MarketActivity, req.url)
            }
        }
        val bar = LinearLayout(this).apply { setBackgroundColor(Color.parseColor("#1565C0")); setPadding(0, dp(24), 0, 0) }
        for ((t, url) in listOf("Marketplace" to MarketConfig.HOME, "Post an advert" to MarketConfig.POST, "My shop" to MarketConfig.SHOP))
            // Weight 1 with zero width gives the three buttons equal shares of the bar.
            bar.addView(Button(this).apply { text = t; setOnClickListener { web.loadUrl(url) } }, LinearLayout.LayoutParams(0, -2, 1f))
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 makes the WebView fill everything below the bar.
            addView(bar); addView(web, LinearLayout.LayoutParams(-1, 0, 1f))
        })
        web.loadUrl(MarketConfig.HOME)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (web.canGoBack()) web.goBack() else super.onBackPressed() }
}
