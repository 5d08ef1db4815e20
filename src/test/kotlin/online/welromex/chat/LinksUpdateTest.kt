package online.welromex.chat

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class LinksUpdateTest : AppTestBase() {
    private fun link(s: String) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(Intent.ACTION_VIEW, Uri.parse(s))).setup().get()

    @Test fun aLinkOpensThePeersChatWithTheTextAndNamesItAndTheRelaysNameDoesNotReplaceIt() {
        signIn(); Peer()
        // The query is URL-decoded: %27 becomes an apostrophe, %20 a space and %3F a question
        // mark. 0772000002 normalizes to BOB.
        val main = link("mochat://chat?phone=0772000002&name=Bob%27s%20shop&text=Is%20it%20still%20for%20sale%3F")
        val intent = started(main, ChatActivity::class.java)
        assertEquals(BOB, intent.getStringExtra("peer"))
        assertEquals("Is it still for sale?", intent.getStringExtra("prefill"))
        val chat = Robolectric.buildActivity(ChatActivity::class.java, intent).setup().get()
        click(chat, "Send")  // the relay answers the chat's lookup before this
        Host.waitFor("sent") { Host.screen(chat).contains(" · sent") }
        // The name from the link is kept after the relay's lookup answers with "Bob".
        assertEquals("Bob's shop", Store.displayName(BOB))
    }

    @Test fun shortOrOwnNumbersOnlyExplain() {
        signIn()
        val main = link("mochat://chat?phone=12345")
        assertEquals("This seller has no phone number", ShadowToast.getTextOfLatestToast())
        link("mochat://chat?phone=$ME")
        assertEquals("This is your own advert", ShadowToast.getTextOfLatestToast())
        // generateSequence drains every started intent until null. None of them may carry a peer.
        assertTrue(generateSequence { shadowOf(main).nextStartedActivity }.none { it.hasExtra("peer") })
    }

    @Test fun aCallLinkPlacesTheCallOnceEvenWhenTheScreenIsRecreated() {
        signIn(); val bob = Peer()
        val main = Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("mochat://call/?phone=$BOB"))).setup()
        val chat = Robolectric.buildActivity(ChatActivity::class.java, started(main.get(), ChatActivity::class.java)).setup().get()
        started(chat, CallActivity::class.java)
        // The call id Bob receives equals CallManager.id, so exactly this call was placed.
        assertEquals(CallManager.id, bob.next("call").getString("id"))
        main.recreate()
        // Recreating the screen that handled the call link must not start another chat.
        assertTrue(generateSequence { shadowOf(main.get()).nextStartedActivity }.none { it.hasExtra("peer") })
    }

    @Test fun marketplaceLinksToChatsGoToLinksOthersLoadInPlace() {
        val main = signIn()
        click(main, "Marketplace")
        val market = Robolectric.buildActivity(MarketActivity::class.java, started(main, MarketActivity::class.java)).setup().get()
        val web = views(market).filterIsInstance<WebView>().single()
        assertEquals(MarketConfig.HOME, shadowOf(web).lastLoadedUrl)
        click(market, "My shop")
        assertEquals(MarketConfig.SHOP, shadowOf(web).lastLoadedUrl)
        val client = shadowOf(web).webViewClient
        // Minimal main-frame GET request with a user gesture, passed straight to the WebView's
        // client.
        fun go(u: String) = client.shouldOverrideUrlLoading(web, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(u); override fun isForMainFrame() = true; override fun isRedirect() = false
            override fun hasGesture() = true; override fun getMethod() = "GET"; override fun getRequestHeaders() = emptyMap<String, String>()
        })
        assertFalse(go(MarketConfig.POST))
        assertTrue(go("mochat://chat?phone=$BOB"))
        assertEquals(BOB, shadowOf(market).nextStartedActivity.getStringExtra("peer"))
    }

    @Test fun aNewerVersionIsOfferedDownloadedAndRefusedUnlessSignedAsThisApp() {
        val dir = File(app.cacheDir, "updates").apply { mkdirs() }
        // A version.json with code 2 and size 4096 is reported as "4 KB". The APK is 4096 zero
        // bytes, so it is not a signed package.
        File(dir, "version.json").writeText("""{"code":2,"name":"1.1","notes":"Faster photos","size":4096}""")
        File(dir, "MoChat.apk").writeBytes(ByteArray(4096))
        // The relay is restarted on the updates folder so that it serves these two files.
        Host.relay.shutdown(); url = Host.boot(dir)
        signIn()
        Host.waitFor("the offer") { ShadowAlertDialog.getLatestAlertDialog() != null }
        assertTrue(shadowOf(dialog()).message.toString().startsWith("MoChat 1.1 is ready (4 KB).\n\nFaster photos"))
        button(android.content.DialogInterface.BUTTON_POSITIVE)
        Host.waitFor("the download") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Update download failed - try again later", ShadowToast.getTextOfLatestToast())
        // The refused download leaves no update.apk in Media.dir.
        assertFalse(File(Media.dir, "update.apk").exists())
    }
}
