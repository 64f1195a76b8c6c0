/*
 * Runs the book purchase flow: it reads a form id and a store price from the launching intent,
 * shows them in the summary cell, and starts the navigation graph with both values as arguments
 * for the legalese screen. Once the activity reaches STARTED it dispatches a fetch for the same
 * form id. start() is the way in, because it writes the two extras that every read here needs; an
 * intent without them makes checkNotNull throw during onCreate.
 */
package com.garvira.android.features.bookpurchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import com.garvira.android.R
import com.garvira.android.components.BookPurchaseInfoCell
import com.garvira.android.extensions.getFormId
import com.garvira.android.extensions.getStorePrice
import com.garvira.android.extensions.setFormId
import com.garvira.android.extensions.setStorePrice
import com.garvira.android.flux.requests.FormsRequests
import com.garvira.android.models.Price
import com.garvira.android.ui.base.BaseActivity

class BookPurchaseActivity : BaseActivity(R.layout.activity_book_purchase) {

    override fun applyStatusBarStyle() {
        // The light status bar flag only exists from API 23, so older devices keep the default
        // status bar color and icons.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) return
        window.statusBarColor = ContextCompat.getColor(this, R.color.windowBackground)
        val nightMode = resources.configuration.uiMode and
            android.content.res.Configuration.UI_MODE_NIGHT_MASK
        // In day mode the icons are switched to dark so they stay visible on the light window
        // background; in night mode the flag is left alone.
        if (nightMode != android.content.res.Configuration.UI_MODE_NIGHT_YES) {
            window.decorView.systemUiVisibility = window.decorView.systemUiVisibility or
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /**
     * Both readers throw IllegalStateException when the extras or the value are missing, and they
     * decode the extras again on every call.
     */
    private fun readFormId(): String = checkNotNull(intent?.extras?.getFormId())
    private fun readPrice(): Price.Store = checkNotNull(intent?.extras?.getStorePrice())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findCachedView<Toolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        val purchaseInfoCell = findCachedView<BookPurchaseInfoCell>(R.id.purchaseInfoCell)
        purchaseInfoCell.bind(this, BookPurchaseInfoCell.Data(readFormId(), readPrice()))
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.navHost) as NavHostFragment
        navHostFragment.navController.run {
            setGraph(
                navInflater.inflate(R.navigation.book_purchase_graph),
                BookPurchaseLegaleseFragment.createArguments(
                    BookPurchaseParams(readFormId(), readPrice())
                )
            )
        }
        // launchWhenStarted holds the dispatch until the lifecycle is at least STARTED; the block
        // is launched once per onCreate.
        lifecycleScope.launchWhenStarted {
            store.dispatch(FormsRequests.Fetch(readFormId()))
        }
    }

    private val viewCache: MutableMap<Int, View?> = mutableMapOf()

    /**
     * Only views that were found are cached, so a null lookup is retried next time. The cast is
     * unchecked, so the caller's T must match the real view type.
     */
    private fun <T : View?> findCachedView(id: Int): T {
        val result = viewCache[id] ?: findViewById<View>(id)
        result?.let { viewCache[id] = result }
        return result as T
    }

    companion object {

        fun start(context: Context, formId: String, price: Price.Store) {
            val intent = Intent(context, BookPurchaseActivity::class.java)
            intent.replaceExtras((intent.extras ?: Bundle()).apply {
                setFormId(formId)
                setStorePrice(price)
            })
            context.startActivity(intent)
        }
    }
}
